package org.cyvolor.shikiapp

import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsTest : AppTest() {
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
        clickNear(null)
        click("Join club")
        clickNear(null)
        click("Leave club")
        clickNear(null)
        waitText("Join club")
    }
}
