/*
 * Holds the view models behind each screen. Most extend ResponseViewModel: fetch gathers data
 * through Network.api, loadData wraps it with load, and the screen collects response. UI actions
 * come in through onEvent or plain methods. These update a separate state flow, or send a request
 * and then patch or refetch response. Route arguments come from the SavedStateHandle through
 * toRoute.
 */
package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.events.ContentDetailEvent.Media
import org.cyvolor.shikiapp.events.ContentDetailEvent.User.*
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.*
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.Media as MediaJson
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.navigation.Screen

/** Subclasses call [loadData] from an init after their own fields. */
abstract class ResponseViewModel<T> : ViewModel() {
    /**
     * Starts as Loading and always holds the latest load result, so an Error replaces earlier
     * data.
     */
    val response = MutableStateFlow<Response<T, Throwable>>(Response.Loading)
    /**
     * Null while loading or after an error. Actions read it to bail out when nothing is loaded
     * yet.
     */
    protected val data get() = (response.value as? Response.Success)?.data

    protected abstract suspend fun fetch(): T

    /**
     * Resetting to Loading first makes a reload show the loading view, not stale data. Calling
     * this again starts another fetch, and the later one to finish wins.
     */
    fun loadData() {
        response.value = Response.Loading
        viewModelScope.launch { response.value = load { fetch() } }
    }
}

class UserViewModel(handle: SavedStateHandle) : ResponseViewModel<User>() {
    private val id = handle.toRoute<Screen.User>().id
    val state = MutableStateFlow(UserState())

    init { loadData() }

    /**
     * Five requests run one after another, and any failure turns the whole load into Error.
     */
    override suspend fun fetch(): User {
        val api = Network.api
        val user = api.user(id)
        val favourites = api.favourites(id)
        // The info line joins the name, when present, with commonInfo, dropping blank parts. For
        // example, name "A" and commonInfo ["", "B"] give "A / B". Every FavouriteItem gets an
        // entry, empty when the answer lacks its key.
        return User(
            id, user.nickname, user.avatar, (listOfNotNull(user.name) + user.commonInfo).filter { it.isNotBlank() }.joinToString(" / "),
            user.about.orEmpty(), user.inFriends, user.stats, api.userClubs(id),
            FavouriteItem.entries.associateWith { favourites[it.key].orEmpty() },
            pager { p, l -> api.friends(id, p, l) }.cachedIn(viewModelScope),
            pager { p, l -> api.history(id, p, l) }.cachedIn(viewModelScope),
            pager { p, l -> api.comments(id, "User", p, l) }.cachedIn(viewModelScope),
        )
    }

    /**
     * Every show flag toggles, so sending the same event twice restores the first value. Events
     * meant for other screens fall to else and do nothing.
     */
    fun onEvent(event: ContentDetailEvent) = when (event) {
        is PickMenu -> state.update { it.copy(menu = event.menu) }
        ShowDialogs -> state.update { it.copy(showDialogs = !it.showDialogs) }
        ShowSettings -> state.update { it.copy(showSettings = !it.showSettings) }
        ContentDetailEvent.ShowComments -> state.update { it.copy(showComments = !it.showComments) }
        ShowDialogToggleFriend -> state.update { it.copy(showDialogToggleFriend = !it.showDialogToggleFriend) }
        ToggleFriend -> toggleFriend()
        else -> {}
    }

    /**
     * Does nothing until the user is loaded. The toggle deletes the friendship when inFriends is
     * true, else adds it. Only on success is the flag flipped locally and the dialog closed; a
     * failure leaves both as they were.
     */
    private fun toggleFriend() {
        val user = data ?: return
        viewModelScope.launch {
            val url = "api/friends/$id"
            if (load { Network.api.toggle(url, user.inFriends) } is Response.Success) {
                response.value = Response.Success(user.copy(inFriends = !user.inFriends))
                state.update { it.copy(showDialogToggleFriend = false) }
            }
        }
    }
}

/**
 * A role counts as an author when it holds any of these names.
 */
private val authorRoles = setOf("Story & Art", "Story", "Art", "Original Creator")

/**
 * Turns the manga's raw responses into the display model. Franchise nodes give two lists:
 * chronology sorted by date, and franchiseList in the server's order. Main characters are roles
 * listing "Main", while the all-lists take every role's character or person. Authors are people
 * with a role in authorRoles. favoured comes from the manga itself, while userRate stays Loading
 * for the caller to fill.
 */
