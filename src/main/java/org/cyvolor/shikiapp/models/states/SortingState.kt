package org.cyvolor.shikiapp.models.states

import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.utils.enums.OrderRates
import org.cyvolor.shikiapp.utils.enums.OrderRates.*

data class SortingState(val order: OrderRates = UPDATED, val ascending: Boolean = false)

fun SortingState.next(order: OrderRates) = if (order == this.order) copy(ascending = !ascending) else SortingState(order, order == NAME)

fun List<UserRate>.sortedBy(sorting: SortingState) = sortedWith(compareBy<UserRate> {
    when (sorting.order) {
        NAME -> it.target?.title
        SCORE -> it.score
        PROGRESS -> it.progress
        UPDATED -> it.updatedAt
    }
}.let { if (sorting.ascending) it else it.reversed() })
