package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.models.viewModels.UserMessagesViewModel
import org.cyvolor.shikiapp.ui.templates.Avatar
import org.cyvolor.shikiapp.utils.navigation.Screen
import org.cyvolor.shikiapp.screens.`ComposableSingletons$UserScreenKt` as S

fun loadDialogMessages(dialogId: String?, userId: Long?, model: UserMessagesViewModel) =
    if (dialogId != null) model.getDialog(userId, dialogId) else model.showDialogs()

@Composable
fun UserDialogItem(item: Dialog, onNavigate: (Screen) -> Unit) {
    ListItem({ Text(item.nickname) }, Modifier.clickable { onNavigate(Screen.User(item.userId)) }, supportingContent = { Text(item.text) }, leadingContent = { Avatar(item.avatar) })
}

@Composable
fun AllUserDialogItem(item: Dialog, showDelete: (String) -> Unit, getDialog: (Long?, String) -> Unit) {
    ListItem(
        { Text(item.nickname) }, Modifier.clickable { getDialog(item.userId, item.nickname) },
        supportingContent = { Text(item.text) },
        leadingContent = { Avatar(item.avatar) },
        trailingContent = { IconButton({ showDelete(item.nickname) }) { Icon(painterResource(R.drawable.vector_trash), null) } },
    )
}

@Composable fun UserTitle() = S.`lambda$-504829807`()
@Composable fun UserBackIcon() = S.`lambda$1310072971`()
@Composable fun LazyItemScope.AboutTitle() = S.`lambda$-1776802635`(this)
@Composable fun DialogsIcon() = S.`lambda$1032742397`()
@Composable fun SettingsIcon() = S.`lambda$1721399156`()
@Composable fun DialogInputHint() = S.`lambda$1480236009`()
@Composable fun SendIcon() = S.`lambda$-72576955`()
@Composable fun RowScope.DeleteConfirmLabel() = S.`lambda$258915372`(this)
@Composable fun RowScope.CancelLabel() = S.`lambda$622381870`(this)
@Composable fun RowScope.ToggleFriendLabel() = S.`lambda$269708721`(this)
