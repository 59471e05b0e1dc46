package org.cyvolor.shikiapp.models.states

import org.cyvolor.shikiapp.utils.enums.UserMenu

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
