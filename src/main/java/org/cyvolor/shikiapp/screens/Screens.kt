/*
 * Compose screens for the home feed, catalogue, login, character and person profiles, clubs and
 * user rate lists, plus the small rows and cards they share. Each screen gets its view model with
 * viewModel() and collects its Response flow with collectAsStateWithLifecycle. It then shows
 * ErrorScreen with a loadData retry, LoadingScreen, or the loaded layout. Screens leave only
 * through the onNavigate and back callbacks passed in, and paged sources are collected with
 * collectAsLazyPagingItems so lists load as they scroll. Sheet, panel and dialog visibility lives
 * in rememberSaveable flags, which the closing callbacks reset.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.lazy.staggeredgrid.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.models.viewModels.*
import org.cyvolor.shikiapp.network.Network
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.ClubPanel.*
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.enums.LinkedType.*
import org.cyvolor.shikiapp.utils.navigation.Screen

/**
 * Builds the click handler for a home row item; it always opens Screen.Manga with the item's id,
 * whichever row the item came from, and trendingContentClick reuses it unchanged.
 */
fun randomContentClick(onNavigate: (Any?) -> Unit, item: Content): () -> Unit = { onNavigate(Screen.Manga(item.id)) }

fun trendingContentClick(onNavigate: (Any?) -> Unit, item: Content) = randomContentClick(onNavigate, item)

@Composable
fun HomeScreen(onNavigate: (Screen) -> Unit) {
    // viewModel() scopes the model to the nearest ViewModelStoreOwner, so loaded data survives
    // recomposition and configuration changes instead of being fetched again.
    val model: HomeViewModel = viewModel()
    val response by model.response.collectAsStateWithLifecycle()
    // The row helpers take an untyped (Any?) -> Unit callback, so the value is cast back to Screen
    // before navigating; anything other than a Screen would throw ClassCastException here.
    val open: (Any?) -> Unit = { onNavigate(it as Screen) }
    // Keys each row item by its Content id; the cast assumes the helpers pass Content items, and
    // ids must be unique within one row because lazy layouts reject a key that is already in use.
    val key: (Any?) -> Any = { (it as Content).id }
    // Binding response to r lets the Success branch smart-cast and read data; any state that is
    // neither Success nor Error falls to LoadingScreen.
    when (val r = response) {
        is Response.Success -> Column(Modifier.verticalScroll(rememberScrollState())) {
            // The success payload destructures with the trending list first and the random list
            // second.
            val (trending, random) = r.data
            Text(stringResource(R.string.text_trending))
            LazyRow {
                val content = TrendingItemContent(trending, open)
                // Count, key and content type are all built from the same trending list, so index
                // i names the same item in each; the content builder is created once for the row
                // and called for every index.
                items(trending.size, TrendingItemKey(key, trending), TrendingItemContentType(TrendingDefaultContentType, trending)) { content(this, it) }
            }
            Text(stringResource(R.string.text_random))
            LazyRow {
                val content = RandomItemContent(random, open)
                // Same pattern as the trending row, driven by the random list.
                items(random.size, RandomItemKey(key, random), RandomItemContentType(RandomDefaultContentType, random)) { content(this, it) }
            }
        }
        is Response.Error -> ErrorScreen(model::loadData)
        else -> LoadingScreen()
    }
}

@Composable
fun CatalogScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: CatalogViewModel = viewModel()
    // Pages load on demand as the grid asks for indexes, so list[i] can be null for a page not
    // loaded yet; such cells draw nothing until the page arrives.
    val list = model.list.collectAsLazyPagingItems()
    Scaffold(topBar = {
        TopAppBar({ Text(stringResource(R.string.text_catalog)) }, navigationIcon = { if (model.route.publisher != null) NavigationIcon(back) })
    }) { values ->
        LazyVerticalGrid(GridCells.Adaptive(120.dp), contentPadding = values) {
            items(list.itemCount) { i -> list[i]?.let { CalendarOngoingCard(it.title, it.score, it.poster) { onNavigate(Screen.Manga(it.id)) } } }
        }
    }
}

