/*
 * Shared composables for the media, user and settings screens: loading and error states, remote
 * images, list rows, full-screen overlays and the sheet for editing a rate. Every picture goes
 * through RemoteImage, which decodes on the IO dispatcher and fills an LRU cache shared across the
 * whole process; Poster and Avatar only add size and clip. Each expandable section pairs a short
 * preview with an Overlay. The caller shows the Overlay through a visible flag and closes it
 * through a hide callback, which the back press and the top bar arrow also call. Navigation leaves
 * only through callbacks that carry a Screen or an id, so none of these composables owns
 * navigation state.
 */
package org.cyvolor.shikiapp.ui.templates

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.*
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.LabelInfoItem
import org.cyvolor.shikiapp.screens.progressTitle
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.navigation.Screen

/**
 * Centers the error text above a retry button. The default retry does nothing, so the button only
 * acts when the caller passes a callback.
 */
@Composable
fun ErrorScreen(retry: () -> Unit = {}) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.text_error))
        Button(retry) { Text(stringResource(R.string.text_retry)) }
    }
}

/**
 * The caller's modifier comes before fillMaxSize, so added padding shrinks the area while the
 * spinner stays centered in what remains.
 */
@Composable
fun LoadingScreen(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun NavigationIcon(back: () -> Unit) {
    IconButton(back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
}

/**
 * The default is a 2:3 frame of 200 by 300 dp. A modifier passed in replaces it completely, so
 * callers set their own size; the medium-shape clip is always added.
 */
@Composable
fun Poster(url: String, modifier: Modifier = Modifier.size(200.dp, 300.dp)) {
    RemoteImage(url, modifier.clip(MaterialTheme.shapes.medium))
}

/**
 * The url is passed through Network.image before loading. The result is clipped to a circle of
 * size dp, which is 48 by default and 96 in UserBriefItem.
 */
@Composable
fun Avatar(url: String, size: Int = 48) {
    RemoteImage(Network.image(url), Modifier.size(size.dp).clip(CircleShape))
}

/** Loaded images, so that a list item scrolled back into view is not downloaded again. */
private val images = LruCache<String, ImageBitmap>(100)

/** An image of the site; nothing shows until it has loaded. */
@Composable
fun RemoteImage(url: String, modifier: Modifier) {
    // The cached bitmap is the initial value, so a cached image appears on the first frame. A new
    // url relaunches the producer, and the previous image stays until value is set again.
    val image by produceState<ImageBitmap?>(images[url], url) {
        // The cache is checked again inside the producer, so a hit skips the download. Only a miss
        // opens the stream, on Dispatchers.IO, which keeps the download and decoding off the main
        // thread.
        value = images[url] ?: withContext(Dispatchers.IO) {
            // runCatching turns any exception from the url, the connection or decoding into null.
            // A null result is neither cached nor shown, so a later RemoteImage for the same url
            // tries again.
            runCatching { BitmapFactory.decodeStream(URL(url).openStream()).asImageBitmap() }.getOrNull()
        }?.also { images.put(url, it) }
    }
    // Until a bitmap exists, an empty Box with the same modifier keeps the image's size, so the
    // layout does not jump. Crop fills the frame and cuts off whatever overflows.
    image?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) } ?: Box(modifier)
}

@Composable
fun Description(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.text_description), style = MaterialTheme.typography.titleLarge)
        Text(text)
    }
}

/**
 * A column 120 dp wide whose poster keeps the 2:3 ratio at 120 by 180 dp. Titles are cut at two
 * lines with an ellipsis, and an empty score hides the star line.
 */
@Composable
fun CalendarOngoingCard(title: String, score: String, poster: String, onNavigate: () -> Unit) {
    Column(Modifier.width(120.dp).clickable(onClick = onNavigate)) {
        Poster(poster, Modifier.size(120.dp, 180.dp))
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (score.isNotEmpty()) Text("★ $score")
    }
}

@Composable
fun UserItem(user: UserBrief, onClick: () -> Unit) {
    ListItem({ Text(user.nickname) }, Modifier.clickable(onClick = onClick), leadingContent = { Avatar(user.avatar) })
}

/** A full-screen panel with a title; back closes it. */
@Composable
fun Overlay(visible: Boolean, label: String, hide: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // Returning before BackHandler means a hidden overlay registers no back callback, so back
    // presses reach the screen underneath. Content receives the Scaffold's inner padding and must
    // apply it to stay clear of the top bar.
    if (!visible) return
    BackHandler(onBack = hide)
    Scaffold(topBar = { TopAppBar({ Text(label) }, navigationIcon = { NavigationIcon(hide) }) }, content = content)
}

