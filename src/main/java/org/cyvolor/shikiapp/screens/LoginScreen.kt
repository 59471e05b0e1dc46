package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.viewModels.LoginViewModel
import org.cyvolor.shikiapp.network.Network

@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val model: LoginViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    val uri = LocalUriHandler.current
    Column {
        Button({ uri.openUri(Network.authorizeUrl()) }) { Text(stringResource(R.string.text_open_authorize)) }
        OutlinedTextField(state.code, model::setCode, label = { Text(stringResource(R.string.text_code)) }, supportingText = {
            state.error?.let { Text(stringResource(it)) }
        })
        Button({ model.signIn(onLogin) }) { Text(stringResource(R.string.text_sign_in)) }
    }
}
