/*
 * Holds the screen state that view models expose beside their loaded data: which panels, dialogs
 * and sheets are open, plus the list scroll positions. UserState shows at most one menu section,
 * because the flags are derived from a single menu value. SortingState with next and sortedBy
 * drives the ordering of the rates list.
 */
package org.cyvolor.shikiapp.models.states

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SheetState
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.utils.enums.OrderRates
import org.cyvolor.shikiapp.utils.enums.OrderRates.*
import org.cyvolor.shikiapp.utils.enums.UserMenu

/**
 * Each call builds a new SheetState, so every MangaState default gets its own sheet instead of
 * sharing one.
 */
private fun sheet() = SheetState(true, { 400f }, { 500f })

data class MangaState(
    val showComments: Boolean = false, val showRelated: Boolean = false, val showCharacters: Boolean = false,
    val showAuthors: Boolean = false, val showSimilar: Boolean = false, val showStats: Boolean = false,
    val showSheet: Boolean = false, val showRate: Boolean = false, val showLinks: Boolean = false,
    val lazyCharacters: LazyListState = LazyListState(), val lazyAuthors: LazyListState = LazyListState(),
    val lazySimilar: LazyListState = LazyListState(), val sheetBottom: SheetState = sheet(), val sheetLinks: SheetState = sheet(),
)

data class UserState(
    val menu: UserMenu? = null, val showDialogs: Boolean = false, val showSettings: Boolean = false,
    val showComments: Boolean = false, val showDialogToggleFriend: Boolean = false,
)

val UserState.showFriends get() = menu == UserMenu.FRIENDS
val UserState.showClubs get() = menu == UserMenu.CLUBS
val UserState.showFavourite get() = menu == UserMenu.FAVOURITE
val UserState.showHistory get() = menu == UserMenu.HISTORY

/** [dialogId] is the other user's nickname in the open dialog, null for the list. */
data class UserMessagesState(val dialogId: String? = null, val targetId: Long? = null, val text: String = "", val toDeleteId: String? = null)

val UserMessagesState.showDialogDelete get() = toDeleteId != null

data class SortingState(val order: OrderRates = UPDATED, val ascending: Boolean = false)

/**
 * Choosing the current order flips its direction. A new order starts ascending only for NAME and
 * descending otherwise. For example, UPDATED descending becomes UPDATED ascending, and picking
 * NAME then gives NAME ascending.
 */
fun SortingState.next(order: OrderRates) = if (order == this.order) copy(ascending = !ascending) else SortingState(order, order == NAME)

/**
 * compareBy places null keys first, so a rate with no anime or manga sorts before named ones when
 * NAME is ascending. updatedAt is compared as text.
 */
fun List<UserRate>.sortedBy(sorting: SortingState) = sortedWith(compareBy<UserRate> {
    when (sorting.order) {
        NAME -> it.target?.title
        SCORE -> it.score
        PROGRESS -> it.progress
        UPDATED -> it.updatedAt
    }
}.let { if (sorting.ascending) it else it.reversed() })
