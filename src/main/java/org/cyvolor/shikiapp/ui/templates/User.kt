package org.cyvolor.shikiapp.ui.templates

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.paging.compose.LazyPagingItems
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.states.rateStatuses
import org.cyvolor.shikiapp.models.ui.User
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun UserBriefItem(user: User) {
    ListItem({ Text(user.nickname) }, supportingContent = { Text(user.info) }, leadingContent = { Avatar(user.avatar, 96) })
}

@Composable
fun UserMenuItems(onMenu: (UserMenu) -> Unit) {
    Column {
        UserMenu.entries.forEach { ListItem({ Text(stringResource(it.title)) }, Modifier.clickable { onMenu(it) }) }
    }
}

@Composable
fun Statistics(id: Long, stats: UserStats, onNavigate: (Screen) -> Unit) {
    Column {
        Text(stringResource(R.string.text_statistics))
        listOf(LinkedType.ANIME, LinkedType.MANGA).forEach { type ->
            Card({ onNavigate(Screen.UserRates(id, type)) }) {
                Text(stringResource(type.title))
                stats.statuses[type.name.lowercase()].orEmpty().forEach { stat ->
                    Text("${rateStatuses[stat.name]?.let { stringResource(it) } ?: stat.name}: ${stat.value}")
                }
            }
        }
    }
}

@Composable
private fun MenuList(menu: UserMenu, visible: Boolean, onMenu: () -> Unit, content: LazyListScope.() -> Unit) {
    Overlay(visible, stringResource(menu.title), onMenu) { LazyColumn(contentPadding = it, content = content) }
}

@Composable
fun DialogFriends(friends: LazyPagingItems<UserBrief>, visible: Boolean, onMenu: () -> Unit, onNavigate: (Screen) -> Unit) {
    MenuList(UserMenu.FRIENDS, visible, onMenu) {
        items(friends.itemCount) { index -> friends[index]?.let { UserItem(it) { onNavigate(Screen.User(it.id)) } } }
    }
}

@Composable
fun DialogClubs(clubs: List<Club>, visible: Boolean, onMenu: () -> Unit, onNavigate: (Screen) -> Unit) {
    MenuList(UserMenu.CLUBS, visible, onMenu) { items(clubs) { ClubItem(it, onNavigate) } }
}

@Composable
fun ClubItem(club: Club, onNavigate: (Screen) -> Unit) {
    ListItem({ Text(club.name) }, Modifier.clickable { onNavigate(Screen.Club(club.id)) }, leadingContent = { Avatar(club.logo.original) })
}

/** [listStates] holds one list state per FavouriteItem, in entries order. */
@Composable
fun DialogFavourites(
    favourites: Map<FavouriteItem, List<Favourite>>, visible: Boolean, listStates: List<LazyListState>, onMenu: () -> Unit, onNavigate: (Screen) -> Unit,
) {
    Overlay(visible, stringResource(UserMenu.FAVOURITE.title), onMenu) { values ->
        var tab by remember { mutableStateOf(FavouriteItem.ANIME) }
        Column(Modifier.padding(values)) {
            PrimaryScrollableTabRow(tab.ordinal) {
                FavouriteItem.entries.forEach { Tab(tab == it, { tab = it }, text = { Text(stringResource(it.title)) }) }
            }
            LazyColumn(state = listStates[tab.ordinal]) {
                items(favourites[tab].orEmpty()) { fav ->
                    val screen = when (tab) {
                        FavouriteItem.ANIME -> null
                        FavouriteItem.MANGA, FavouriteItem.RANOBE -> Screen.Manga(fav.id)
                        FavouriteItem.CHARACTERS -> Screen.Character(fav.id)
                        else -> Screen.Person(fav.id)
                    }
                    ListItem({ Text(fav.title) }, Modifier.clickable(screen != null) { screen?.let(onNavigate) }, leadingContent = { Avatar(fav.image) })
                }
            }
        }
    }
}

@Composable
fun DialogHistory(history: LazyPagingItems<History>, visible: Boolean, onMenu: () -> Unit, onNavigate: (Screen) -> Unit) {
    MenuList(UserMenu.HISTORY, visible, onMenu) {
        items(history.itemCount) { index ->
            history[index]?.let { entry ->
                val manga = entry.target?.takeIf { "/mangas/" in it.url || "/ranobe/" in it.url }
                ListItem(
                    { Text(entry.description) }, Modifier.clickable(manga != null) { manga?.let { onNavigate(Screen.Manga(it.id)) } },
                    overlineContent = { Text(entry.createdAt.substringBefore('T')) },
                    supportingContent = { entry.target?.let { Text(it.title) } },
                )
            }
        }
    }
}

@Composable
fun Settings(hide: () -> Unit) {
    val activity = LocalContext.current as Activity
    AlertDialog(hide, {
        listOf("ru" to "Русский", "en" to "English").forEach { (code, name) ->
            TextButton({
                Preferences.language = code
                hide()
                activity.recreate()
            }) { Text(name) }
        }
    }, title = { Text(stringResource(R.string.text_language)) })
}
