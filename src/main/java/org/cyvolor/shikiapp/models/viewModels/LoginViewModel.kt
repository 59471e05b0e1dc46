package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences

data class LoginState(val code: String = "", val error: Int? = null)

class LoginViewModel : ViewModel() {
    val state = MutableStateFlow(LoginState())

    fun setCode(code: String) {
        state.value = LoginState(code)
    }

    fun signIn(onLogin: () -> Unit) {
        val code = state.value.code.trim()
        if (code.isEmpty()) return state.update { it.copy(error = R.string.text_empty_code) }
        viewModelScope.launch {
            val result = load {
                Preferences.token = Network.api.token(code).accessToken
                Preferences.userId = Network.api.whoami().id
            }
            if (result is Response.Success) onLogin() else Preferences.token = null
        }
    }
}
