package org.cyvolor.shikiapp

import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    @Test
    fun ownProfileMenusOpenTheirItems() {
        click("Profile")
        waitText("Anna / Женщина / на сайте с 2019 г.")
        assert(count("Statistics") == 0)
        for ((menu, item) in listOf("Friends" to "Painter", "Clubs" to "Light Novel Fans", "History" to "Прочитано")) {
            click(menu)
            waitText(item)
            back()
            gone(item)
        }
        click("Favourites")
        click("Characters")
        click("Aya Kisaragi")
        waitText("如月 彩")
    }

    @Test
    fun anotherUserIsBefriendedAndShowsStatistics() {
        deliver("https://shikimori.one/mangas/1")
        click("Comments")
        click("Writer")
        waitText("Boris / Мужчина")
        clickNear(null, 1)
        click("Add friend")
        click("Confirm")
        gone("Confirm")
        clickNear(null, 1)
        click("Remove friend")
        click("Cancel")
        click("Completed: 1", true)
        waitText("Moonlit Path TV")
        assert(rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Moonlit Path TV"))).fetchSemanticsNodes().isEmpty())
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
    fun settingsSwitchTheLanguage() {
        click("Profile")
        waitText("Reader")
        clickNear(null)
        click("Русский")
        waitText("Профиль")
    }
}
