/*
 * Draws one sorting chip in a lazy row and passes the order at index i, the current sorting and
 * the linked type to SortChip with a click callback. Reading both State values here makes the chip
 * recompose when they change.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import org.cyvolor.shikiapp.models.states.SortingState
import org.cyvolor.shikiapp.models.viewModels.UserRateViewModel
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.enums.OrderRates

/** Контент чипа сортировки. */
internal class UserRatesItemContent(
	private val items: List<OrderRates>,
	private val model: UserRateViewModel,
	private val orderState: State<SortingState>,
	private val typeState: State<LinkedType>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, i: Int) {
		val order = items[i]
		val currentOrder = orderState.value
		val localizedKind = typeState.value
		// Keyed on model and the order's ordinal, so recompositions reuse one callback until
		// either changes.
		val onSortClick = remember(model, order.ordinal) {
			UserRatesSortCallback(model, order)
		}
		SortChip(order, currentOrder, localizedKind, onSortClick)
	}
}