@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val model: LoginViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    val uri = LocalUriHandler.current
    Column {
        // Opens the authorisation page through the platform URI handler; the code is then typed
        // into the field below and submitted with the sign-in button.
        Button({ uri.openUri(Network.authorizeUrl()) }) { Text(stringResource(R.string.text_open_authorize)) }
        // The field is bound to state.code and every keystroke goes through setCode; state.error
        // holds a string resource id and is shown as supporting text only when it is non-null.
        OutlinedTextField(state.code, model::setCode, label = { Text(stringResource(R.string.text_code)) }, supportingText = {
            state.error?.let { Text(stringResource(it)) }
        })
        // onLogin is handed to signIn rather than called here, so leaving the login screen depends
        // on the model invoking it.
        Button({ model.signIn(onLogin) }) { Text(stringResource(R.string.text_sign_in)) }
    }
}

@Composable
fun CharacterScreen(back: () -> Unit) = ProfileScreen(viewModel<CharacterViewModel>(), back)

@Composable
fun PersonScreen(back: () -> Unit) = ProfileScreen(viewModel<PersonViewModel>(), back)

@Composable
private fun ProfileScreen(model: ProfileViewModel, back: () -> Unit) {
    val uri = LocalUriHandler.current
    val response by model.response.collectAsStateWithLifecycle()
    // Both flags survive configuration changes through rememberSaveable, so an open sheet stays
    // open after rotation.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    var showRoles by rememberSaveable { mutableStateOf(false) }
    // Returning early from a composable is allowed here: the error or loading screen replaces the
    // whole profile, and p holds the loaded profile for the rest of the function.
    val p = when (val r = response) {
        is Response.Success -> r.data
        is Response.Error -> return ErrorScreen(model::loadData)
        else -> return LoadingScreen()
    }
    // Only works with a manga entry are listed, each formatted as "title — role"; others are
    // dropped, so a person with no manga works gets an empty list and no roles button.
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
    // The sheet gets the website (empty when absent), the favourite kind and the current flag
    // wrapped as already loaded data; its events come back through the trailing lambda.
    if (showSheet) BottomSheet(rememberModalBottomSheetState(), p.website.orEmpty(), kind, AsyncData.Success(p.flag(kind))) {
        when (it) {
            ContentDetailEvent.OpenLink -> uri.openUri(Network.image(p.url))
            // ShowSheet closes the sheet; every event other than OpenLink and ShowSheet toggles
            // the favourite for the computed kind.
            ContentDetailEvent.ShowSheet -> showSheet = false
            else -> model.toggleFavourite(kind)
        }
    }
    // The roles sheet lists the formatted works strings and clears its flag when closed.
    if (showRoles) SheetColumn(works, rememberModalBottomSheetState(), stringResource(R.string.text_roles)) { showRoles = false }
}

@Composable
fun LabelInfoItem(label: String, text: String) {
    Column {
        // The label is drawn in the theme's outline colour above its value.
        Text(label, color = MaterialTheme.colorScheme.outline)
        Text(text)
    }
}

@Composable
fun DetailBox(icon: Int, label: String, text: String? = null, onClick: () -> Unit) {
    Card(Modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Icon(painterResource(icon), null, Modifier.size(24.dp))
            Text(label)
            text?.let { Text(it) }
        }
    }
}

/**
 * Which full-screen panel is open over the club; one nullable variable holds it, so at most one
 * panel is open and null means none.
 */
private enum class ClubPanel { COMMENTS, MEMBERS, CLUBS }

