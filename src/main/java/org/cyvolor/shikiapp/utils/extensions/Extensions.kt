/*
 * Keeps whether the bottom bar is shown as Compose state, so a show or hide call makes readers of
 * isVisible recompose, and feeds an intent's link to the nav controller, giving false if handling
 * throws.
 */
package org.cyvolor.shikiapp.utils.extensions

import android.content.Intent
import androidx.compose.runtime.*
import androidx.navigation.NavHostController

class NavigationBarVisibility {
    var isVisible by mutableStateOf(true)
        private set

    fun show() { isVisible = true }
    fun hide() { isVisible = false }
}

@Composable
fun rememberNavigationBarVisibility() = remember { NavigationBarVisibility() }

/** Opens the intent's link when a route matches it; any other link is ignored. */
fun NavHostController.safeDeepLink(intent: Intent) = try {
    handleDeepLink(intent)
} catch (e: Exception) {
    false
}
