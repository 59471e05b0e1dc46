package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.navigation.Screen

class UserRateViewModel(handle: SavedStateHandle) : ResponseViewModel<List<UserRate>>() {
    private val route = handle.toRoute<Screen.UserRates>()
    val id = route.id
    private val _type = MutableStateFlow(route.type)
    private val _sorting = MutableStateFlow(SortingState())
    private val _loading = MutableStateFlow(false)
    val type = _type.asStateFlow()
    val sorting = _sorting.asStateFlow()
    val loading = _loading.asStateFlow()

    init { loadData() }

    override suspend fun fetch() = Network.api.userRates(id, _type.value.name.lowercase()).sortedBy(_sorting.value)

    fun setType(type: LinkedType) {
        _type.value = type
        loadData()
    }

    fun sort(order: OrderRates) {
        _sorting.update { it.next(order) }
        data?.let { _response.value = Response.Success(it.sortedBy(_sorting.value)) }
    }

    fun increment(rate: UserRate) = change { replace(it, Network.api.increment(rate.id)) }

    fun save(state: UserRateState) {
        state.visible = false
        change { replace(it, Network.api.updateRate(state.id, state.toBody(_type.value == LinkedType.ANIME))) }
    }

    fun delete(rate: UserRate) = change {
        Network.api.deleteRate(rate.id)
        it - rate
    }

    /** The v2 answer lacks the anime or manga itself: the listed one's stays. */
    private fun replace(list: List<UserRate>, rate: UserRate) = list.map { if (it.id == rate.id) rate.copy(anime = it.anime, manga = it.manga) else it }

    private fun change(block: suspend (List<UserRate>) -> List<UserRate>) {
        val list = data ?: return
        viewModelScope.launch {
            _loading.value = true
            _response.value = load { block(list).sortedBy(_sorting.value) }
            _loading.value = false
        }
    }
}
