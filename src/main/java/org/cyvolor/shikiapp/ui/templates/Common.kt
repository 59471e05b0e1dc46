package org.cyvolor.shikiapp.ui.templates

import androidx.activity.compose.BackHandler
import androidx.compose.animation.*
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import coil3.compose.AsyncImage
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.Comment
import org.cyvolor.shikiapp.network.Network
import org.cyvolor.shikiapp.network.UserBrief
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun ErrorScreen(retry: () -> Unit = {}) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.text_error))
        Button(retry) { Icon(Icons.Outlined.Refresh, null); Text(stringResource(R.string.text_retry)) }
    }
}

@Composable
fun LoadingScreen(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun NavigationIcon(back: () -> Unit) {
    IconButton(back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
}

@Composable
fun Poster(url: String, modifier: Modifier = Modifier.size(200.dp, 300.dp)) {
    AsyncImage(url, null, modifier.clip(MaterialTheme.shapes.medium), contentScale = ContentScale.Crop)
}

@Composable
fun Avatar(url: String, size: Int = 48) {
    AsyncImage(Network.image(url), null, Modifier.size(size.dp).clip(CircleShape), contentScale = ContentScale.Crop)
}

@Composable
fun Description(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.text_description), style = MaterialTheme.typography.titleLarge)
        Text(text)
    }
}

/** A card of a title: poster, name and score; used by the home rows and the catalog. */
@Composable
fun CalendarOngoingCard(title: String, score: String, poster: String, onNavigate: () -> Unit) {
    Column(Modifier.width(120.dp).clickable(onClick = onNavigate)) {
        Poster(poster, Modifier.size(120.dp, 180.dp))
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        if (score.isNotEmpty()) Text("★ $score", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun UserItem(user: UserBrief, onClick: () -> Unit) {
    ListItem({ Text(user.nickname) }, Modifier.clickable(onClick = onClick), leadingContent = { Avatar(user.avatar) })
}

/** A full-screen panel over the screen with a title and a back arrow; back closes it. */
@Composable
fun Overlay(visible: Boolean, label: String, hide: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    AnimatedVisibility(visible, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
        BackHandler(visible, hide)
        Scaffold(topBar = { TopAppBar({ Text(label) }, navigationIcon = { NavigationIcon(hide) }) }, content = content)
    }
}

@Composable
fun IconComment(items: LazyPagingItems<Comment>, onClick: () -> Unit) {
    // Offered only when there is something to read.
    if (items.itemCount > 0) IconButton(onClick) { Icon(painterResource(R.drawable.vector_comments), stringResource(R.string.text_comments)) }
}

@Composable
fun Comments(items: LazyPagingItems<Comment>, visible: Boolean, listState: LazyListState, hide: () -> Unit, onNavigate: (Screen) -> Unit) {
    Overlay(visible, stringResource(R.string.text_comments), hide) { values ->
        LazyColumn(state = listState, contentPadding = values) {
            items(items.itemCount) { index ->
                items[index]?.let { comment ->
                    ListItem(
                        headlineContent = { Text(comment.user.nickname) },
                        supportingContent = { Text(comment.body) },
                        leadingContent = { Avatar(comment.user.avatar) },
                        modifier = Modifier.clickable { onNavigate(Screen.User(comment.user.id)) },
                    )
                }
            }
        }
    }
}
