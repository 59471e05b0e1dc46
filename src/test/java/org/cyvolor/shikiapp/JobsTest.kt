/*
 * End-to-end checks of MainActivity against the stub, signed in as user 1. Each test starts from
 * the Home tabs or from a manga link delivered as an intent, and moves through the UI only with
 * AppTest's helpers. It then asserts on texts shown, links handed to other apps, and Preferences.
 * The expected names and texts are those the stub's data returns. clickNear(null, n) picks top-bar
 * icons by position, counting from the right, so a test depends on how many icons the bar shows
 * and in what order.
 */
package org.cyvolor.shikiapp

import androidx.compose.ui.test.*
import org.cyvolor.shikiapp.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {
    /**
     * Delivered as a new VIEW intent, the way a link opened from outside the app would arrive.
     */
    private fun openManga(id: String) = deliver("https://shikimori.one/mangas/$id")

    @Test
    fun startFollowsMangaLinksOnlyAndHomeCardsAndPublisherOpen() {
        listOf("Trending", "Random", "Catalog", "Lists", "Profile").forEach { waitText(it) }
        // The stub answers an unknown manga id with 404, so the page offers Retry. The test
        // retries twice and then leaves through the Home tab.
        openManga("99")
        clicks("Retry", "Retry", "Home")
        // Neither a link to an anime nor a non-numeric id may leave Home; the Iron Garden click
        // that follows needs Home's cards to still be there.
        deliver("https://shikimori.one/animes/1")
        openManga("x")
        click("Iron Garden")
        waitText("Стальной сад растёт в мёртвом городе.")
        openManga("3")
        waitText("Paper Lantern")
        // Clicks the second node showing this title, not the first.
        rule.onAllNodes(hasText("Paper Lantern"))[1].performClick()
        gone("Publisher")
        click("Glass Library")
        waitText("Publisher")
        // The two titles must not appear on the screen reached from the publisher.
        assertEquals(0, count("Moonlit Path") + count("Iron Garden"))
    }

    @Test
    fun mangaShowsDetailsAndOverlays() {
        openManga("1")
        listOf("Released", "★ 8.7", "Adventure").forEach { waitText(it, true) }
        // Each pair is a button and a text found only in the overlay it opens. The count must rise
        // on opening and return to its earlier value after back, so back closes the overlay
        // without leaving the page.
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
        openManga("1")
        waitText("North Wind")
        // The rightmost icon of the top bar opens the page's sheet.
        clickNear(null)
        click("Open in browser")
        // startedLink takes the browser intent off the queue, so the next assertion sees only the
        // link opened after it.
        assertEquals(stub.url + "mangas/1", startedLink())
        clicks("Links", "official_site")
        assertEquals("https://example.com/moonlit", startedLink())
        back()
        gone("official_site")
        clickNear(null)
        clicks("Remove from favourites", "Add to favourites", "Change rate", "Delete")
        gone("Delete")
        clickNear(null)
        clicks("Add to list", "Save")
        gone("Save")
        clickNear(null)
        waitText("Change rate")
    }

    @Test
    fun characterAndPersonPages() {
        openManga("1")
        click("Aya Kisaragi")
        waitText("如月 彩")
        clickNear(null)
        clicks("Remove from favourites", "Add to favourites", "Open in browser")
        assertEquals(stub.url + "characters/5", startedLink())
        back()
        back()
        clicks("Kenji Moriyama", "Roles")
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
        // The leftmost top-bar icon on one's own profile is back, which Navigation turns into
        // sign-out.
        clickNear(null, -1)
        click("Sign in")
        waitText("Enter the code")
        click("Open sign-in page")
        assert(startedLink()!!.startsWith(stub.url + "oauth/authorize?client_id="))
        type("Authorization code", "code-1")
        click("Sign in")
        waitText("Anna / Женщина")
        // The code is exchanged for a token, and the token for user 1.
        assertEquals(1L, Preferences.userId)
    }

    @Test
    fun ownProfileMenusOpenTheirItemsAndSettingsSwitchLanguage() {
        click("Profile")
        waitText("Reader")
        // One's own profile has no Statistics entry, unlike the other user's page in the test
        // below.
        assertEquals(0, count("Statistics"))
        for ((menu, item) in listOf("Friends" to "Painter", "Clubs" to "Light Novel Fans", "History" to "Прочитано")) {
            click(menu)
            waitText(item)
            back()
            gone(item)
        }
        clickNear(null)
        // Switching language re-renders the app, so the following labels are in Russian.
        click("Русский")
        waitText("Профиль")
        clicks("Избранное", "Персонажи", "Aya Kisaragi")
        waitText("如月 彩")
    }

    @Test
    fun anotherUserIsBefriendedAndShowsStatistics() {
        openManga("1")
        clicks("Comments", "Writer", "Comments")
        waitText("С днём рождения!")
        back()
        // The second icon from the right in the top bar holds the friend actions.
        clickNear(null, 1)
        clicks("Add friend", "Confirm")
        gone("Confirm")
        clickNear(null, 1)
        clicks("Remove friend", "Cancel")
        click("Completed: 1", true)
        waitText("Moonlit Path TV")
        // No clickable may sit under the history entry's title.
        assertEquals(0, rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Moonlit Path TV"))).fetchSemanticsNodes().size)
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
        // Waits until the field is empty again and the sent text shows exactly once.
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
        // Rate line: score, then chapters read out of the total.
        waitText("★ 7   12 / 31")
        click("By name")
        // texts() follows tree order, so sorting by name must put Iron Garden above Moonlit Path.
        rule.waitUntil(5_000) { texts().let { it.indexOf("Iron Garden") < it.indexOf("Moonlit Path") } }
        // From the right, the row's icons are used as delete (0), edit (1) and increment (2); here
        // increment raises 12 to 13.
        clickNear("Iron Garden", 2)
        waitText("★ 7   13 / 31")
        clickNear("Iron Garden", 1)
        clicks("Dropped", "Save")
        waitText("Dropped")
        clickNear("Iron Garden", 0)
        gone("Iron Garden")
        click("To profile")
        waitText("Anna / Женщина")
    }

    @Test
    fun clubIsJoinedAndLeft() {
        clicks("Profile", "Clubs", "Light Novel Fans", "Manga Readers")
        waitText("Members")
        // The second icon from the right opens the club's content, where the welcome text appears.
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
