package org.cyvolor.shikiapp

import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    @Test
    fun startShowsHomeAndFollowsMangaLinksOnly() {
        listOf("Trending", "Random", "Home", "Catalog", "Lists", "Profile").forEach { waitText(it) }
        deliver("https://shikimori.one/animes/1")
        deliver("https://shikimori.one/mangas/x")
        waitText("Trending")
        deliver("https://shikimori.one/mangas/2")
        waitText("Стальной сад растёт в мёртвом городе.", true)
    }

    @Test
    fun homeCardAndPublisherCatalogOpen() {
        waitText("Random")
        click("Iron Garden")
        waitText("Publisher")
        deliver("https://shikimori.one/mangas/3")
        waitText("Paper Lantern")
        rule.onAllNodesWithText("Paper Lantern")[1].performClick()
        gone("Publisher")
        waitText("Glass Library")
        assertEquals(0, count("Moonlit Path") + count("Iron Garden"))
        click("Glass Library")
        waitText("Publisher")
    }

    @Test
    fun characterAndPersonPages() {
        deliver("https://shikimori.one/mangas/1")
        click("Aya Kisaragi")
        waitText("如月 彩")
        clickNear(null)
        click("Remove from favourites")
        waitText("Add to favourites")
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
}
