package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.PagingData
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.events.ContentDetailEvent.Media
import org.cyvolor.shikiapp.models.states.MangaState
import org.cyvolor.shikiapp.models.ui.*
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.MangaKind
import org.cyvolor.shikiapp.utils.navigation.Screen
import org.cyvolor.shikiapp.network.Media as MediaJson

private val authorRoles = setOf("Story & Art", "Story", "Art", "Original Creator")

fun toManga(
    m: MediaJson, roles: List<Role>, similar: List<MediaJson>, related: List<Related>, franchise: Franchise,
    links: List<ExternalLink>, comments: Flow<PagingData<Comment>>,
): Manga {
    val nodes = franchise.nodes.map { Content(it.id, it.name, Network.image(it.imageUrl), it.year?.toString().orEmpty(), it.kind) to it.date }
    return Manga(
        m.id, m.title, Network.image(m.url), m.poster, MangaKind.of(m.kind), m.status, m.airedOn, m.releasedOn,
        m.publishers.firstOrNull(), m.volumes.toString(), m.chapters.toString(), m.score, m.genres?.map { it.title },
        m.description.orEmpty(), related, nodes.sortedBy { it.second }.map { it.first }, nodes.map { it.first },
        roles.filter { "Main" in it.roles }.mapNotNull { it.character }, roles.mapNotNull { it.character },
        roles.filter { it.roles.any(authorRoles::contains) }.mapNotNull { it.person }, roles.mapNotNull { it.person },
        similar.map { it.toContent() }, links, MediaStats(m.ratesScoresStats, m.ratesStatusesStats), comments,
        favoured = AsyncData.Success(m.favoured),
    )
}

class MangaViewModel(handle: SavedStateHandle) : ViewModel() {
    private val id = handle.toRoute<Screen.Manga>().id
    val response = MutableStateFlow<Response<Manga, Throwable>>(Response.Loading)
    val state = MutableStateFlow(MangaState())
    val openLink = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            response.value = Response.Loading
            response.value = load {
                val api = Network.api
                val manga = api.manga(id)
                val comments = pager { page, limit -> api.comments(manga.topicId, "Topic", page, limit) }
                toManga(manga, api.roles(id), api.similar(id), api.related(id), api.franchise(id), api.links(id), comments)
            }
            loadRate()
        }
    }

    private fun update(change: (Manga) -> Manga) = response.update { if (it is Response.Success) Response.Success(change(it.data)) else it }

    private fun loadRate() {
        if (Preferences.token == null) return
        viewModelScope.launch {
            val rate = load { Network.api.rates(Preferences.userId, id, "Manga").firstOrNull() }
            if (rate is Response.Success) update { it.copy(userRate = AsyncData.Success(rate.data)) }
        }
    }

    fun onEvent(event: ContentDetailEvent) {
        when (event) {
            ContentDetailEvent.ShowSheet -> state.update { it.copy(showSheet = !it.showSheet) }
            ContentDetailEvent.ShowComments -> state.update { it.copy(showComments = !it.showComments) }
            ContentDetailEvent.OpenLink -> openLink.tryEmit(Unit)
            Media.ShowRate -> state.update { it.copy(showRate = !it.showRate, showSheet = false) }
            Media.ShowLinks -> state.update { it.copy(showLinks = !it.showLinks, showSheet = false) }
            Media.ShowSimilar -> state.update { it.copy(showSimilar = !it.showSimilar) }
            Media.ShowStats -> state.update { it.copy(showStats = !it.showStats) }
            Media.ShowRelated -> state.update { it.copy(showRelated = !it.showRelated) }
            Media.ShowCharacters -> state.update { it.copy(showCharacters = !it.showCharacters) }
            Media.ShowAuthors -> state.update { it.copy(showAuthors = !it.showAuthors) }
            Media.ChangeRate -> loadRate()
            is Media.Manga.ToggleFavourite -> toggleFavourite("api/favorites/${event.kind.linkedType.api}/$id")
            else -> Unit
        }
    }

    private fun toggleFavourite(path: String) {
        val favoured = (response.value as? Response.Success)?.data?.favoured?.value ?: return
        update { it.copy(favoured = AsyncData.Loading) }
        viewModelScope.launch {
            val done = load { if (favoured) Network.api.delete(path) else Network.api.post(path) } is Response.Success
            update { it.copy(favoured = AsyncData.Success(favoured != done)) }
        }
    }
}
