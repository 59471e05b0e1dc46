package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.cachedIn
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.utils.navigation.Screen

class ClubViewModel(handle: SavedStateHandle) : ResponseViewModel<Pair<Club, List<Club>>>() {
    private val id = handle.toRoute<Screen.Club>().id
    private var topic = 0L
    val members = pager { p, l -> Network.api.members(id, p, l) }.cachedIn(viewModelScope)
    val images = pager { p, l -> Network.api.images(id, p, l) }.cachedIn(viewModelScope)
    // Collected only once the club, and so its topic, is loaded.
    val comments = pager { p, l -> Network.api.comments(topic, "Topic", p, l) }.cachedIn(viewModelScope)

    init { loadData() }

    override suspend fun fetch() = Network.api.club(id).also { topic = it.topicId } to Network.api.clubs(id)

    fun toggleMember(join: Boolean, done: () -> Unit) = viewModelScope.launch {
        load { Network.api.post("api/clubs/$id/" + if (join) "join" else "leave") }
        response.value = load { fetch() }
        done()
    }
}
