package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.navigation.Screen

data class ClubState(val showComments: Boolean = false, val showSheet: Boolean = false, val showMembers: Boolean = false, val showClubs: Boolean = false)

class ClubViewModel(handle: SavedStateHandle) : ViewModel() {
    private val id = handle.toRoute<Screen.Club>().id
    private var topic = 0L
    /** The club and its related clubs. */
    private val _response = MutableStateFlow<Response<Pair<Club, List<Club>>, Throwable>>(Response.Loading)
    private val _state = MutableStateFlow(ClubState())
    val response = _response.asStateFlow()
    val state = _state.asStateFlow()
    val members = pager { p, l -> Network.api.members(id, p, l) }.cachedIn(viewModelScope)
    val images = pager { p, l -> Network.api.images(id, p, l) }.cachedIn(viewModelScope)
    /** Collected only once the club, and so its topic, is loaded. */
    val comments = pager { p, l -> Network.api.comments(topic, "Topic", p, l) }.cachedIn(viewModelScope)

    init { loadData() }

    fun loadData() {
        viewModelScope.launch {
            _response.value = Response.Loading
            fetch()
        }
    }

    private suspend fun fetch() {
        _response.value = load { Network.api.club(id).also { topic = it.topicId } to Network.api.clubs(id) }
    }

    fun update(change: ClubState.() -> ClubState) = _state.update(change)

    /** Joins or leaves, then reloads the club (its userRole follows) and calls [done]. */
    fun toggleMember(join: Boolean, done: () -> Unit) {
        viewModelScope.launch {
            load { Network.api.post("api/clubs/$id/" + if (join) "join" else "leave") }
            fetch()
            done()
        }
    }
}