@Composable
fun IconComment(items: LazyPagingItems<Comment>, onClick: () -> Unit) {
    // The button shows only once the paging items hold at least one comment; when itemCount is 0,
    // nothing is drawn.
    if (items.itemCount > 0) IconButton(onClick) { Icon(painterResource(R.drawable.vector_comments), stringResource(R.string.text_comments)) }
}

@Composable
fun Comments(items: LazyPagingItems<Comment>, visible: Boolean, listState: LazyListState, hide: () -> Unit, onNavigate: (Screen) -> Unit) {
    Overlay(visible, stringResource(R.string.text_comments), hide) { values ->
        LazyColumn(state = listState, contentPadding = values) {
            // Reading items[index] also reports which item is on screen, which lets the pager load
            // further pages. A null entry is a placeholder that has not loaded yet, and it draws
            // nothing.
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

/**
 * Only the exact value "official_site" maps to the web-page icon; every other source gets the
 * logotype.
 */
fun getSource(source: String) = if (source == "official_site") R.drawable.web_page else R.drawable.shiki_logotype

/**
 * Compares kind with the MangaKind names, ignoring case. So "one_shot" and "LIGHT_NOVEL" count as
 * manga, while null or an unknown kind gives false.
 */
fun isManga(kind: String?) = MangaKind.entries.any { it.name.equals(kind, true) }

/**
 * A status missing from this map is shown by StatusInfo as its raw text.
 */
private val statusTitles = mapOf("anons" to R.string.text_anons, "ongoing" to R.string.text_ongoing, "released" to R.string.text_released)

@Composable
fun StatusInfo(status: String, airedOn: String?, releasedOn: String?) {
    val title = statusTitles[status]?.let { stringResource(it) } ?: status
    // The dates go on a second line only when airedOn is present. With airedOn A and releasedOn B,
    // the value is the title, a line break, then "A – B". With only A, the second line is just
    // "A". Without airedOn, releasedOn is dropped as well.
    LabelInfoItem(stringResource(R.string.text_status), listOfNotNull(title, airedOn?.let { listOfNotNull(it, releasedOn).joinToString(" – ") }).joinToString("\n"))
}

@Composable
fun ScoreInfo(score: String) = LabelInfoItem(stringResource(R.string.text_score), "★ $score")

@Composable
private fun SectionTitle(label: String, onClick: () -> Unit) {
    // The whole row is the click target, and SpaceBetween pushes the arrow to the far end.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.titleLarge)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null)
    }
}

/**
 * Gives a screen only for a manga link. For an anime link it returns null, so clicking that row
 * does nothing.
 */
private fun Related.screen() = manga?.let { Screen.Manga(it.id) }

@Composable
private fun RelatedItem(item: Related, onNavigate: (Screen) -> Unit) {
    // The manga's title and poster win over the anime's. A link with neither draws no row.
    val media = item.manga ?: item.anime ?: return
    ListItem({ Text(media.title) }, Modifier.clickable { item.screen()?.let(onNavigate) }, supportingContent = { Text(item.title) },
        leadingContent = { Poster(media.poster, Modifier.width(48.dp)) })
}

@Composable
fun Related(related: List<Related>, onExpand: () -> Unit, onNavigate: (Screen) -> Unit) {
    Column {
        SectionTitle(stringResource(R.string.text_related), onExpand)
        // take(3) keeps at most the first three links, and a shorter list is shown whole.
        related.take(3).forEach { RelatedItem(it, onNavigate) }
    }
}

/**
 * Each row shows the title, the score text under it and a poster 48 dp wide. The state defaults to
 * a new LazyListState, so callers that keep the scroll position pass their own.
 */
@Composable
private fun ContentList(list: List<Content>, values: PaddingValues, state: LazyListState = LazyListState(), onClick: (Content) -> Unit) {
    LazyColumn(state = state, contentPadding = values) {
        items(list) { item ->
            ListItem({ Text(item.title) }, Modifier.clickable { onClick(item) }, supportingContent = { Text(item.score) },
                leadingContent = { Poster(item.poster, Modifier.width(48.dp)) })
        }
    }
}

@Composable
fun RelatedFull(related: List<Related>, chronology: List<Content>, franchise: List<Content>, visible: Boolean, hide: () -> Unit, onNavigate: (Screen) -> Unit) {
    // rememberSaveable keeps the chosen tab across configuration changes. Index 0 is related, 1 is
    // chronology, and any other index is franchise.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Overlay(visible, stringResource(R.string.text_related), hide) { values ->
        Column(Modifier.padding(values)) {
            PrimaryTabRow(tab) {
                listOf(R.string.text_related, R.string.text_chronology, R.string.text_franchise).forEachIndexed { i, title ->
                    Tab(tab == i, { tab = i }, text = { Text(stringResource(title)) })
                }
            }
            // Clicks act only when isManga is true for the item's kind; other chronology and
            // franchise rows are clickable but open nothing.
            val open = { item: Content -> if (isManga(item.kind)) onNavigate(Screen.Manga(item.id)) }
            when (tab) {
                0 -> LazyColumn { items(related) { RelatedItem(it, onNavigate) } }
                1 -> ContentList(chronology, PaddingValues(), onClick = open)
                else -> ContentList(franchise, PaddingValues(), onClick = open)
            }
        }
    }
}

@Composable
fun Profiles(list: List<Profile>, label: String, onExpand: () -> Unit, onNavigate: (Long) -> Unit) {
    Column {
        SectionTitle(label, onExpand)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty score string keeps the star line off these cards. The click passes the
            // profile id rather than a Screen.
            items(list) { CalendarOngoingCard(it.title, "", it.poster) { onNavigate(it.id) } }
        }
    }
}

