/*
 * Draws one entry of the random list as a calendar ongoing card, packaged as an item-content
 * object that a lazy list calls with an index.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.ui.templates.CalendarOngoingCard

class RandomItemContent(
    private val items: List<Any?>,
    private val onNavigate: (Any?) -> Unit
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Unchecked cast: every item must be a Content or this throws; the click handler is
        // remembered per callback and item.
        val item = items[index] as Content
        val click = remember(onNavigate, item) { randomContentClick(
            onNavigate, item
        ) }

        CalendarOngoingCard(
            title = item.title,
            score = item.score,
            poster = item.poster,
            onNavigate = click
        )
    }
}