fun toManga(
    m: MediaJson, roles: List<Role>, similar: List<MediaJson>, related: List<Related>, franchise: Franchise,
    links: List<ExternalLink>, comments: Flow<PagingData<Comment>>,
): Manga {
    // A missing year becomes an empty score text on the franchise card.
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

class MangaViewModel(handle: SavedStateHandle) : ResponseViewModel<Manga>() {
    private val id = handle.toRoute<Screen.Manga>().id
    val state = MutableStateFlow(MangaState())
    /**
     * The one-slot buffer lets tryEmit succeed while a collector is busy. Nothing is replayed, so
     * an event sent with no collector is dropped.
     */
    val openLink = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init { loadData() }

    override suspend fun fetch(): Manga {
        val api = Network.api
        val manga = api.manga(id)
        val comments = pager { page, limit -> api.comments(manga.topicId, "Topic", page, limit) }
        // The rate is fetched last and only after everything else has loaded, so its failure never
        // fails the page.
        return toManga(manga, api.roles(id), api.similar(id), api.related(id), api.franchise(id), api.links(id), comments).copy(userRate = rate())
    }

    /** Stays loading without a token or when the site fails. */
    private suspend fun rate(): AsyncData<UserRate?> = if (Preferences.token == null) AsyncData.Loading
        else (load { Network.api.rates(Preferences.userId, id, "Manga").firstOrNull() } as? Response.Success)?.let { AsyncData.Success(it.data) } ?: AsyncData.Loading

    /**
     * Only changes a loaded manga. While loading or after an error, the response is left alone.
     */
    private fun update(change: (Manga) -> Manga) = response.update { if (it is Response.Success) Response.Success(change(it.data)) else it }

    fun onEvent(event: ContentDetailEvent) {
        when (event) {
            ContentDetailEvent.ShowSheet -> state.update { it.copy(showSheet = !it.showSheet) }
            ContentDetailEvent.ShowComments -> state.update { it.copy(showComments = !it.showComments) }
            ContentDetailEvent.OpenLink -> openLink.tryEmit(Unit)
            // Opening the rate or links view also closes the bottom sheet they were started from.
            Media.ShowRate -> state.update { it.copy(showRate = !it.showRate, showSheet = false) }
            Media.ShowLinks -> state.update { it.copy(showLinks = !it.showLinks, showSheet = false) }
            Media.ShowSimilar -> state.update { it.copy(showSimilar = !it.showSimilar) }
            Media.ShowStats -> state.update { it.copy(showStats = !it.showStats) }
            Media.ShowRelated -> state.update { it.copy(showRelated = !it.showRelated) }
            Media.ShowCharacters -> state.update { it.copy(showCharacters = !it.showCharacters) }
            Media.ShowAuthors -> state.update { it.copy(showAuthors = !it.showAuthors) }
            // Refetches only the user's rate and places it into the loaded manga, keeping
            // everything else.
            Media.ChangeRate -> viewModelScope.launch { rate().let { rate -> update { it.copy(userRate = rate) } } }
            is Media.Manga.ToggleFavourite -> toggleFavourite("api/favorites/${event.kind.linkedType.api}/$id")
            else -> Unit
        }
    }

    /**
     * Does nothing while the flag is still Loading. The flag shows Loading during the request. The
     * new value is favoured != done: true and success give false, true and failure keep true.
     */
    private fun toggleFavourite(path: String) {
        val favoured = data?.favoured?.value ?: return
        update { it.copy(favoured = AsyncData.Loading) }
        viewModelScope.launch {
            val done = load { Network.api.toggle(path, favoured) } is Response.Success
            update { it.copy(favoured = AsyncData.Success(favoured != done)) }
        }
    }
}

/**
 * By default the dialog shows the message's author. The list passes the other user instead.
 */
private fun Message.toDialog(user: UserBrief = from) = Dialog(user.id, user.nickname, user.avatar, body)

/**
 * response holds the dialog list and messages holds the open dialog. Nothing loads on creation, so
 * showDialogs must be called first.
 */
class UserMessagesViewModel : ResponseViewModel<List<Dialog>>() {
    val state = MutableStateFlow(UserMessagesState())
    val messages = MutableStateFlow<Response<List<Dialog>, Throwable>>(Response.Loading)

    // Each entry shows the other user with the text of the last message.
    override suspend fun fetch() = Network.api.dialogs().map { it.message.toDialog(it.targetUser) }

    fun showDialogs() {
        state.update { it.copy(dialogId = null, targetId = null) }
        loadData()
    }

    // text is the other user's nickname and becomes the request path, while id is kept as the send
    // target. messages goes back to Loading, so the old dialog never shows under the new name.
    fun getDialog(id: Long?, text: String) {
        state.update { it.copy(dialogId = text, targetId = id) }
        messages.value = Response.Loading
        // Newest first: the dialog is drawn bottom up.
        viewModelScope.launch { messages.value = load { Network.api.messages(text).sortedByDescending { it.id }.map { it.toDialog() } } }
    }

    // Reloads whichever view is open: the list when no dialog is set, else the same dialog again.
    fun reload() = state.value.let { if (it.dialogId == null) showDialogs() else getDialog(it.targetId, it.dialogId) }

    fun setText(text: String) = state.update { it.copy(text = text) }

    fun sendMessage() {
        // The state is read before launching, so the text sent is the one present at the tap. On
        // success the field is cleared and the view reloaded; on failure the text stays for
        // another try.
        val state = this.state.value
        viewModelScope.launch {
            if (load { Network.api.send(MessageBody(MessageFields(state.text, Preferences.userId, state.targetId!!))) } is Response.Success) {
                setText("")
                reload()
            }
        }
    }

    fun showDelete(nickname: String) = state.update { it.copy(toDeleteId = nickname) }

    fun hideDelete() = state.update { it.copy(toDeleteId = null) }

    // The delete result is ignored: the confirmation always closes and the list is always
    // reloaded, so a failed delete shows the dialog still listed.
    fun deleteDialog() {
        val nickname = state.value.toDeleteId
        viewModelScope.launch {
            load { Network.api.delete("api/dialogs/$nickname") }
            hideDelete()
            showDialogs()
        }
    }
}

/**
 * type can be changed after creation, so fetch always reads its current value. loading is true
 * only while a change to a rate is in flight.
 */
class UserRateViewModel(handle: SavedStateHandle) : ResponseViewModel<List<UserRate>>() {
    private val route = handle.toRoute<Screen.UserRates>()
    val id = route.id
    val type = MutableStateFlow(route.type)
    val sorting = MutableStateFlow(SortingState())
    val loading = MutableStateFlow(false)

    init { loadData() }

    /**
     * The type's lowercase name fills the path, giving for example "manga_rates".
     */
    override suspend fun fetch() = Network.api.userRates(id, type.value.name.lowercase())

    fun setType(type: LinkedType) {
        this.type.value = type
        loadData()
    }

    fun sort(order: OrderRates) = sorting.update { it.next(order) }

    /**
     * The rate's increment answer replaces the listed rate with the same id.
     */
    fun increment(rate: UserRate) = change { replace(it, Network.api.increment(rate.id)) }

    fun save(state: UserRateState) {
        state.visible = false
        // toBody is told whether the list is anime so the body carries the matching progress
        // field.
        change { replace(it, Network.api.updateRate(state.id, state.toBody(type.value == LinkedType.ANIME))) }
    }

    /**
     * it - rate removes the first rate equal to the one given, after the server delete returns.
     */
    fun delete(rate: UserRate) = change {
        Network.api.deleteRate(rate.id)
        it - rate
    }

    // The answer lacks the anime or manga itself, so the listed one's stays.
    private fun replace(list: List<UserRate>, rate: UserRate) = list.map { if (it.id == rate.id) rate.copy(anime = it.anime, manga = it.manga) else it }

    /**
     * Does nothing until the list is loaded. The block works on the list as it was at the call.
     * Its result, or its Error, replaces the whole response, so a failed change drops the shown
     * list.
     */
    private fun change(block: suspend (List<UserRate>) -> List<UserRate>) {
        val list = data ?: return
        viewModelScope.launch {
            loading.value = true
            response.value = load { block(list) }
            loading.value = false
        }
    }
}

class ClubViewModel(handle: SavedStateHandle) : ResponseViewModel<Pair<Club, List<Club>>>() {
    private val id = handle.toRoute<Screen.Club>().id
    /**
     * Set by fetch before the comments pager is collected. Until then, comment requests would ask
     * for topic 0.
     */
    private var topic = 0L
    val members = pager { p, l -> Network.api.members(id, p, l) }.cachedIn(viewModelScope)
    val images = pager { p, l -> Network.api.images(id, p, l) }.cachedIn(viewModelScope)
    // Collected only once the club, and so its topic, is loaded.
    val comments = pager { p, l -> Network.api.comments(topic, "Topic", p, l) }.cachedIn(viewModelScope)

    init { loadData() }

    /**
     * The club is fetched first so topic is set, then its clubs list is fetched.
     */
    override suspend fun fetch() = Network.api.club(id).also { topic = it.topicId } to Network.api.clubs(id)

    /**
     * The join or leave result is ignored. The club is refetched without going back to Loading, so
     * the old content stays until the new one arrives, and only then is done called.
     */
    fun toggleMember(join: Boolean, done: () -> Unit) = viewModelScope.launch {
        load { Network.api.post("api/clubs/$id/" + if (join) "join" else "leave") }
        response.value = load { fetch() }
        done()
    }
}

/** The favourite flag of a kind: "" for a character, else the person's kind. */
fun Profile.flag(kind: String) = when (kind) { "" -> favoured; "mangaka" -> mangakaFavoured; else -> personFavoured }

/**
 * request is a constructor property, so it is already set when the init block here calls loadData.
 */
abstract class ProfileViewModel(private val request: suspend () -> Profile) : ResponseViewModel<Profile>() {
    init { loadData() }

    override suspend fun fetch() = request()

    /**
     * The current flag chooses delete or post. An empty kind targets the character, any other kind
     * the person under that kind. Success refetches the whole profile to show the new flag, while
     * a failure changes nothing.
     */
    fun toggleFavourite(kind: String) {
        val profile = data ?: return
        val url = "api/favorites/" + if (kind.isEmpty()) "Character/${profile.id}" else "Person/${profile.id}/$kind"
        viewModelScope.launch {
            if (load { Network.api.toggle(url, profile.flag(kind)) } is Response.Success) response.value = load { fetch() }
        }
    }
}

/**
 * The lambda captures the handle and reads the route id on every fetch, including after toggling a
 * favourite.
 */
class CharacterViewModel(handle: SavedStateHandle) : ProfileViewModel({ Network.api.character(handle.toRoute<Screen.Character>().id) })

class PersonViewModel(handle: SavedStateHandle) : ProfileViewModel({ Network.api.person(handle.toRoute<Screen.Person>().id) })

class HomeViewModel : ResponseViewModel<Pair<List<Content>, List<Content>>>() {
    init { loadData() }

    // Two requests run one after another, giving the first ten by popularity, then ten in random
    // order.
    override suspend fun fetch() = fetch("popularity") to fetch("random")

    private suspend fun fetch(order: String) = Network.api.mangas("mangas", order, null, 1, 10).map { it.toContent() }
}

class CatalogViewModel(handle: SavedStateHandle) : ViewModel() {
    val route = handle.toRoute<Screen.Catalog>()
    /**
     * No order is sent. The publisher from the route, when present, narrows the list.
     */
    val list = pager { page, limit -> Network.api.mangas(route.linkedType.path, null, route.publisher, page, limit) }.cachedIn(viewModelScope)
}

data class LoginState(val code: String = "", val error: Int? = null)

class LoginViewModel : ViewModel() {
    val state = MutableStateFlow(LoginState())

    fun setCode(code: String) {
        // Building a new state drops any earlier error as soon as the code changes.
        state.value = LoginState(code)
    }

    fun signIn(onLogin: () -> Unit) {
        val code = state.value.code.trim()
        // An empty code after trimming sets the error and sends nothing.
        if (code.isEmpty()) return state.update { it.copy(error = R.string.text_empty_code) }
        viewModelScope.launch {
            val result = load {
                // The token is stored before whoami so the interceptor signs that request with it.
                Preferences.token = Network.api.token(code).accessToken
                Preferences.userId = Network.api.whoami().id
            }
            if (result is Response.Success) return@launch onLogin()
            // On any failure the token is cleared again, so a half-finished sign-in does not leave
            // the app authorised.
            Preferences.token = null
            state.update { it.copy(error = R.string.text_error) }
        }
    }
}
