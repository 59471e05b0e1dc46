package org.cyvolor.shikiapp.screens

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.viewModels.*
import org.cyvolor.shikiapp.network.Network
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun CharacterScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) = ProfileScreen(viewModel<CharacterViewModel>(), onNavigate, back)

@Composable
fun PersonScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) = ProfileScreen(viewModel<PersonViewModel>(), onNavigate, back)

@Composable
private fun ProfileScreen(model: ProfileViewModel, onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val context = LocalContext.current
    val response by model.response.collectAsStateWithLifecycle()
    val state by model.state.collectAsStateWithLifecycle()
    LaunchedEffect(model) {
        model.openLink.collect {
            (response as? Response.Success)?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Network.image(it.data.url).toUri())) }
        }
    }
    val p = when (val r = response) {
        is Response.Success -> r.data
        is Response.Error -> return ErrorScreen(model::loadData)
        else -> return LoadingScreen()
    }
    val works = p.works.mapNotNull { w -> w.manga?.let { it to w.role } }
    // A person is favoured as a mangaka when they have manga works.
    val kind = if (model !is PersonViewModel) "" else if (works.isEmpty()) "person" else "mangaka"
    Scaffold(topBar = {
        TopAppBar({ Text(p.title) }, navigationIcon = { NavigationIcon(back) }, actions = {
            IconButton({ model.onEvent(ContentDetailEvent.ShowSheet) }) { Icon(Icons.Default.MoreVert, null) }
        })
    }) { values ->
        LazyColumn(Modifier.padding(horizontal = 8.dp), contentPadding = values, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Poster(p.poster) }
            item { Text(p.name) }
            p.japanese?.let { item { Text(it) } }
            if (!p.description.isNullOrEmpty()) item { Description(p.description) }
            if (works.isNotEmpty()) item { Button(model::toggleRoles) { Text(stringResource(R.string.text_roles)) } }
            items(works) { (m) ->
                ListItem({ Text(m.title) }, Modifier.clickable { onNavigate(Screen.Manga(m.id)) }, leadingContent = { Poster(m.poster, Modifier.size(40.dp, 60.dp)) })
            }
        }
    }
    if (state.showSheet) BottomSheet(rememberModalBottomSheetState(), p.website.orEmpty(), kind, AsyncData.Success(p.flag(kind)), onEvent = model::onEvent)
    if (state.showRoles) SheetColumn(works.map { (m, role) -> "${m.title} — $role" }, rememberModalBottomSheetState(), stringResource(R.string.text_roles), model::toggleRoles)
}
