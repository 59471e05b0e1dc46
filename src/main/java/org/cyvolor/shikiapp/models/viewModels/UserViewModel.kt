package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.events.ContentDetailEvent.User.*
import org.cyvolor.shikiapp.models.states.UserState
import org.cyvolor.shikiapp.models.ui.User
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.enums.FavouriteItem
import org.cyvolor.shikiapp.utils.navigation.Screen

/** Subclasses call [loadData] from an init after their own fields. */
abstract class ResponseViewModel<T> : ViewModel() {
    val response = MutableStateFlow<Response<T, Throwable>>(Response.Loading)
    protected val data get() = (response.value as? Response.Success)?.data

    protected abstract suspend fun fetch(): T

    fun loadData() {
        response.value = Response.Loading
        viewModelScope.launch { response.value = load { fetch() } }
    }
}

class UserViewModel(handle: SavedStateHandle) : ResponseViewModel<User>() {
    private val id = handle.toRoute<Screen.User>().id
    val state = MutableStateFlow(UserState())

    init { loadData() }

    override suspend fun fetch(): User {
        val api = Network.api
        val user = api.user(id)
        val favourites = api.favourites(id)
        return User(
            id, user.nickname, user.avatar, (listOfNotNull(user.name) + user.commonInfo).filter { it.isNotBlank() }.joinToString(" / "),
            user.about.orEmpty(), user.inFriends, user.stats, api.userClubs(id),
            FavouriteItem.entries.associateWith { favourites[it.key].orEmpty() },
            pager { p, l -> api.friends(id, p, l) }.cachedIn(viewModelScope),
            pager { p, l -> api.history(id, p, l) }.cachedIn(viewModelScope),
            pager { p, l -> api.comments(id, "User", p, l) }.cachedIn(viewModelScope),
        )
    }

    fun onEvent(event: ContentDetailEvent) = when (event) {
        is PickMenu -> state.update { it.copy(menu = event.menu) }
        ShowDialogs -> state.update { it.copy(showDialogs = !it.showDialogs) }
        ShowSettings -> state.update { it.copy(showSettings = !it.showSettings) }
        ContentDetailEvent.ShowComments -> state.update { it.copy(showComments = !it.showComments) }
        ShowDialogToggleFriend -> state.update { it.copy(showDialogToggleFriend = !it.showDialogToggleFriend) }
        ToggleFriend -> toggleFriend()
        else -> {}
    }

    private fun toggleFriend() {
        val user = data ?: return
        viewModelScope.launch {
            val url = "api/friends/$id"
            if (load { if (user.inFriends) Network.api.delete(url) else Network.api.post(url) } is Response.Success) {
                response.value = Response.Success(user.copy(inFriends = !user.inFriends))
                state.update { it.copy(showDialogToggleFriend = false) }
            }
        }
    }
}
