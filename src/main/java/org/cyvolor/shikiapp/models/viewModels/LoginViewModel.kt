package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences

/** [error] is the message shown under the code field. */
data class LoginState(val code: String = "", val error: Int? = null)

class LoginViewModel : ViewModel() {
    private val _state = MutableStateFlow(LoginState())
    val state = _state.asStateFlow()

    fun setCode(code: String) = _state.update { it.copy(code = code, error = null) }

    fun signIn(onLogin: () -> Unit) {
        val code = _state.value.code.trim()
        if (code.isEmpty()) return _state.update { it.copy(error = R.string.text_empty_code) }
        viewModelScope.launch {
            val result = load {
                Preferences.token = Network.api.token(code).accessToken
                Preferences.userId = Network.api.whoami().id
            }
            if (result is Response.Success) onLogin()
            else {
                Preferences.token = null
                _state.update { it.copy(error = R.string.text_error) }
            }
        }
    }
}
