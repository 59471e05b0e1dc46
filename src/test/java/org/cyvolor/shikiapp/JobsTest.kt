package org.cyvolor.shikiapp

import androidx.compose.ui.test.*
import org.cyvolor.shikiapp.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job or two, from the app's start, signed in as Reader against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {
    private fun noEditControls(text: String) = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(text))).fetchSemanticsNodes().isEmpty()

    @Test
    fun startFollowsMangaLinksOnlyAndHomeCardsAndPublisherOpen() {
        listOf("Trending", "Random", "Catalog", "Lists", "Profile").forEach { waitText(it) }
        deliver("https://shikimori.one/animes/1")
        deliver("https://shikimori.one/mangas/x")
        click("Iron Garden")
        waitText("Стальной сад растёт в мёртвом городе.")
        deliver("https://shikimori.one/mangas/3")
        waitText("Paper Lantern")
        rule.onAllNodes(hasText("Paper Lantern"))[1].performClick()
        gone("Publisher")
        click("Glass Library")
        waitText("Publisher")
        assertEquals(0, count("Moonlit Path") + count("Iron Garden"))
    }

    @Test
    fun mangaShowsDetailsAndOverlays() {
        deliver("https://shikimori.one/mangas/1")
        listOf("Moonlit Path", "Released", "85", "★ 8.7", "Adventure", "Юная картограф ищет лунную дорогу.").forEach { waitText(it, true) }
        for ((open, inside) in listOf("Similar" to "Glass Library", "Statistics" to "Completed: 300", "Related" to "Chronology", "Authors" to "Kenji Moriyama")) {
            val before = count(inside)
            click(open)
            rule.waitUntil(5_000) { count(inside) > before }
            back()
            rule.waitUntil(5_000) { count(inside) == before }
        }
        click("Comments")
        waitText("Отличная манга!")
    }

    @Test
    fun mangaSheetOpensLinksAndChangesRateAndFavourite() {
        deliver("https://shikimori.one/mangas/1")
        waitText("North Wind")
        clickNear(null)
        click("Open in browser")
        assertEquals(stub.url + "mangas/1", startedLink())
        click("Links")
        click("official_site")
        assertEquals("https://example.com/moonlit", startedLink())
        back()
        gone("official_site")
        clickNear(null)
        listOf("Remove from favourites", "Add to favourites", "Change rate", "Delete").forEach { click(it) }
        gone("Delete")
        clickNear(null)
        click("Add to list")
        click("Save")
        gone("Save")
        clickNear(null)
        waitText("Change rate")
    }

    @Test
    fun unknownMangaShowsErrorWithRetry() {
        deliver("https://shikimori.one/mangas/99")
        click("Retry")
        waitText("Could not load")
    }

    @Test
    fun characterAndPersonPages() {
        deliver("https://shikimori.one/mangas/1")
        click("Aya Kisaragi")
        waitText("如月 彩")
        clickNear(null)
        click("Remove from favourites")
        click("Add to favourites")
        click("Open in browser")
        assertEquals(stub.url + "characters/5", startedLink())
        back()
        back()
        click("Kenji Moriyama")
        click("Roles")
        waitText("Moonlit Path — Story & Art")
        back()
        clickNear(null)
        click("Website")
        assertEquals("https://example.com/moriyama", startedLink())
    }

    @Test
    fun signsOutAndInWithACode() {
        click("Profile")
        waitText("Reader")
        clickNear(null, -1)
        click("Sign in")
        waitText("Enter the code")
        click("Open sign-in page")
        assert(startedLink()!!.startsWith(stub.url + "oauth/authorize?client_id="))
        type("Authorization code", "code-1")
        click("Sign in")
        waitText("Anna / Женщина / на сайте с 2019 г.")
        assertEquals(1L, Preferences.userId)
    }

    @Test
    fun ownProfileMenusOpenTheirItemsAndSettingsSwitchLanguage() {
        click("Profile")
        waitText("Reader")
        assertEquals(0, count("Statistics"))
        for ((menu, item) in listOf("Friends" to "Painter", "Clubs" to "Light Novel Fans", "History" to "Прочитано")) {
            click(menu)
            waitText(item)
            back()
            gone(item)
        }
        clickNear(null)
        click("Русский")
        waitText("Профиль")
        click("Избранное")
        click("Персонажи")
        click("Aya Kisaragi")
        waitText("如月 彩")
    }

    @Test
    fun anotherUserIsBefriendedAndShowsStatistics() {
        deliver("https://shikimori.one/mangas/1")
        click("Comments")
        click("Writer")
        click("Comments")
        waitText("С днём рождения!")
        back()
        clickNear(null, 1)
        click("Add friend")
        click("Confirm")
        gone("Confirm")
        clickNear(null, 1)
        click("Remove friend")
        click("Cancel")
        click("Completed: 1", true)
        waitText("Moonlit Path TV")
        assert(noEditControls("Moonlit Path TV"))
    }

    @Test
    fun messagesAreReadSentAndDeleted() {
        click("Profile")
        waitText("Reader")
        clickNear(null, 1)
        click("Writer")
        waitText("Тогда читай «Железный сад».")
        type("", "Уже читаю")
        clickNear("Уже читаю")
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText("Уже читаю")).fetchSemanticsNodes().isEmpty() && count("Уже читаю") == 1 }
        back()
        clickNear("Painter")
        click("Confirm")
        gone("Painter")
    }

    @Test
    fun ownRatesAreSortedIncrementedEditedAndDeleted() {
        click("Lists")
        waitText("Moonlit Path TV")
        click("Manga")
        waitText("★ 7   12 / 31")
        click("By name")
        rule.waitUntil(5_000) { texts().let { it.indexOf("Iron Garden") < it.indexOf("Moonlit Path") } }
        clickNear("Iron Garden", 2)
        waitText("★ 7   13 / 31")
        clickNear("Iron Garden", 1)
        click("Dropped")
        click("Save")
        waitText("Dropped")
        clickNear("Iron Garden", 0)
        gone("Iron Garden")
        click("To profile")
        waitText("Anna / Женщина / на сайте с 2019 г.")
    }

    @Test
    fun clubIsJoinedAndLeft() {
        click("Profile")
        click("Clubs")
        click("Light Novel Fans")
        click("Manga Readers")
        waitText("Members")
        clickNear(null, 1)
        waitText("Добро пожаловать в клуб!")
        back()
        clickNear(null)
        click("Join club")
        clickNear(null)
        click("Leave club")
        clickNear(null)
        waitText("Join club")
    }
}
