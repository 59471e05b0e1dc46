/*
 * Shows a user's profile and the panels layered over it: comments, friends, clubs, favourites,
 * history, settings, a friend confirmation and a sliding messages panel. UserScreen collects the
 * model's response and UI state and passes a remembered onEvent to UserView. UserView reads the
 * flags in UserState to choose which overlays are visible and sends every user action back as a
 * ContentDetailEvent. Comparing Preferences.userId with user.id decides throughout whether this is
 * the viewer's own profile, which switches the top bar actions, statistics and how messages open.
 * The messages panel has its own UserMessagesViewModel and moves between the conversation list and
 * a single conversation by state.dialogId.
 */
package org.cyvolor.shikiapp.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.LazyPagingItems
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.states.UserMessagesState
import org.cyvolor.shikiapp.models.states.showDialogDelete
import org.cyvolor.shikiapp.models.states.UserState
import org.cyvolor.shikiapp.models.states.showClubs
import org.cyvolor.shikiapp.models.states.showFavourite
import org.cyvolor.shikiapp.models.states.showFriends
import org.cyvolor.shikiapp.models.states.showHistory
import org.cyvolor.shikiapp.models.ui.Comment
import org.cyvolor.shikiapp.models.ui.User
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.models.viewModels.UserMessagesViewModel
import org.cyvolor.shikiapp.models.viewModels.UserViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.Comments
import org.cyvolor.shikiapp.ui.templates.DialogClubs
import org.cyvolor.shikiapp.ui.templates.DialogFavourites
import org.cyvolor.shikiapp.ui.templates.DialogFriends
import org.cyvolor.shikiapp.ui.templates.DialogHistory
import org.cyvolor.shikiapp.ui.templates.ErrorScreen
import org.cyvolor.shikiapp.ui.templates.IconComment
import org.cyvolor.shikiapp.ui.templates.LoadingScreen
import org.cyvolor.shikiapp.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.ui.templates.Settings
import org.cyvolor.shikiapp.ui.templates.Statistics
import org.cyvolor.shikiapp.ui.templates.UserBriefItem
import org.cyvolor.shikiapp.ui.templates.UserMenuItems
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.FavouriteItem
import org.cyvolor.shikiapp.utils.enums.UserMenu
import org.cyvolor.shikiapp.utils.extensions.NavigationBarVisibility
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun UserScreen(
    onNavigate: (Screen) -> Unit,
    back: () -> Unit,
    visibility: NavigationBarVisibility,
) {
    // The model comes from the nearest ViewModelStoreOwner, so it and its flows outlive
    // recomposition.
    val model: UserViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED, so no updates are drawn in the
    // background.
    val response by model.response.collectAsStateWithLifecycle()
    // state carries the flags for every overlay and is passed down unchanged.
    val state by model.state.collectAsStateWithLifecycle()
    when (response) {
        is Response.Error -> ErrorScreen()
        is Response.Loading -> LoadingScreen()
        is Response.Success -> {
            // The explicit cast is needed because a property read through "by" delegation cannot
            // be smart-cast after the "is" check.
            val user = (response as Response.Success).data
            // Remembering the bound reference keeps the same lambda instance across
            // recompositions, so children taking onEvent are not recomposed only because a new
            // reference was created.
            val onEvent = remember(model) { model::onEvent }
            UserView(user, state, onEvent, onNavigate, back, visibility)
        }
    }
}


