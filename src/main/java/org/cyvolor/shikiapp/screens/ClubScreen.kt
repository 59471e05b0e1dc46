package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.lazy.staggeredgrid.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.LoadState
import androidx.paging.compose.*
import coil3.compose.AsyncImage
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.viewModels.ClubViewModel
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.ComposableSingletonsClubScreenKt as C
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun ClubScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: ClubViewModel = viewModel()
    val response = model.response.collectAsStateWithLifecycle().value
    if (response is Response.Error) return ErrorScreen(model::loadData)
    if (response !is Response.Success) return LoadingScreen()
    val (club, clubs) = response.data
    val state by model.state.collectAsStateWithLifecycle()
    val members = model.members.collectAsLazyPagingItems()
    val images = model.images.collectAsLazyPagingItems()
    Scaffold(
        topBar = {
            TopAppBar(C.lambda_663966018, navigationIcon = { IconButton(back, content = C.lambda_677515712) }, actions = {
                IconButton({ model.update { copy(showComments = true) } }, content = C.lambda_neg1545896080)
                IconButton({ model.update { copy(showSheet = true) } }, content = C.lambda_646840729)
            })
        },
        bottomBar = C.lambda_neg18466362,
    ) { values ->
        LazyColumn(contentPadding = values) {
            item {
                Column(Modifier.padding(8.dp), Arrangement.spacedBy(8.dp)) {
                    AsyncImage(Network.image(club.logo.original), null, Modifier.size(160.dp))
                    Text(club.name, style = MaterialTheme.typography.headlineSmall)
                    club.description?.let { Description(it) }
                }
            }
            item { ListItem(C.lambda_neg349989744, Modifier.clickable { model.update { copy(showMembers = true) } }, trailingContent = C.lambda_neg1105244768) }
            item {
                LazyVerticalGrid(GridCells.Fixed(4), Modifier.height(200.dp), userScrollEnabled = false) {
                    memberGrid(members, minOf(8, members.itemCount), onNavigate, C.lambda_1720963907)
                }
            }
            item(content = C.lambda_neg1033349985)
            item { ListItem(C.lambda_neg943493467) }
            item {
                LazyVerticalStaggeredGrid(StaggeredGridCells.Fixed(3), Modifier.height(320.dp)) {
                    items(images.itemCount) { i -> AsyncImage(Network.image(images[i]?.originalUrl), null, Modifier.padding(2.dp)) }
                    if (images.busy) item(span = StaggeredGridItemSpan.FullLine, content = C.lambda_neg1025721959)
                }
            }
            item(content = C.lambda_neg1033349985)
            item { ListItem(C.lambda_1107612187) }
            clubItems(clubs, onNavigate)
        }
    }
    Overlay(state.showMembers, stringResource(R.string.text_members), { model.update { copy(showMembers = false) } }) {
        LazyVerticalGrid(GridCells.Fixed(4), contentPadding = it) { memberGrid(members, members.itemCount, onNavigate, C.lambda_neg1532166350) }
    }
    Overlay(state.showClubs, stringResource(R.string.text_clubs), { model.update { copy(showClubs = false) } }) {
        LazyColumn(contentPadding = it) { clubItems(clubs, onNavigate) }
    }
    Comments(model.comments.collectAsLazyPagingItems(), state.showComments, rememberLazyListState(), { model.update { copy(showComments = false) } }, onNavigate)
    if (state.showSheet) ModalBottomSheet({ model.update { copy(showSheet = false) } }) {
        val joined = club.userRole != null
        if (Preferences.token != null) ListItem(
            if (joined) C.lambda_1646636689 else C.lambda_neg1654235174,
            Modifier.clickable { model.toggleMember(!joined, members::refresh) },
            leadingContent = if (joined) C.lambda_1379360149 else C.lambda_neg1520435234,
        )
        ListItem(C.lambda_460032300, Modifier.clickable { model.update { copy(showSheet = false, showClubs = true) } }, leadingContent = C.lambda_1146694431)
    }
}

private val LazyPagingItems<*>.busy get() = loadState.refresh is LoadState.Loading || loadState.append is LoadState.Loading

private fun LazyGridScope.memberGrid(users: LazyPagingItems<UserBrief>, count: Int, onNavigate: (Screen) -> Unit, loading: @Composable LazyGridItemScope.() -> Unit) {
    items(count) { i ->
        users[i]?.let { user ->
            Column(Modifier.clickable { onNavigate(Screen.User(user.id)) }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(user.avatar, 64)
                Text(user.nickname, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    if (users.busy) item(span = { GridItemSpan(maxLineSpan) }, content = loading)
}

private fun LazyListScope.clubItems(clubs: List<Club>, onNavigate: (Screen) -> Unit) = items(clubs) {
    ClubItem(it, onNavigate)
    C.lambda_neg1260570975(this)
}
