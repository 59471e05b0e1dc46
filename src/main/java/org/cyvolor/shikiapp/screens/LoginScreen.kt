package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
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
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Button({ uri.openUri(Network.authorizeUrl()) }) { Text(stringResource(R.string.text_open_authorize)) }
        OutlinedTextField(
            state.code, model::setCode, label = { Text(stringResource(R.string.text_code)) }, isError = state.error != null,
            supportingText = { state.error?.let { Text(stringResource(it)) } }, singleLine = true,
        )
        Button({ model.signIn(onLogin) }) { Text(stringResource(R.string.text_sign_in)) }
    }
}
