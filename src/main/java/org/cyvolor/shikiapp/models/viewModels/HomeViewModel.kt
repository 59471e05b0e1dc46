package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response

/** Trending (first) and random (second) mangas. */
class HomeViewModel : ViewModel() {
    private val _response = MutableStateFlow<Response<Pair<List<Content>, List<Content>>, Throwable>>(Response.Loading)
    val response = _response.asStateFlow()

    init { loadData() }

    fun loadData() {
        viewModelScope.launch {
            _response.value = Response.Loading
            _response.value = load { fetch("popularity") to fetch("random") }
        }
    }

    private suspend fun fetch(order: String) = Network.api.mangas("mangas", order, null, 1, 10).map { it.toContent() }
}
