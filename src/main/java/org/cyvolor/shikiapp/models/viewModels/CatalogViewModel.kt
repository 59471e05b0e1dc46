package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import androidx.paging.cachedIn
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.utils.navigation.Screen

class CatalogViewModel(handle: SavedStateHandle) : ViewModel() {
    val route = handle.toRoute<Screen.Catalog>()
    val list = pager { page, limit -> Network.api.mangas(route.linkedType.path, null, route.publisher, page, limit) }.cachedIn(viewModelScope)
}
