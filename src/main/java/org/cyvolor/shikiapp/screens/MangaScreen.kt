/*
 * Shows the details of one manga held by MangaViewModel. MangaScreen collects the view model's
 * response and UI state and picks a loading, error or detail view. MangaView draws the scrolling
 * detail list and then the overlays and sheets, whose visibility comes from MangaState flags. User
 * actions go back to the view model as ContentDetailEvent values through onEvent, while moves to
 * other screens go out through onNavigate.
 */
package org.cyvolor.shikiapp.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import kotlinx.coroutines.flow.collectLatest
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.states.MangaState
import org.cyvolor.shikiapp.models.ui.Manga
import org.cyvolor.shikiapp.models.viewModels.MangaViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.BottomSheet
import org.cyvolor.shikiapp.ui.templates.Comments
import org.cyvolor.shikiapp.ui.templates.CreateRate
import org.cyvolor.shikiapp.ui.templates.Description
import org.cyvolor.shikiapp.ui.templates.IconComment
import org.cyvolor.shikiapp.ui.templates.LinksSheet
import org.cyvolor.shikiapp.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.ui.templates.Poster
import org.cyvolor.shikiapp.ui.templates.Profiles
import org.cyvolor.shikiapp.ui.templates.ProfilesFull
import org.cyvolor.shikiapp.ui.templates.Related
import org.cyvolor.shikiapp.ui.templates.RelatedFull
import org.cyvolor.shikiapp.ui.templates.ScoreInfo
import org.cyvolor.shikiapp.ui.templates.SimilarFull
import org.cyvolor.shikiapp.ui.templates.Statistics
import org.cyvolor.shikiapp.ui.templates.StatusInfo
import org.cyvolor.shikiapp.ui.templates.ErrorScreen
import org.cyvolor.shikiapp.ui.templates.LoadingScreen
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.navigation.Screen

/**
 * Entry composable for the manga screen; the view model comes from viewModel(), so it is scoped to
 * the current ViewModelStoreOwner and keeps its data across recompositions.
 */
@Composable
fun MangaScreen(onNavigate:(Screen) -> Unit, back: () -> Unit) {

    val context = LocalContext.current
    val model: MangaViewModel = viewModel()

    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // the STARTED state.
    val state = model.response.collectAsStateWithLifecycle()
    val mangaState = model.state.collectAsStateWithLifecycle()
    // Keyed on the flow itself, so the collector starts once and restarts only if the model
    // exposes a different flow instance; collectLatest cancels an unfinished handler when a new
    // signal arrives.
    LaunchedEffect(model.openLink) {
        // Opens the loaded manga's page each time the view model asks for it
        model.openLink.collectLatest {
            // The response is read when each signal arrives, not when the effect started, so a
            // signal sent while still Loading or after an Error is dropped without opening
            // anything.
            val current = state.value
            if (current is Response.Success) {
                context.startActivity(Intent(Intent.ACTION_VIEW, current.data.url.toUri()))
            }
        }
    }

    // On Error, loadData is handed to the error view as the retry action, which sends the response
    // back through Loading to Success or Error.
    when (val response = state.value) {
        is Response.Success -> MangaView(response.data, mangaState.value, model::onEvent, onNavigate, back)
        is Response.Error -> ErrorScreen(model::loadData)
        is Response.Loading -> LoadingScreen()
    }
}

/**
 * Renders loaded data; state only decides which overlays and sheets are open and holds their list
 * states, and all changes to it go through onEvent.
 */