@Composable
fun ClubScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: ClubViewModel = viewModel()
    // .value is read directly instead of through delegation so the local val can be smart-cast
    // after the type checks below.
    val response = model.response.collectAsStateWithLifecycle().value
    // These returns come before the rememberSaveable calls below, so those states are created only
    // once the club data has loaded.
    if (response is Response.Error) return ErrorScreen(model::loadData)
    if (response !is Response.Success) return LoadingScreen()
    // The payload destructures into the club itself and the list of clubs shown under it.
    val (club, clubs) = response.data
    var panel by rememberSaveable { mutableStateOf<ClubPanel?>(null) }
    var showSheet by rememberSaveable { mutableStateOf(false) }
    // One close callback for every panel, clearing the single panel value.
    val hide = { panel = null }
    // Both paged sources are collected at screen level, so reopening the members overlay reuses
    // the items already loaded instead of starting over.
    val members = model.members.collectAsLazyPagingItems()
    val images = model.images.collectAsLazyPagingItems()
    Scaffold(
        topBar = {
            TopAppBar(ClubScreenSingletons.emptyTitle, navigationIcon = { IconButton(back, content = ClubScreenSingletons.backIcon) }, actions = {
                IconButton({ panel = COMMENTS }, content = ClubScreenSingletons.commentsIcon)
                IconButton({ showSheet = true }, content = ClubScreenSingletons.moreIcon)
            })
        },
        bottomBar = ClubScreenSingletons.emptyBottomBar,
    ) { values ->
        LazyColumn(contentPadding = values) {
            item {
                Avatar(club.logo.original, 160)
                Text(club.name)
                club.description?.let { Description(it) }
            }
            item { ListItem(ClubScreenSingletons.membersTitle, Modifier.clickable { panel = MEMBERS }, trailingContent = ClubScreenSingletons.arrowIcon) }
            item(content = ClubScreenSingletons.dividerItem)
            item { ListItem(ClubScreenSingletons.picturesTitle) }
            item {
                // A vertically scrolling grid inside a LazyColumn needs a bounded height, so it is
                // fixed at 320 dp, with three columns of 100 dp tall images.
                LazyVerticalStaggeredGrid(StaggeredGridCells.Fixed(3), Modifier.height(320.dp)) {
                    // images[it] is null until its page loads, and that null url is passed to
                    // Network.image as it is.
                    items(images.itemCount) { RemoteImage(Network.image(images[it]?.originalUrl), Modifier.height(100.dp)) }
                    // A loading cell is added while either the first page or a further page is
                    // loading.
                    if (images.loadState.refresh is LoadState.Loading || images.loadState.append is LoadState.Loading) {
                        item(content = ClubScreenSingletons.imagesLoading)
                    }
                }
            }
            item(content = ClubScreenSingletons.dividerItem)
            item { ListItem(ClubScreenSingletons.clubsTitle) }
            // Each club row is followed by its divider, the last one included.
            items(clubs) {
                ClubItem(it, onNavigate)
                ClubScreenSingletons.clubDivider(this)
            }
        }
    }
    // The members overlay, clubs dialog and comments are always composed and shown by comparing
    // panel, so opening any one of them closes the others.
    Overlay(panel == MEMBERS, stringResource(R.string.text_members), hide) {
        LazyVerticalGrid(GridCells.Fixed(2), contentPadding = it) {
            items(members.itemCount) { i -> members[i]?.let { user -> UserItem(user) { onNavigate(Screen.User(user.id)) } } }
            // Separate indicators tell the first load apart from loading further pages.
            if (members.loadState.refresh is LoadState.Loading) item(content = ClubScreenSingletons.refreshLoading)
            if (members.loadState.append is LoadState.Loading) item(content = ClubScreenSingletons.appendLoading)
        }
    }
    DialogClubs(clubs, panel == CLUBS, hide, onNavigate)
    // The list state is remembered here, so the comments keep their scroll position for as long as
    // this screen stays composed.
    Comments(model.comments.collectAsLazyPagingItems(), panel == COMMENTS, rememberLazyListState(), hide, onNavigate)
    if (showSheet) ModalBottomSheet({ showSheet = false }) {
        // A non-null userRole counts as membership; the row asks for the opposite state and passes
        // members::refresh so the member list can be reloaded after the change.
        val joined = club.userRole != null
        // Join or leave is offered only when a token is stored; the clubs entry below is always
        // shown.
        if (Preferences.token != null) ListItem(
            if (joined) ClubScreenSingletons.leaveLabel else ClubScreenSingletons.joinLabel,
            Modifier.clickable { model.toggleMember(!joined, members::refresh) },
            leadingContent = if (joined) ClubScreenSingletons.leaveIcon else ClubScreenSingletons.joinIcon,
        )
        ListItem(ClubScreenSingletons.clubsLabel, Modifier.clickable {
            // The sheet is closed before the clubs panel opens, so the two are never shown
            // together.
            showSheet = false
            panel = CLUBS
        }, leadingContent = ClubScreenSingletons.clubsIcon)
    }
}

