/*
 * Keeps the navigation bar visible on every destination and switches between top-level screens.
 * Each switch clears the back stack down to the start destination and keeps each screen's state
 * for its return.
 */
package org.cyvolor.shikiapp

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import org.cyvolor.shikiapp.utils.extensions.NavigationBarVisibility
import org.cyvolor.shikiapp.utils.navigation.Screen

/** Each destination starts with the bar shown. */
@Suppress("UNUSED_PARAMETER")
fun onCreateEffect(visibility: NavigationBarVisibility, entry: NavBackStackEntry?) = visibility.show()

/**
 * The returned lambda captures the controller, so it must only be called while that controller is
 * attached to its graph.
 */
fun navigationCallback(navigator: NavHostController): (Screen) -> Unit = { screen ->
    navigator.navigate(screen) {
        // Saving state while popping lets restoreState bring back the tab's earlier screens.
        // Without this, each return would rebuild the tab from scratch.
        popUpTo(navigator.graph.findStartDestination().id) { saveState = true }
        // A second tap on the current screen reuses its entry instead of stacking a copy.
        launchSingleTop = true
        restoreState = true
    }
}
