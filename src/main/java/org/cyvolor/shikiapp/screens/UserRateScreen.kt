package org.cyvolor.shikiapp.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.models.viewModels.UserRateViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.`ComposableSingletons$UserRatesScreenKt` as S
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.*
import org.cyvolor.shikiapp.utils.enums.LinkedType.*
import org.cyvolor.shikiapp.utils.navigation.Screen

class UserRatesSortCallback(private val model: UserRateViewModel, private val order: OrderRates) : () -> Unit {
    override fun invoke() = model.sort(order)
}

@Composable
fun UserRatesScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: UserRateViewModel = viewModel()
    val response by model.response.collectAsStateWithLifecycle()
    val type = model.type.collectAsStateWithLifecycle()
    val sorting = model.sorting.collectAsStateWithLifecycle()
    val rateState = rememberRateState()
    val orders = OrderRates.entries
    val chip = UserRatesItemContent(orders, model, sorting, type)
    Column {
        TopAppBar({ Text(stringResource(R.string.text_rates)) }, navigationIcon = { if (model.id != Preferences.userId) NavigationIcon(back) }, actions = {
            TextButton({ onNavigate(Screen.User(model.id)) }, content = S.`lambda$2090454032`)
        })
        PrimaryTabRow(type.value.ordinal) {
            listOf(ANIME, MANGA).forEach {
                Tab(type.value == it, { model.setType(it) }, text = { Text(stringResource(it.title)) }, icon = if (it == ANIME) S.`lambda$1297014745` else S.`lambda$_1244161456`)
            }
        }
        LazyRow {
            items(orders.size, UserRatesKey({ it as OrderRates }, orders), UserRatesContentType(UserRatesNullKey, orders)) { chip(this, it) }
        }
        when (val r = response) {
            is Response.Error -> ErrorScreen(model::loadData)
            Response.Loading -> LoadingScreen()
            is Response.Success -> {
                val rates = r.data.sortedBy(sorting.value)
                val card = UserRateListItemContent(
                    rates, type.value, Preferences.token != null && model.id == Preferences.userId, rateState, rateState::fill,
                    model::increment, { rate -> rate.manga?.let { onNavigate(Screen.Manga(it.id)) } }, rates,
                )
                LazyColumn {
                    if (rates.isEmpty()) item(content = S.`lambda$1226810900`)
                    items(rates.size, UserRateListKey({ (it as UserRate).id }, rates), UserRateListContentType(UserRateListNullKey, rates)) { card(this, it) }
                }
            }
        }
    }
    AnimatedVisibility(model.loading.collectAsStateWithLifecycle().value, content = S.`lambda$_270601931`)
    if (rateState.visible) ModalBottomSheet({ rateState.visible = false }) {
        RateForm(rateState, progressTitle(type.value))
        Row {
            TextButton({ model.save(rateState) }, content = S.`lambda$1367642774`)
            TextButton({ rateState.visible = false }, content = S.`lambda$_40083176`)
        }
    }
}

private fun progressTitle(kind: LinkedType) = if (kind == ANIME) R.string.text_rates_episodes else R.string.text_rate_chapters

@Composable
fun SortChip(order: OrderRates, current: SortingState, localizedKind: LinkedType, onClick: () -> Unit) {
    FilterChip(current.order == order, onClick, { Text(stringResource(if (order == OrderRates.PROGRESS) progressTitle(localizedKind) else order.title)) })
}

@Composable
fun UserRateCard(
    item: UserRate, localizedKind: LinkedType, canEdit: Boolean, rateState: UserRateState, onGetRate: (UserRate) -> Unit,
    onIncrement: (UserRate) -> Unit, onNavigate: (UserRate) -> Unit, model: UserRateViewModel = viewModel(),
) {
    val target = item.target
    Row(Modifier.clickable(item.manga != null) { onNavigate(item) }) {
        Poster(target?.poster.orEmpty(), Modifier.size(80.dp, 120.dp))
        Column {
            Text(target?.title.orEmpty())
            Text(stringResource(rateStatuses.getValue(item.status)))
            Text("★ ${item.score}   ${item.progress} / ${if (localizedKind == ANIME) target?.episodes else target?.chapters}")
            if (canEdit) Row {
                IconButton({ onIncrement(item) }, content = S.`lambda$_841339082`)
                IconButton({ onGetRate(item); rateState.visible = true }) { Icon(Icons.Outlined.Edit, null) }
                IconButton({ model.delete(item) }, content = S.`lambda$_1101624354`)
            }
        }
    }
}
