package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.utils.navigation.Screen

data class ClubState(val showComments: Boolean = false, val showSheet: Boolean = false, val showMembers: Boolean = false, val showClubs: Boolean = false)

/** The club and its related clubs. */
class ClubViewModel(handle: SavedStateHandle) : ResponseViewModel<Pair<Club, List<Club>>>() {
    private val id = handle.toRoute<Screen.Club>().id
    private var topic = 0L
    private val _state = MutableStateFlow(ClubState())
    val state = _state.asStateFlow()
    val members = pager { p, l -> Network.api.members(id, p, l) }.cachedIn(viewModelScope)
    val images = pager { p, l -> Network.api.images(id, p, l) }.cachedIn(viewModelScope)
    /** Collected only once the club, and so its topic, is loaded. */
    val comments = pager { p, l -> Network.api.comments(topic, "Topic", p, l) }.cachedIn(viewModelScope)

    init { loadData() }

    override suspend fun fetch() = Network.api.club(id).also { topic = it.topicId } to Network.api.clubs(id)

    fun update(change: ClubState.() -> ClubState) = _state.update(change)

    /** Joins or leaves, then reloads the club (its userRole follows) and calls [done]. */
    fun toggleMember(join: Boolean, done: () -> Unit) {
        viewModelScope.launch {
            load { Network.api.post("api/clubs/$id/" + if (join) "join" else "leave") }
            refresh()
            done()
        }
    }
}