/**
 * With a dialog id, the conversation with that user is loaded directly; without one, the list of
 * all conversations is shown.
 */
fun loadDialogMessages(dialogId: String?, userId: Long?, model: UserMessagesViewModel) =
    if (dialogId != null) model.getDialog(userId, dialogId) else model.showDialogs()

@Composable
fun UserDialogItem(item: Dialog, onNavigate: (Screen) -> Unit) {
    // Tapping a message row opens the sender's profile.
    ListItem({ Text(item.nickname) }, Modifier.clickable { onNavigate(Screen.User(item.userId)) }, supportingContent = { Text(item.text) }, leadingContent = { Avatar(item.avatar) })
}

@Composable
fun AllUserDialogItem(item: Dialog, showDelete: (String) -> Unit, getDialog: (Long?, String) -> Unit) {
    // The nickname acts as the conversation id: it is what getDialog opens and what showDelete
    // marks for deletion.
    ListItem(
        { Text(item.nickname) }, Modifier.clickable { getDialog(item.userId, item.nickname) },
        supportingContent = { Text(item.text) },
        leadingContent = { Avatar(item.avatar) },
        trailingContent = { IconButton({ showDelete(item.nickname) }) { Icon(painterResource(R.drawable.vector_trash), null) } },
    )
}

/**
 * Thin wrappers that forward to UserScreenSingletons so the profile screen can call them by name;
 * the scoped ones pass their receiver through.
 */
@Composable fun UserTitle() = UserScreenSingletons.emptyTitle()
@Composable fun UserBackIcon() = UserScreenSingletons.exitIcon()
@Composable fun LazyItemScope.AboutTitle() = UserScreenSingletons.divider(this)
@Composable fun DialogsIcon() = UserScreenSingletons.dialogsIcon()
@Composable fun SettingsIcon() = UserScreenSingletons.settingsIcon()
@Composable fun DialogInputHint() = UserScreenSingletons.messageHint()
@Composable fun SendIcon() = UserScreenSingletons.sendIcon()
@Composable fun RowScope.DeleteConfirmLabel() = UserScreenSingletons.confirmLabel(this)
@Composable fun RowScope.CancelLabel() = UserScreenSingletons.cancelLabel(this)
@Composable fun RowScope.ToggleFriendLabel() = UserScreenSingletons.friendConfirmLabel(this)

/**
 * Callable object that binds one sort order to the model, so a chip can take model.sort(order) as
 * a plain () -> Unit.
 */
class UserRatesSortCallback(private val model: UserRateViewModel, private val order: OrderRates) : () -> Unit {
    override fun invoke() = model.sort(order)
}

