package org.cyvolor.shikiapp.models.states

import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.utils.enums.OrderRates

data class SortingState(val order: OrderRates = OrderRates.UPDATED, val ascending: Boolean = false)

/** After a click on [order]: the same order flips the direction, another starts descending (NAME ascending). */
fun SortingState.next(order: OrderRates) = if (order == this.order) copy(ascending = !ascending) else SortingState(order, order == OrderRates.NAME)

fun List<UserRate>.sortedBy(sorting: SortingState): List<UserRate> = sortedWith(compareBy<UserRate> {
    when (sorting.order) {
        OrderRates.NAME -> it.target?.title
        OrderRates.SCORE -> it.score
        OrderRates.PROGRESS -> it.progress
        OrderRates.UPDATED -> it.updatedAt
    }
}.let { if (sorting.ascending) it else it.reversed() })