@Composable
fun UserView(
    user: User,
    state: UserState,
    onEvent: (event: ContentDetailEvent) -> Unit,
    onNavigate: (screen: Screen) -> Unit,
    back: () -> Unit,
    visibility: NavigationBarVisibility? = null,
) {
    // This list state belongs to the comments panel, not the profile column, so the comments keep
    // their scroll position while hidden.
    val listState = rememberLazyListState()
    // Each paged source is collected here, once per profile, and shared with the top bar and
    // dialogs that show it.
    val friends = user.friends.collectAsLazyPagingItems()
    val history = user.history.collectAsLazyPagingItems()
    val comments = user.comments.collectAsLazyPagingItems()
    // One scroll state is kept for each FavouriteItem entry, in entries order, so each favourites
    // tab keeps its own position; the count never changes, so these remember calls stay stable
    // across recompositions.
    val favourites = FavouriteItem.entries.map { rememberLazyListState() }
    Scaffold(
        topBar = {
            TopAppBar(title = { UserTitle() }, navigationIcon = {
                if (Preferences.userId == user.id) IconButton(onClick = back) {
                    UserBackIcon()
                } else NavigationIcon(back)
            }, actions = {
                TopBarActions(user, onEvent, comments)
            })
        },
        content = {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = it.calculateTopPadding()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item { UserBriefItem(user) }
                item {
                    // Wraps a menu pick into a PickMenu event carrying that menu; keyed on
                    // onEvent, so it is rebuilt only when the handler changes.
                    val onMenu = remember(onEvent) {
                        { menu: UserMenu -> onEvent(ContentDetailEvent.User.PickMenu(menu)) }
                    }
                    UserMenuItems(onMenu)
                }
                // Statistics are shown only when viewing someone else's profile.
                if (Preferences.userId != user.id) {
                    item { Statistics(user.id, user.stats, onNavigate) }
                }
                // The about title and text are left out entirely when the text is empty.
                if (user.about.isNotEmpty()) {
                    item { AboutTitle() }
                    item {
                        Column(
                            Modifier.wrapContentHeight(),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                stringResource(R.string.text_about_me),
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text(user.about)
                        }
                    }
                }
            }
        }
    )
    // The navigation bar stays hidden while settings, a menu section or dialogs are open
    LaunchedEffect(state.showSettings, state.menu, state.showDialogs) {
        // When visibility is null, as with the default, the bar is left untouched.
        if (state.showSettings || state.menu != null || state.showDialogs) visibility?.hide()
        else visibility?.show()
    }
    // The same event that opens the comments from the top bar is passed here as the panel's close
    // callback.
    val onShowComments = remember(onEvent) { { onEvent(ContentDetailEvent.ShowComments) } }
    Comments(comments, state.showComments, listState, onShowComments, onNavigate)
    // Likewise, ShowDialogs both opens the messages panel from the top bar and closes it from
    // inside.
    val onShowDialogs = remember(onEvent) { { onEvent(ContentDetailEvent.User.ShowDialogs) } }
    DialogUserDialogs(
        hide = onShowDialogs,
        visible = state.showDialogs,
        onNavigate = onNavigate,
        dialogId = user.nickname.takeIf { Preferences.userId != user.id },
        userId = user.id.takeIf { Preferences.userId != it }
    )
    // All four section dialogs send the same PickMenu() event from onMenu.
    DialogFriends(
        friends = friends,
        visible = state.showFriends,
        onMenu = remember(onEvent) { { onEvent(ContentDetailEvent.User.PickMenu()) } },
        onNavigate = onNavigate
    )
    DialogClubs(
        clubs = user.clubs,
        visible = state.showClubs,
        onMenu = remember(onEvent) { { onEvent(ContentDetailEvent.User.PickMenu()) } },
        onNavigate = onNavigate
    )
    // Favourites receive the per-tab list states built above.
    DialogFavourites(
        favourites = user.favourites,
        visible = state.showFavourite,
        listStates = favourites,
        onMenu = remember(onEvent) { { onEvent(ContentDetailEvent.User.PickMenu()) } },
        onNavigate = onNavigate
    )
    DialogHistory(
        history = history,
        visible = state.showHistory,
        onMenu = remember(onEvent) { { onEvent(ContentDetailEvent.User.PickMenu()) } },
        onNavigate = onNavigate
    )
    // The confirmation is composed only while its flag is set; inFriends picks the add or remove
    // wording.
    if (state.showDialogToggleFriend) {
        DialogToggleFriend(user.inFriends, onEvent)
    }
    // Settings closes by sending the same ShowSettings event that opened it.
    if (state.showSettings) Settings { onEvent(ContentDetailEvent.User.ShowSettings) }
}

