package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.states.UserMessagesState
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences

private fun Message.toDialog(user: UserBrief = from) = Dialog(user.id, user.nickname, user.avatar, body, createdAt)

/** [response] is the list of dialogs, [messages] the open dialog. */
class UserMessagesViewModel : ResponseViewModel<List<Dialog>>() {
    val state = MutableStateFlow(UserMessagesState())
    val messages = MutableStateFlow<Response<List<Dialog>, Throwable>>(Response.Loading)

    override suspend fun fetch() = Network.api.dialogs().map { it.message.toDialog(it.targetUser) }

    fun showDialogs() {
        state.update { it.copy(dialogId = null, targetId = null) }
        loadData()
    }

    fun getDialog(id: Long?, text: String) {
        state.update { it.copy(dialogId = text, targetId = id) }
        messages.value = Response.Loading
        // Newest first: the dialog is drawn bottom up.
        viewModelScope.launch { messages.value = load { Network.api.messages(text).sortedByDescending { it.id }.map { it.toDialog() } } }
    }

    fun reload() = state.value.let { if (it.dialogId == null) showDialogs() else getDialog(it.targetId, it.dialogId) }

    fun setText(text: String) = state.update { it.copy(text = text) }

    fun sendMessage() {
        val state = this.state.value
        viewModelScope.launch {
            if (load { Network.api.send(MessageBody(MessageFields(state.text, Preferences.userId, state.targetId!!))) } is Response.Success) {
                setText("")
                reload()
            }
        }
    }

    fun showDelete(nickname: String) = state.update { it.copy(toDeleteId = nickname) }

    fun hideDelete() = state.update { it.copy(toDeleteId = null) }

    fun deleteDialog() {
        val nickname = state.value.toDeleteId
        viewModelScope.launch {
            load { Network.api.delete("api/dialogs/$nickname") }
            hideDelete()
            showDialogs()
        }
    }
}
