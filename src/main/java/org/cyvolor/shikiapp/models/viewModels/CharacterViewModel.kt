package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.navigation.Screen

/** The favourite flag of a kind: "" for a character, else the person's kind. */
fun Profile.flag(kind: String) = when (kind) { "" -> favoured; "mangaka" -> mangakaFavoured; else -> personFavoured }

abstract class ProfileViewModel(private val request: suspend () -> Profile) : ResponseViewModel<Profile>() {
    init { loadData() }

    override suspend fun fetch() = request()

    fun toggleFavourite(kind: String) {
        val profile = data ?: return
        val url = "api/favorites/" + if (kind.isEmpty()) "Character/${profile.id}" else "Person/${profile.id}/$kind"
        viewModelScope.launch {
            // The reloaded profile carries the new favourite flags.
            if (load { if (profile.flag(kind)) Network.api.delete(url) else Network.api.post(url) } is Response.Success) response.value = load { fetch() }
        }
    }
}

class CharacterViewModel(handle: SavedStateHandle) : ProfileViewModel({ Network.api.character(handle.toRoute<Screen.Character>().id) })

class PersonViewModel(handle: SavedStateHandle) : ProfileViewModel({ Network.api.person(handle.toRoute<Screen.Person>().id) })
