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
internal object `ComposableSingletons$UserScreenKt` {
    /**
     * Empty content that draws nothing.
     */
    internal var `lambda$-504829807`: @Composable () -> Unit = @Composable {  }

    /**
     * A null content description leaves the icon without an accessibility label, so it is treated
     * as decorative.
     */
    internal var `lambda$1310072971`: @Composable () -> Unit = @Composable { Icon(Icons.AutoMirrored.Outlined.ExitToApp, null) }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content.
     */
    internal var `lambda$-1776802635`: @Composable (LazyItemScope.() -> Unit) = @Composable { HorizontalDivider() }

    internal var `lambda$1032742397`: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Email, null) }

    internal var `lambda$1721399156`: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Settings, null) }

    internal var `lambda$-1358915514`: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Email, null) }

    internal var `lambda$1480236009`: @Composable () -> Unit = @Composable { Text(stringResource(R.string.text_enter_message)) }

    internal var `lambda$-72576955`: @Composable () -> Unit = @Composable { Icon(Icons.AutoMirrored.Outlined.Send, null) }

    /**
     * The RowScope receiver matches a row-scoped content slot, such as a button's label.
     */
    internal var `lambda$258915372`: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.text_confirm)) }

    internal var `lambda$622381870`: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.text_cancel)) }

    internal var `lambda$269708721`: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.text_confirm)) }

    internal var `lambda$-822926481`: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.text_cancel)) }
}