@Composable
fun UserRatesScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: UserRateViewModel = viewModel()
    val response by model.response.collectAsStateWithLifecycle()
    // type and sorting stay as State objects rather than delegated values, so they can be handed
    // to the chip builder and read when the chips draw.
    val type = model.type.collectAsStateWithLifecycle()
    val sorting = model.sorting.collectAsStateWithLifecycle()
    val rateState = rememberRateState()
    val orders = OrderRates.entries
    // Chips for every sort order are built once per composition and read type and sorting when
    // drawn.
    val chip = UserRatesItemContent(orders, model, sorting, type)
    Column {
        // The back arrow shows only when the rates belong to someone other than the signed-in
        // user.
        TopAppBar({ Text(stringResource(R.string.text_rates)) }, navigationIcon = { if (model.id != Preferences.userId) NavigationIcon(back) }, actions = {
            TextButton({ onNavigate(Screen.User(model.id)) }, content = UserRatesScreenSingletons.toProfileLabel)
        })
        // The selected tab is the current type's ordinal, and the tabs are listed ANIME first,
        // then MANGA.
        PrimaryTabRow(type.value.ordinal) {
            listOf(ANIME, MANGA).forEach {
                Tab(type.value == it, { model.setType(it) }, text = { Text(stringResource(it.title)) }, icon = if (it == ANIME) UserRatesScreenSingletons.animeIcon else UserRatesScreenSingletons.mangaIcon)
            }
        }
        LazyRow {
            // Each chip is keyed by its OrderRates entry.
            items(orders.size, UserRatesKey({ it as OrderRates }, orders), UserRatesContentType(UserRatesDefaultContentType, orders)) { chip(this, it) }
        }
        when (val r = response) {
            is Response.Error -> ErrorScreen(model::loadData)
            Response.Loading -> LoadingScreen()
            is Response.Success -> {
                // Sorting is applied to the loaded list on every recomposition, using the current
                // sorting value.
                val rates = r.data.sortedBy(sorting.value)
                // Editing is allowed only with a stored token on the signed-in user's own list;
                // tapping a rate navigates only when it has a manga entry.
                val card = UserRateListItemContent(
                    rates, type.value, Preferences.token != null && model.id == Preferences.userId, rateState, rateState::fill,
                    model::increment, { rate -> rate.manga?.let { onNavigate(Screen.Manga(it.id)) } }, rates,
                )
                LazyColumn {
                    // A placeholder row is shown when the list is empty.
                    if (rates.isEmpty()) item(content = UserRatesScreenSingletons.emptyList)
                    items(rates.size, UserRateListKey({ (it as UserRate).id }, rates), UserRateListContentType(UserRateListDefaultContentType, rates)) { card(this, it) }
                }
            }
        }
    }
    // The loading overlay is visible while model.loading is true.
    AnimatedVisibility(model.loading.collectAsStateWithLifecycle().value, content = UserRatesScreenSingletons.loadingOverlay)
    // The edit sheet is driven by rateState.visible, which the card's edit button sets after
    // filling the state from the chosen rate.
    if (rateState.visible) ModalBottomSheet({ rateState.visible = false }) {
        RateForm(rateState, progressTitle(type.value))
        Row {
            // Save passes the whole edited form state to the model.
            TextButton({ model.save(rateState) }, content = UserRatesScreenSingletons.saveLabel)
            TextButton({ rateState.visible = false }, content = UserRatesScreenSingletons.cancelLabel)
        }
    }
}

/**
 * Any kind other than ANIME is labelled with chapters.
 */
fun progressTitle(kind: LinkedType) = if (kind == ANIME) R.string.text_rates_episodes else R.string.text_rate_chapters

@Composable
fun SortChip(order: OrderRates, current: SortingState, localizedKind: LinkedType, onClick: () -> Unit) {
    // The progress chip's label follows the content kind, episodes for anime and chapters
    // otherwise; every other order uses its own title.
    FilterChip(current.order == order, onClick, { Text(stringResource(if (order == OrderRates.PROGRESS) progressTitle(localizedKind) else order.title)) })
}

@Composable
fun UserRateCard(
    item: UserRate, localizedKind: LinkedType, canEdit: Boolean, rateState: UserRateState, onGetRate: (UserRate) -> Unit,
    onIncrement: (UserRate) -> Unit, onNavigate: (UserRate) -> Unit, model: UserRateViewModel = viewModel(),
) {
    // target is nullable, so the poster and title fall back to empty strings and the total prints
    // as null when it is missing.
    val target = item.target
    // The row is clickable only when the rate has a manga entry.
    Row(Modifier.clickable(item.manga != null) { onNavigate(item) }) {
        Poster(target?.poster.orEmpty(), Modifier.size(80.dp, 120.dp))
        Column {
            Text(target?.title.orEmpty())
            // getValue throws if the status has no entry in rateStatuses.
            Text(stringResource(rateStatuses.getValue(item.status)))
            // Shows score, progress and total, for example "★ 8   12 / 24" for an anime at episode
            // 12 of 24; other kinds show chapters as the total.
            Text("★ ${item.score}   ${item.progress} / ${if (localizedKind == ANIME) target?.episodes else target?.chapters}")
            if (canEdit) Row {
                IconButton({ onIncrement(item) }, content = UserRatesScreenSingletons.incrementIcon)
                // The rate is copied into the shared form state before the sheet opens, so the
                // form shows this rate's values.
                IconButton({ onGetRate(item); rateState.visible = true }) { Icon(Icons.Outlined.Edit, null) }
                // Deletion goes straight to the model with no confirmation step.
                IconButton({ model.delete(item) }, content = UserRatesScreenSingletons.deleteIcon)
            }
        }
    }
}