@Composable
fun ProfilesFull(profiles: List<Profile>, expanded: Boolean, label: String, lazyList: LazyListState, onExpand: () -> Unit, onNavigate: (Long) -> Unit) {
    // onExpand also serves as the hide callback for back and the arrow. The japanese name fills
    // the score line and is empty when null.
    Overlay(expanded, label, onExpand) { values ->
        ContentList(profiles.map { Content(it.id, it.title, it.poster, it.japanese.orEmpty()) }, values, lazyList) { onNavigate(it.id) }
    }
}

@Composable
fun SimilarFull(list: List<Content>, lazyList: LazyListState, expanded: Boolean, onNavigate: (Long) -> Unit, onExpand: () -> Unit) {
    Overlay(expanded, stringResource(R.string.text_similar), onExpand) { values -> ContentList(list, values, lazyList) { onNavigate(it.id) } }
}

@Composable
fun Statistics(stats: MediaStats, visible: Boolean, hide: () -> Unit) {
    Overlay(visible, stringResource(R.string.text_statistics), hide) { values ->
        LazyColumn(contentPadding = values) {
            // Builds two sections in one lazy list, scores first and then statuses. Each section
            // is a header item followed by one StatLine per entry.
            listOf(R.string.text_score to stats.scores, R.string.text_status to stats.statuses).forEach { (title, list) ->
                item { Text(stringResource(title), style = MaterialTheme.typography.titleMedium) }
                items(list) { StatLine(it) }
            }
        }
    }
}

/** A count of the statistics, under its status's title where it is a rate status. */
@Composable
private fun StatLine(stat: Stat) = Text("${rateStatuses[stat.name]?.let { stringResource(it) } ?: stat.name}: ${stat.value}")

@Composable
fun RateForm(form: UserRateState, progress: Int) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One chip per rateStatuses entry, in the map's iteration order. Only the chip whose key
        // equals form.status is selected, and tapping a chip writes its key.
        rateStatuses.forEach { (key, title) -> FilterChip(form.status == key, { form.status = key }, { Text(stringResource(title)) }) }
    }
    Text("${stringResource(R.string.text_score)}: ${form.score}")
    // steps counts the stops between the two ends, so 9 gives eleven positions, 0 to 10. Adding
    // 0.5 before toInt rounds to the nearest whole number: 6.5 becomes 7 and 6.4 becomes 6.
    Slider(form.score.toFloat(), { form.score = (it + .5f).toInt() }, valueRange = 0f..10f, steps = 9)
    // Text that is not an integer, an empty field included, is stored as 0, so clearing the field
    // shows 0 again.
    OutlinedTextField(form.progress.toString(), { form.progress = it.toIntOrNull() ?: 0 }, label = { Text(stringResource(progress)) })
}