@Composable
private fun TopBarActions(
    user: User,
    onEvent: (ContentDetailEvent) -> Unit,
    comments: LazyPagingItems<Comment>
) {
    // The user's own profile gets dialogs and settings; other profiles get comments, the friend
    // toggle and dialogs.
    if (Preferences.userId == user.id) {
        val onDialogs = remember(onEvent) {
            { onEvent(ContentDetailEvent.User.ShowDialogs) }
        }
        IconButton(onClick = onDialogs) { DialogsIcon() }
        val onSettings = remember(onEvent) {
            { onEvent(ContentDetailEvent.User.ShowSettings) }
        }
        IconButton(onClick = onSettings) { SettingsIcon() }
    } else {
        val onComments =
            remember(onEvent) { { onEvent(ContentDetailEvent.ShowComments) } }
        // The comment icon receives the same paged comments that the Comments panel shows.
        IconComment(comments, onComments)
        // The add or remove friend action is offered only when a token is stored.
        if (Preferences.token != null && Preferences.userId != user.id) {
            val onToggle = remember(onEvent) {
                { onEvent(ContentDetailEvent.User.ShowDialogToggleFriend) }
            }
            IconButton(onToggle) {
                // The icon reflects the current friendship, so it offers removal when inFriends is
                // true and adding otherwise.
                Icon(
                    painter = painterResource(if (user.inFriends) R.drawable.vector_remove_friend else R.drawable.vector_add_friend),
                    contentDescription = null,
                )
            }
        }
        val onDialogs =
            remember(onEvent) { { onEvent(ContentDetailEvent.User.ShowDialogs) } }
        IconButton(onClick = onDialogs) {
            DialogsIcon()
        }
    }
}

