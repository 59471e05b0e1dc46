package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.lazy.staggeredgrid.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import coil3.compose.AsyncImage
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.viewModels.ClubViewModel
import org.cyvolor.shikiapp.network.Network
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.ClubPanel.*
import org.cyvolor.shikiapp.screens.ComposableSingletonsClubScreenKt as C
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.navigation.Screen

private enum class ClubPanel { COMMENTS, MEMBERS, CLUBS }

@Composable
fun ClubScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: ClubViewModel = viewModel()
    val response = model.response.collectAsStateWithLifecycle().value
    if (response is Response.Error) return ErrorScreen(model::loadData)
    if (response !is Response.Success) return LoadingScreen()
    val (club, clubs) = response.data
    var panel by rememberSaveable { mutableStateOf<ClubPanel?>(null) }
    var showSheet by rememberSaveable { mutableStateOf(false) }
    val hide = { panel = null }
    val members = model.members.collectAsLazyPagingItems()
    val images = model.images.collectAsLazyPagingItems()
    Scaffold(
        topBar = {
            TopAppBar(C.lambda_663966018, navigationIcon = { IconButton(back, content = C.lambda_677515712) }, actions = {
                IconButton({ panel = COMMENTS }, content = C.lambda_neg1545896080)
                IconButton({ showSheet = true }, content = C.lambda_646840729)
            })
        },
        bottomBar = C.lambda_neg18466362,
    ) { values ->
        LazyColumn(contentPadding = values) {
            item {
                Avatar(club.logo.original, 160)
                Text(club.name)
                club.description?.let { Description(it) }
            }
            item { ListItem(C.lambda_neg349989744, Modifier.clickable { panel = MEMBERS }, trailingContent = C.lambda_neg1105244768) }
            item(content = C.lambda_neg1033349985)
            item { ListItem(C.lambda_neg943493467) }
            item {
                LazyVerticalStaggeredGrid(StaggeredGridCells.Fixed(3), Modifier.height(320.dp)) {
                    items(images.itemCount) { AsyncImage(Network.image(images[it]?.originalUrl), null) }
                    if (images.loadState.refresh is LoadState.Loading || images.loadState.append is LoadState.Loading) {
                        item(content = C.lambda_neg1025721959)
                    }
                }
            }
            item(content = C.lambda_neg1033349985)
            item { ListItem(C.lambda_1107612187) }
            items(clubs) {
                ClubItem(it, onNavigate)
                C.lambda_neg1260570975(this)
            }
        }
    }
    Overlay(panel == MEMBERS, stringResource(R.string.text_members), hide) {
        LazyVerticalGrid(GridCells.Fixed(2), contentPadding = it) {
            items(members.itemCount) { i -> members[i]?.let { user -> UserItem(user) { onNavigate(Screen.User(user.id)) } } }
            if (members.loadState.refresh is LoadState.Loading) item(content = C.lambda_1720963907)
            if (members.loadState.append is LoadState.Loading) item(content = C.lambda_neg1532166350)
        }
    }
    DialogClubs(clubs, panel == CLUBS, hide, onNavigate)
    Comments(model.comments.collectAsLazyPagingItems(), panel == COMMENTS, rememberLazyListState(), hide, onNavigate)
    if (showSheet) ModalBottomSheet({ showSheet = false }) {
        val joined = club.userRole != null
        if (Preferences.token != null) ListItem(
            if (joined) C.lambda_1646636689 else C.lambda_neg1654235174,
            Modifier.clickable { model.toggleMember(!joined, members::refresh) },
            leadingContent = if (joined) C.lambda_1379360149 else C.lambda_neg1520435234,
        )
        ListItem(C.lambda_460032300, Modifier.clickable {
            showSheet = false
            panel = CLUBS
        }, leadingContent = C.lambda_1146694431)
    }
}
