package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.navigation.Screen

data class ProfileState(val showSheet: Boolean = false, val showRoles: Boolean = false)

/** The favourite flag of a kind: "" for a character, else the person's kind. */
fun Profile.flag(kind: String) = when (kind) { "" -> favoured; "mangaka" -> mangakaFavoured; else -> personFavoured }

private fun Profile.flip(kind: String) = when (kind) {
    "" -> copy(favoured = !favoured)
    "mangaka" -> copy(mangakaFavoured = !mangakaFavoured)
    else -> copy(personFavoured = !personFavoured)
}

abstract class ProfileViewModel(private val fetch: suspend () -> Profile) : ViewModel() {
    private val _response = MutableStateFlow<Response<Profile, Throwable>>(Response.Loading)
    val response = _response.asStateFlow()
    private val _state = MutableStateFlow(ProfileState())
    val state = _state.asStateFlow()

    init { loadData() }

    fun loadData() {
        viewModelScope.launch {
            _response.value = Response.Loading
            _response.value = load { fetch() }
        }
    }

    fun toggleRoles() = _state.update { it.copy(showRoles = !it.showRoles) }

    fun onEvent(event: ContentDetailEvent) = when (event) {
        ContentDetailEvent.ShowSheet -> _state.update { it.copy(showSheet = !it.showSheet) }
        ContentDetailEvent.Character.ToggleFavourite -> toggleFavourite("")
        is ContentDetailEvent.Person.ToggleFavourite -> toggleFavourite(event.kind)
        else -> Unit
    }

    private fun toggleFavourite(kind: String) {
        val profile = (_response.value as? Response.Success)?.data ?: return
        val url = "api/favorites/" + if (kind.isEmpty()) "Character/${profile.id}" else "Person/${profile.id}/$kind"
        viewModelScope.launch {
            if (load { if (profile.flag(kind)) Network.api.delete(url) else Network.api.post(url) } is Response.Success)
                _response.value = Response.Success(profile.flip(kind))
        }
    }
}

class CharacterViewModel(handle: SavedStateHandle) : ProfileViewModel({ Network.api.character(handle.toRoute<Screen.Character>().id) })

class PersonViewModel(handle: SavedStateHandle) : ProfileViewModel({ Network.api.person(handle.toRoute<Screen.Person>().id) })
