package org.cyvolor.shikiapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MangaTest : AppTest() {
    private fun openManga(id: Int) {
        waitText("Trending")
        deliver("https://shikimori.one/mangas/$id")
        waitText("North Wind", true)
    }

    @Test
    fun showsDetailsAndOverlays() {
        openManga(1)
        listOf("Moonlit Path", "Released", "10", "85", "★ 8.7", "Adventure", "Юная картограф ищет лунную дорогу.").forEach { waitText(it, true) }
        for ((open, inside) in listOf("Similar" to "Glass Library", "Statistics" to "Completed: 300", "Related" to "Chronology", "Characters" to "Ren Tokiwa", "Authors" to "Kenji Moriyama")) {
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
    fun sheetOpensLinksAndChangesRateAndFavourite() {
        openManga(1)
        clickNear(null)
        click("Open in browser")
        assertEquals(stub.url + "mangas/1", startedLink())
        back()
        gone("Open in browser")
        clickNear(null)
        click("Links")
        click("official_site")
        assertEquals("https://example.com/moonlit", startedLink())
        back()
        gone("official_site")
        clickNear(null)
        listOf("Remove from favourites", "Add to favourites", "Remove from favourites", "Change rate", "Delete").forEach { click(it) }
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
        waitText("Trending")
        deliver("https://shikimori.one/mangas/99")
        click("Retry")
        waitText("Could not load")
    }
}
