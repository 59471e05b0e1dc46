package org.cyvolor.shikiapp

import androidx.paging.PagingSource
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.models.viewModels.toManga
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun page(source: PageSource<Int>, key: Int?) = runBlocking { source.load(PagingSource.LoadParams.Refresh(key, 2, false)) }

    @Test
    fun pagingEndsOnShortPageAndReportsFailure() {
        val source = PageSource { page, limit -> List(if (page == 1) limit else 1) { it } }
        assertEquals(2, (page(source, null) as PagingSource.LoadResult.Page).nextKey)
        val last = page(source, 2) as PagingSource.LoadResult.Page
        assertNull(last.nextKey)
        assertEquals(1, last.prevKey)
        assertTrue(page(PageSource { _, _ -> throw IOException() }, null) is PagingSource.LoadResult.Error)
        assertTrue(runBlocking { load { throw IOException() } } is Response.Error)
    }

    @Test
    fun mangaMapperPicksMainRolesAndOrdersChronology() {
        Preferences.init(ApplicationProvider.getApplicationContext())
        Preferences.language = "ru"
        val hero = Profile(1); val side = Profile(2); val author = Profile(3)
        val roles = listOf(Role(listOf("Main"), hero), Role(listOf("Supporting"), side), Role(listOf("Story & Art"), person = author), Role(listOf("Editing"), person = Profile(4)))
        val nodes = listOf(FranchiseNode(7, date = 20, name = "Later"), FranchiseNode(8, date = 10, name = "Earlier"))
        val manga = toManga(Media(5, "Name", "Имя", kind = "light_novel"), roles, emptyList(), emptyList(), Franchise(nodes), emptyList(), emptyFlow())
        assertEquals(listOf(listOf(hero), listOf(author), listOf(hero, side)), listOf(manga.charactersMain, manga.personMain, manga.charactersAll))
        assertEquals(listOf("Earlier", "Later", "Имя"), manga.chronology.map { it.title } + manga.title)
        assertEquals(LinkedType.RANOBE, manga.kindEnum.linkedType)
    }

    @Test
    fun sortingFlipsOnTheSameOrderAndStartsByNameAscending() {
        val byScore = SortingState().next(OrderRates.SCORE)
        assertEquals(SortingState(OrderRates.SCORE, false), byScore)
        assertEquals(SortingState(OrderRates.SCORE, true), byScore.next(OrderRates.SCORE))
        assertEquals(SortingState(OrderRates.NAME, true), byScore.next(OrderRates.NAME))
        assertEquals(listOf(2L, 1L), listOf(UserRate(1, score = 5), UserRate(2, score = 9)).sortedBy(byScore).map { it.id })
    }
}