/** Adds, changes or deletes the user's rate of a title. */
@Composable
fun CreateRate(id: Long, type: LinkedType, rate: UserRate?, onChange: () -> Unit, hide: () -> Unit) {
    val form = rememberRateState()
    val scope = rememberCoroutineScope()
    val anime = type == LinkedType.ANIME
    // Refills the form whenever the rate passed in changes, null included.
    LaunchedEffect(rate) { form.fill(rate) }
    // Each action runs in the composition's coroutine scope. onChange and then hide run only when
    // load returns Response.Success; otherwise the sheet stays open with the form as entered.
    val send: (suspend () -> Unit) -> Unit = { call ->
        scope.launch { if (load { call() } is Response.Success) { onChange(); hide() } }
    }
    ModalBottomSheet(hide) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            RateForm(form, progressTitle(type))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no rate yet, it creates one from the title id and type.api, for example
                // "Manga" for MANGA. Otherwise it updates the existing rate by its own id, using
                // the form alone.
                Button({ send { if (rate == null) Network.api.createRate(form.toBody(anime, id, type.api)) else Network.api.updateRate(rate.id, form.toBody(anime)) } }) {
                    Text(stringResource(R.string.text_save))
                }
                // Delete appears only for an existing rate, because it needs rate.id.
                if (rate != null) OutlinedButton({ send { Network.api.deleteRate(rate.id) } }) { Text(stringResource(R.string.text_delete)) }
            }
        }
    }
}

@Composable
fun UserBriefItem(user: User) {
    ListItem({ Text(user.nickname) }, supportingContent = { Text(user.info) }, leadingContent = { Avatar(user.avatar, 96) })
}

/**
 * Rows follow UserMenu's declaration order: friends, clubs, favourites, history.
 */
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
        // Only anime and manga get a card, and each card opens this user's rate list of that type.
        // Its lines come from stats.statuses under the lowercased name, "anime" or "manga", and
        // are empty when the key is missing.
        listOf(LinkedType.ANIME, LinkedType.MANGA).forEach { type ->
            Card({ onNavigate(Screen.UserRates(id, type)) }) {
                Text(stringResource(type.title))
                stats.statuses[type.name.lowercase()].orEmpty().forEach { StatLine(it) }
            }
        }
    }
}

@Composable
private fun MenuList(menu: UserMenu, visible: Boolean, onMenu: () -> Unit, content: LazyListScope.() -> Unit) {
    // The Scaffold padding becomes the list's content padding, so the first row starts below the
    // top bar.
    Overlay(visible, stringResource(menu.title), onMenu) { LazyColumn(contentPadding = it, content = content) }
}

@Composable
fun DialogFriends(friends: LazyPagingItems<UserBrief>, visible: Boolean, onMenu: () -> Unit, onNavigate: (Screen) -> Unit) {
    MenuList(UserMenu.FRIENDS, visible, onMenu) {
        // Null placeholders are skipped, and each loaded friend opens that user's screen.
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

@Composable
fun DialogFavourites(
    favourites: Map<FavouriteItem, List<Favourite>>, visible: Boolean, listStates: List<LazyListState>, onMenu: () -> Unit, onNavigate: (Screen) -> Unit,
) {
    // The tab is remembered inside the overlay content, and Overlay drops its content while
    // hidden, so the tab resets to ANIME each time the dialog reopens.
    Overlay(visible, stringResource(UserMenu.FAVOURITE.title), onMenu) { values ->
        var tab by remember { mutableStateOf(FavouriteItem.ANIME) }
        Column(Modifier.padding(values)) {
            PrimaryScrollableTabRow(tab.ordinal) {
                FavouriteItem.entries.forEach { Tab(tab == it, { tab = it }, text = { Text(stringResource(it.title)) }) }
            }
            // listStates is indexed by the tab's ordinal, so it needs one state per FavouriteItem,
            // eight in all, in declaration order. A category missing from favourites shows an
            // empty list.
            LazyColumn(state = listStates[tab.ordinal]) {
                items(favourites[tab].orEmpty()) { fav ->
                    val screen = when (tab) {
                        // Anime favourites get no screen, so their rows are disabled. Manga and
                        // ranobe open the manga screen, characters open a character screen, and
                        // every other category opens a person screen.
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
                    supportingContent = { entry.target?.let { Text(it.title) } },
                )
            }
        }
    }
}

@Composable
fun Settings(hide: () -> Unit) {
    // The cast throws unless the composition's context is an Activity, which recreate needs.
    val activity = LocalContext.current as Activity
    AlertDialog(hide, {
        // Offers exactly two language codes, ru and en, each named in its own language.
        listOf("ru" to "Русский", "en" to "English").forEach { (code, name) ->
            TextButton({
                // The code is stored before recreate, so the rebuilt activity reads the new
                // language.
                Preferences.language = code
                hide()
                activity.recreate()
            }) { Text(name) }
        }
    }, title = { Text(stringResource(R.string.text_language)) })
}
