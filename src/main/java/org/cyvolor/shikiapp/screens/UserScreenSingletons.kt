/*
 * Gathers the prebuilt icons, labels, divider and message hint that the user screen passes into
 * its top bar, menu, dialogs and message field, so no new lambdas are needed there. Each label
 * reads its string during composition, so it follows the active locale. The receiver type of each
 * val fixes the slot it fits: a plain slot, a lazy list item or a button row.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.cyvolor.shikiapp.R

/**
 * Each property holds a composable lambda that captures no outer state, so one shared instance can
 * serve every place that uses it.
 */
internal object UserScreenSingletons {
    /**
     * Empty content that draws nothing.
     */
    internal val emptyTitle: @Composable () -> Unit = {  }

    /**
     * A null content description leaves the icon without an accessibility label, so it is treated
     * as decorative.
     */
    internal val exitIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ExitToApp, null) }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content.
     */
    internal val divider: @Composable (LazyItemScope.() -> Unit) = { HorizontalDivider() }

    /**
     * Uses the same Email icon as mailIcon, so both draw the same glyph.
     */
    internal val dialogsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Email, null) }

    internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Settings, null) }

    internal val mailIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Email, null) }

    /**
     * Has no receiver, so it fits a text field's placeholder or label slot and shows only the
     * prompt text.
     */
    internal val messageHint: @Composable () -> Unit = { Text(stringResource(R.string.text_enter_message)) }

    /**
     * The icon is auto-mirrored, so the send arrow flips in right-to-left layouts.
     */
    internal val sendIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.Send, null) }

    /**
     * The RowScope receiver matches a row-scoped content slot, such as a button's label.
     */
    internal val confirmLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.text_confirm)) }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.text_cancel)) }

    /**
     * Shows the same text as confirmLabel; because it is a separate val, the friend buttons can be
     * changed without touching the others.
     */
    internal val friendConfirmLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.text_confirm)) }

    /**
     * Shows the same text as cancelLabel and is kept apart for the friend buttons in the same way.
     */
    internal val friendCancelLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.text_cancel)) }
}
