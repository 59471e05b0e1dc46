package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.states.UserMessagesState
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences

class UserMessagesViewModel : ViewModel() {
    private val _state = MutableStateFlow(UserMessagesState())
    private val _response = MutableStateFlow<Response<List<Dialog>, Throwable>>(Response.Loading)
    private val _messages = MutableStateFlow<Response<List<Dialog>, Throwable>>(Response.Loading)
    val state = _state.asStateFlow()
    val response = _response.asStateFlow()
    val messages = _messages.asStateFlow()

    fun showDialogs() {
        _state.update { it.copy(dialogId = null, targetId = null) }
        fetch(_response) { Network.api.dialogs().map { d -> d.targetUser.run { Dialog(id, nickname, avatar, d.message.body, d.message.createdAt) } } }
    }

    fun getDialog(id: Long?, text: String) {
        _state.update { it.copy(dialogId = text, targetId = id) }
        // Newest first: the dialog is drawn bottom up.
        fetch(_messages) { Network.api.messages(text).sortedByDescending { it.id }.map { Dialog(it.from.id, it.from.nickname, it.from.avatar, it.body, it.createdAt) } }
    }

    fun reload() = _state.value.let { if (it.dialogId == null) showDialogs() else getDialog(it.targetId, it.dialogId) }

    fun setText(text: String) = _state.update { it.copy(text = text) }

    fun sendMessage() {
        val state = _state.value
        viewModelScope.launch {
            if (load { Network.api.send(MessageBody(MessageFields(state.text, Preferences.userId, state.targetId!!))) } is Response.Success) {
                _state.update { it.copy(text = "") }
                reload()
            }
        }
    }

    fun showDelete(nickname: String) = _state.update { it.copy(toDeleteId = nickname) }

    fun hideDelete() = _state.update { it.copy(toDeleteId = null) }

    fun deleteDialog() {
        val nickname = _state.value.toDeleteId
        viewModelScope.launch {
            load { Network.api.delete("api/dialogs/$nickname") }
            hideDelete()
            showDialogs()
        }
    }

    private fun fetch(flow: MutableStateFlow<Response<List<Dialog>, Throwable>>, block: suspend () -> List<Dialog>) {
        viewModelScope.launch {
            flow.value = Response.Loading
            flow.value = load(block)
        }
    }
}
