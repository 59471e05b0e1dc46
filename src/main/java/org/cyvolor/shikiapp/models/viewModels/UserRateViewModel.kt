package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.navigation.Screen

class UserRateViewModel(handle: SavedStateHandle) : ResponseViewModel<List<UserRate>>() {
    private val route = handle.toRoute<Screen.UserRates>()
    val id = route.id
    val type = MutableStateFlow(route.type)
    val sorting = MutableStateFlow(SortingState())
    val loading = MutableStateFlow(false)

    init { loadData() }

    override suspend fun fetch() = Network.api.userRates(id, type.value.name.lowercase())

    fun setType(type: LinkedType) {
        this.type.value = type
        loadData()
    }

    fun sort(order: OrderRates) = sorting.update { it.next(order) }

    fun increment(rate: UserRate) = change { replace(it, Network.api.increment(rate.id)) }

    fun save(state: UserRateState) {
        state.visible = false
        change { replace(it, Network.api.updateRate(state.id, state.toBody(type.value == LinkedType.ANIME))) }
    }

    fun delete(rate: UserRate) = change {
        Network.api.deleteRate(rate.id)
        it - rate
    }

    // The answer lacks the anime or manga itself, so the listed one's stays.
    private fun replace(list: List<UserRate>, rate: UserRate) = list.map { if (it.id == rate.id) rate.copy(anime = it.anime, manga = it.manga) else it }

    private fun change(block: suspend (List<UserRate>) -> List<UserRate>) {
        val list = data ?: return
        viewModelScope.launch {
            loading.value = true
            response.value = load { block(list) }
            loading.value = false
        }
    }
}
