/*
 * Draws one row of a lazy list of user rates. It takes the rate at index i from items, shows it as
 * a UserRateCard wired to the stored edit flag, shared rate state and callbacks, then draws a
 * divider after that card.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.cyvolor.shikiapp.models.states.UserRateState
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.utils.enums.LinkedType

/** Контент элемента списка оценок: карточка и разделитель после всех, кроме последней. */
internal class UserRateListItemContent(
	private val items: List<UserRate>,
	private val type: LinkedType,
	private val editable: Boolean,
	private val rateState: UserRateState,
	private val getRate: (UserRate) -> Unit,
	private val increment: (UserRate) -> Unit,
	private val onNavigate: (UserRate) -> Unit,
	private val rates: List<UserRate>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, i: Int) {
		val rate = items[i]
		UserRateCard(
			item = rate,
			localizedKind = type,
			canEdit = editable,
			rateState = rateState,
			onGetRate = getRate,
			onIncrement = increment,
			onNavigate = onNavigate,
		)
		// The last-row check uses rates, not items, and compares by equality. A rate equal to the
		// last one never gets a divider, and an empty rates list gives null, so the divider is
		// always drawn.
		if (rate != rates.lastOrNull()) {
			HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp))
		}
	}
}
