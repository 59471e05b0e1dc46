package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.viewModels.*
import org.cyvolor.shikiapp.network.Network
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.*

@Composable
fun CharacterScreen(back: () -> Unit) = ProfileScreen(viewModel<CharacterViewModel>(), back)

@Composable
fun PersonScreen(back: () -> Unit) = ProfileScreen(viewModel<PersonViewModel>(), back)

@Composable
private fun ProfileScreen(model: ProfileViewModel, back: () -> Unit) {
    val uri = LocalUriHandler.current
    val response by model.response.collectAsStateWithLifecycle()
    var showSheet by rememberSaveable { mutableStateOf(false) }
    var showRoles by rememberSaveable { mutableStateOf(false) }
    val p = when (val r = response) {
        is Response.Success -> r.data
        is Response.Error -> return ErrorScreen(model::loadData)
        else -> return LoadingScreen()
    }
    val works = p.works.mapNotNull { w -> w.manga?.let { "${it.title} — ${w.role}" } }
    // A person is favoured as a mangaka when they have manga works.
    val kind = if (model !is PersonViewModel) "" else if (works.isEmpty()) "person" else "mangaka"
    Scaffold(topBar = {
        TopAppBar({ Text(p.title) }, navigationIcon = { NavigationIcon(back) }, actions = {
            IconButton({ showSheet = true }) { Icon(Icons.Default.MoreVert, null) }
        })
    }) { values ->
        Column(Modifier.padding(values).verticalScroll(rememberScrollState())) {
            Poster(p.poster)
            Text(p.name)
            p.japanese?.let { Text(it) }
            if (!p.description.isNullOrEmpty()) Description(p.description)
            if (works.isNotEmpty()) Button({ showRoles = true }) { Text(stringResource(R.string.text_roles)) }
        }
    }
    if (showSheet) BottomSheet(rememberModalBottomSheetState(), p.website.orEmpty(), kind, AsyncData.Success(p.flag(kind))) {
        when (it) {
            ContentDetailEvent.OpenLink -> uri.openUri(Network.image(p.url))
            ContentDetailEvent.ShowSheet -> showSheet = false
            else -> model.toggleFavourite(kind)
        }
    }
    if (showRoles) SheetColumn(works, rememberModalBottomSheetState(), stringResource(R.string.text_roles)) { showRoles = false }
}