@Composable
private fun MangaView(manga: Manga, state: MangaState, onEvent: (ContentDetailEvent) -> Unit, onNavigate: (Screen) -> Unit, back: () -> Unit) {

    // This list state is passed only to the Comments overlay, so the comments list keeps its
    // scroll position while the overlay is closed and reopened.
    val listState = rememberLazyListState()
    // Collected once here so the top bar comment icon and the Comments overlay read the same paged
    // comment data.
    val items = manga.comments.collectAsLazyPagingItems()

    // The title comes from a string resource picked by the manga's kind, not from the manga's
    // name, which is the first list item instead.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(manga.kindTitle)) },
                navigationIcon = { NavigationIcon(back) },
                actions = {
                    IconComment(items) { onEvent(ContentDetailEvent.ShowComments) }
                    IconButton(onClick = { onEvent(ContentDetailEvent.ShowSheet) }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = null
                        )
                    }
                }
            )
        }
    ) { values ->
        LazyColumn(
            contentPadding = PaddingValues(
                start = 8.dp,
                end = 8.dp,
                bottom = 0.dp,
                top = values.calculateTopPadding()
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items appear in a fixed order: title, poster row, genres, detail boxes, description,
            // related, characters, authors; the optional ones are left out when their data is null
            // or empty.
            item {
                Text(
                    text = manga.title,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Poster(manga.poster)

                    // The info column has a fixed 300 dp height, and SpaceBetween spreads its rows
                    // evenly over that height however many rows are shown.
                    Column(
                        modifier = Modifier.height(300.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                    ) {
                        LabelInfoItem(stringResource(R.string.text_kind), stringResource(manga.kindString))
                        StatusInfo(manga.status, manga.airedOn, manga.releasedOn)
                        manga.publisher?.let {
                            LabelInfoItem(stringResource(R.string.text_publisher), it.title)
                        }
                        // Volume and chapter counts are shown only when the manga is not ongoing.
                        if (!manga.isOngoing) {
                            LabelInfoItem(stringResource(R.string.text_volumes), manga.volumes)
                            LabelInfoItem(stringResource(R.string.text_rate_chapters), manga.chapters)
                        }
                        ScoreInfo(manga.score)
                    }
                }
            }
            // A null genre list adds no item; an empty non-null list still adds an empty row.
            manga.genres?.let { genre ->
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(genre) {
                            // Chips only display the genre's toString text; tapping them does
                            // nothing.
                            SuggestionChip(onClick = {}, label = { Text(text = it.toString()) })
                        }
                    }
                }
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The publisher box opens the catalog filtered by this publisher's id and by
                    // the linked type derived from the manga's kind.
                    manga.publisher?.let { publisher ->
                        item {
                            DetailBox(R.drawable.vector_anime,
                                stringResource(R.string.text_publisher),
                                publisher.title
                            ) {
                                onNavigate(Screen.Catalog(publisher = publisher.id, linkedType = manga.kindEnum.linkedType))
                            }
                        }
                    }
                    // The similar box appears only when there are similar titles, while the
                    // statistics box is always shown.
                    if (manga.similar.isNotEmpty()) {
                        item {
                            DetailBox(R.drawable.vector_similar, stringResource(R.string.text_similar)) {
                                onEvent(ContentDetailEvent.Media.ShowSimilar)
                            }
                        }
                    }
                    item {
                        DetailBox(R.drawable.vector_statistics, stringResource(R.string.text_statistics)) {
                            onEvent(ContentDetailEvent.Media.ShowStats)
                        }
                    }
                }
            }
            if (manga.description.isNotEmpty()) {
                item {
                    Description(manga.description)
                }
            }
            if (manga.related.isNotEmpty()) {
                item {
                    Related(manga.related, { onEvent(ContentDetailEvent.Media.ShowRelated) }, onNavigate)
                }
            }
            if (manga.charactersMain.isNotEmpty()) {
                item {
                    Profiles(
                        manga.charactersMain,
                        stringResource(R.string.text_characters),
                        {
                            onEvent(ContentDetailEvent.Media.ShowCharacters)
                        }, {
                            onNavigate(Screen.Character(it))
                        }
                    )
                }
            }
            if (manga.personMain.isNotEmpty()) {
                item {
                    Profiles(
                        manga.personMain,
                        stringResource(R.string.text_authors),
                        {
                            onEvent(ContentDetailEvent.Media.ShowAuthors)
                        }, {
                            // Author ids are converted with toLong before navigation, while
                            // character ids are passed unchanged.
                            onNavigate(Screen.Person(it.toLong()))
                        }
                    )
                }
            }
        }
    }
    // The overlays are composed after the Scaffold, outside its content, each given its expanded
    // flag and the event that toggles it.
    Comments(items, state.showComments,listState, { onEvent(ContentDetailEvent.ShowComments) }, onNavigate)
    RelatedFull(manga.related, manga.chronology, manga.franchiseList, state.showRelated, { onEvent(ContentDetailEvent.Media.ShowRelated) }, onNavigate)
    // One ProfilesFull serves both characters and authors, and showCharacters wins every choice.
    // For example, with showCharacters false and showAuthors true it gets personAll, the authors
    // label, lazyAuthors, the ShowAuthors toggle and Person navigation. With both false it still
    // gets the author data but expanded is false.
    ProfilesFull(
        profiles = if (state.showCharacters) manga.charactersAll else manga.personAll,
        expanded = state.showCharacters || state.showAuthors,
        label = stringResource(if (state.showCharacters) R.string.text_characters else R.string.text_authors),
        lazyList = if (state.showCharacters) state.lazyCharacters else state.lazyAuthors,
        onExpand = {
            onEvent(
                if (state.showCharacters) ContentDetailEvent.Media.ShowCharacters
                else ContentDetailEvent.Media.ShowAuthors
            )
        }, onNavigate = {
            onNavigate(
                if (state.showCharacters) Screen.Character(it) else Screen.Person(it.toLong())
            )
        }
    )
    // Tapping a similar title opens another manga screen for that title's id.
    SimilarFull(
        manga.similar,
        lazyList = state.lazySimilar,
        expanded = state.showSimilar,
        onNavigate = {
            onNavigate(Screen.Manga(it))
        }, onExpand = {
            onEvent(ContentDetailEvent.Media.ShowSimilar)
        }
    )
    Statistics(manga.stats, state.showStats) {
        onEvent(ContentDetailEvent.Media.ShowStats)
    }

    // At most one sheet is shown, checked in order: showSheet before showRate before showLinks.
    // For example, with showSheet and showLinks both true, only BottomSheet appears.
    if (state.showSheet) {
        // The favourite toggle carries the manga's kind enum, and the full onEvent is also passed
        // so the sheet can send other events itself.
        BottomSheet(state.sheetBottom, manga.userRate, manga.favoured, { onEvent(ContentDetailEvent.Media.Manga.ToggleFavourite(manga.kindEnum)) }, onEvent)
    } else if (state.showRate) {
        // The rate form starts from the current user rate value; its lambda argument sends
        // ChangeRate and its trailing lambda sends ShowRate.
        CreateRate(manga.id, LinkedType.MANGA, manga.userRate.value, { onEvent(ContentDetailEvent.Media.ChangeRate) }) {
            onEvent(ContentDetailEvent.Media.ShowRate)
        }
    } else if (state.showLinks) {
        // The links sheet gets its own sheet state, and its callback sends ShowLinks.
        LinksSheet(manga.links, state.sheetLinks, { onEvent(ContentDetailEvent.Media.ShowLinks) })
    }
}
