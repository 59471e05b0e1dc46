/*
 * Plain unit checks on the app's rules, without UI. They cover how PageSource chooses page keys
 * and turns a throwing fetch into an error, how load wraps a throw, how toManga picks roles, title
 * and chronology, and how SortingState moves between orders and sorts rates.
 */
package org.cyvolor.shikiapp

import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun pagingEndsOnShortPageAndReportsFailure() = runBlocking {
        // Page 1 returns a full page of limit items, any other page returns one item. With a load
        // size of 2, page 1 gets nextKey 2 and prevKey null, while page 2 is short, so nextKey is
        // null and prevKey is 1; hence [2, null, null, 1].
        val source = PageSource { page, limit -> List(if (page == 1) limit else 1) { it } }
        val pages = listOf(null, 2).map { source.load(LoadParams.Refresh(it, 2, false)) as LoadResult.Page }
        assertEquals(listOf(2, null, null, 1), pages.flatMap { listOf(it.nextKey, it.prevKey) })
        // A throwing fetch must come back as LoadResult.Error rather than propagate.
        assert(PageSource<Int> { _, _ -> throw IOException() }.load(LoadParams.Refresh(null, 2, false)) is LoadResult.Error)
        assert(load { throw IOException() } is Response.Error)
    }

    @Test
    fun mangaMapperPicksMainRolesAndOrdersChronology() {
        // Preferences must be initialised before the language is set; with "ru" the Russian name,
        // Имя, becomes the title.
        Preferences.init(ApplicationProvider.getApplicationContext())
        Preferences.language = "ru"
        val (hero, side, author) = listOf(Media(1), Media(2), Media(3))
        // Only the Main role counts as a main character and only Story & Art as a main person;
        // Editing is left out, while charactersAll keeps hero and side.
        val roles = listOf(Role(listOf("Main"), hero), Role(listOf("Supporting"), side), Role(listOf("Story & Art"), person = author), Role(listOf("Editing"), person = Media(4)))
        // Listed out of date order on purpose: chronology must sort 10 before 20, giving Earlier,
        // Later.
        val nodes = listOf(FranchiseNode(7, date = 20, name = "Later"), FranchiseNode(8, date = 10, name = "Earlier"))
        val manga = toManga(Media(5, "Name", "Имя", kind = "light_novel"), roles, emptyList(), emptyList(), Franchise(nodes), emptyList(), emptyFlow())
        assertEquals(listOf(listOf(hero), listOf(author), listOf(hero, side)), listOf(manga.charactersMain, manga.personMain, manga.charactersAll))
        assertEquals(listOf("Earlier", "Later", "Имя"), manga.chronology.map { it.title } + manga.title)
        // A light_novel kind maps to RANOBE.
        assertEquals(LinkedType.RANOBE, manga.kindEnum.linkedType)
    }

    @Test
    fun sortingFlipsOnTheSameOrderAndStartsByNameAscending() {
        // From the default state, choosing SCORE gives (SCORE, false); choosing SCORE again flips
        // the flag to true, and switching to NAME gives (NAME, true).
        val byScore = SortingState().next(OrderRates.SCORE)
        assertEquals(listOf(SortingState(OrderRates.SCORE, false), SortingState(OrderRates.SCORE, true), SortingState(OrderRates.NAME, true)),
            listOf(byScore, byScore.next(OrderRates.SCORE), byScore.next(OrderRates.NAME)))
        // Under (SCORE, false), the rate with score 9 (id 2) sorts before the one with score 5 (id
        // 1).
        assertEquals(listOf(2L, 1L), listOf(UserRate(1, score = 5), UserRate(2, score = 9)).sortedBy(byScore).map { it.id })
    }
}