@Composable
private fun DialogUserDialogs(
    hide: () -> Unit,
    visible: Boolean,
    onNavigate: (Screen) -> Unit,
    dialogId: String? = null,
    userId: Long? = null,
) {
    // The panel slides in from the trailing side and out the same way, each offset being the
    // panel's full width.
    AnimatedVisibility(
        visible = visible,
        enter = slideInHorizontally(initialOffsetX = { it }),
        exit = slideOutHorizontally(targetOffsetX = { it })
    ) {
        // Content inside AnimatedVisibility leaves composition once the exit animation ends, so
        // this effect runs again, and loads again, every time the panel is reopened.
        val model: UserMessagesViewModel = viewModel()
        val state by model.state.collectAsStateWithLifecycle()
        val response by model.response.collectAsStateWithLifecycle()
        val messages by model.messages.collectAsStateWithLifecycle()
        LaunchedEffect(Unit) { loadDialogMessages(dialogId, userId, model) }
        // Inside a conversation opened from the list, going back returns to the list
        BackHandler(visible) {
            // With userId set, the panel was opened straight into one conversation, so back closes
            // the whole panel rather than showing a list that was never loaded.
            if (state.dialogId != null && userId == null) model.showDialogs() else hide()
        }
        // The title shows state.dialogId while a conversation is open and the dialogs label
        // otherwise; long values are cut with an ellipsis.
        Scaffold(topBar = {
            TopAppBar(
                title = {
                    Text(
                        state.dialogId ?: stringResource(R.string.text_dialogs),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    NavigationIcon {
                        // Mirrors the back handler, so the arrow and system back behave the same.
                        if (state.dialogId != null && userId == null) model.showDialogs() else hide()
                    }
                },
            )
        }, content = { values ->
            Crossfade(state.dialogId) { dialog ->
                if (dialog == null) {
                    // Picking an item calls getDialog with its id and text, which sets the
                    // conversation shown by the Crossfade.
                    AllUserDialogs(response = response, { model.reload() }, { id, text ->
                        model.getDialog(id, text)
                    }, { model.showDelete(it) }, values)
                } else {
                    // The conversation reads messages, a flow separate from the list response,
                    // while the input works on state.text.
                    UserDialog(response = messages,
                        state = state,
                        values = values,
                        reload = { model.reload() },
                        setText = { model.setText(it) },
                        sendMessage = { model.sendMessage() },
                        onNavigate = onNavigate)
                }
            }
        })
        // Delete confirmation for a conversation picked in the list via showDelete.
        if (state.showDialogDelete) {
            // Confirming calls deleteDialog and dismissing calls hideDelete; the name shown is the
            // one recorded by showDelete.
            DialogRemoveUserDialog(
                state.toDeleteId ?: "",
                { model.hideDelete() },
                { model.deleteDialog() })
        }
    }
}

@Composable
private fun UserDialog(
    response: Response<List<Dialog>, Throwable>,
    state: UserMessagesState,
    values: PaddingValues,
    reload: () -> Unit,
    setText: (String) -> Unit,
    sendMessage: () -> Unit,
    onNavigate: (Screen) -> Unit,
) {
    // Errors offer a retry through reload.
    when (response) {
        is Response.Error -> ErrorScreen { reload() }
        is Response.Loading -> LoadingScreen()
        is Response.Success -> {
            val data = response.data
            // imePadding keeps the input row above the on-screen keyboard.
            Column(Modifier.imePadding()) {
                // reverseLayout anchors the list at the bottom, so the first item in data is drawn
                // lowest, next to the input; weight(1f) gives the list all the height left over
                // after the input row.
                LazyColumn(
                    contentPadding = values,
                    reverseLayout = true,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier.weight(1f)
                ) {
                    // No item key is given, so rows are tracked by position.
                    items(data) { UserDialogItem(item = it, onNavigate) }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(Modifier.width(8.dp))
                    OutlinedTextField(value = state.text,
                        onValueChange = setText,
                        modifier = Modifier.weight(1f),
                        placeholder = { DialogInputHint() },
                        maxLines = 1)
                    // The send button is disabled while the field is empty, so this button never
                    // calls sendMessage with no text.
                    IconButton(
                        onClick = sendMessage,
                        enabled = state.text.isNotEmpty()
                    ) {
                        SendIcon()
                    }
                }
            }
        }
    }
}

@Composable
private fun AllUserDialogs(
    response: Response<List<Dialog>, Throwable>,
    reload: () -> Unit,
    getDialog: (Long?, String) -> Unit,
    showDelete: (String) -> Unit,
    values: PaddingValues
) {
    when (response) {
        is Response.Error -> ErrorScreen { reload() }
        is Response.Loading -> LoadingScreen()
        is Response.Success -> {
            val data = response.data
            // Each row opens its conversation on tap and asks for delete confirmation from its
            // trash button.
            LazyColumn(contentPadding = values) {
                items(data) {
                    AllUserDialogItem(item = it, showDelete, getDialog)
                }
            }
        }
    }
}

@Composable
private fun DialogRemoveUserDialog(nickname: String, hide: () -> Unit, remove: () -> Unit) {
    // Dismissing outside the dialog and pressing Cancel both call hide, leaving the conversation
    // in place.
    AlertDialog(onDismissRequest = hide,
        confirmButton = {
            TextButton(onClick = remove) {
                DeleteConfirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = hide) {
                CancelLabel()
            }
        },
        text = {
            Text(
                stringResource(R.string.text_sure_to_delete_dialog, nickname),
                style = MaterialTheme.typography.bodyLarge
            )
        })
}


@Composable
private fun DialogToggleFriend(
    inFriends: Boolean,
    onEvent: (ContentDetailEvent) -> Unit
) {
    // The same event both shows and hides this dialog, so dismissing it and pressing Cancel both
    // send it; ToggleFriend here does not send it.
    val onHide = remember(onEvent) { { onEvent(ContentDetailEvent.User.ShowDialogToggleFriend) } }
    AlertDialog(onDismissRequest = onHide, confirmButton = {
        val onToggle = remember(onEvent) { { onEvent(ContentDetailEvent.User.ToggleFriend) } }
        TextButton(onClick = onToggle) {
            ToggleFriendLabel()
        }
    }, dismissButton = {
        TextButton(onClick = onHide) {
            CancelLabel()
        }
    }, title = {
        Text(stringResource(if (inFriends) R.string.text_remove_friend else R.string.text_add_friend))
    }, text = {
        Text(
            stringResource(if (inFriends) R.string.text_confirm_remove_friend else R.string.text_confirm_add_friend),
            style = MaterialTheme.typography.bodyLarge
        )
    })
}
