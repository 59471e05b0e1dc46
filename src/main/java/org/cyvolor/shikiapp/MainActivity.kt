/*
 * Hosts the app's Compose UI: a themed scaffold whose bottom bar and navigation content share one
 * navigation controller and one remembered navigation-bar visibility holder. The current back
 * stack entry is observed as state and feeds both the bottom bar and a launched effect. Intents
 * that arrive later go through the same controller as deep links, and the base context comes from
 * Preferences before the activity attaches.
 */
package org.cyvolor.shikiapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import org.cyvolor.shikiapp.ui.theme.Theme
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.extensions.rememberNavigationBarVisibility
import org.cyvolor.shikiapp.utils.extensions.safeDeepLink
import org.cyvolor.shikiapp.utils.navigation.BottomNavigationBar
import org.cyvolor.shikiapp.utils.navigation.Navigation

class MainActivity : ComponentActivity() {
    /**
     * Assigned only when setContent first composes; onNewIntent reads it, so an intent arriving
     * before that composition would hit an uninitialized lateinit.
     */
    private lateinit var navigator: NavHostController

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        setContent {
            navigator = rememberNavController()
            val navigation by navigator.currentBackStackEntryAsState()
            val isVisible = rememberNavigationBarVisibility()

            // Keyed on the back stack entry, so the effect is cancelled and relaunched each time
            // the destination changes.
            LaunchedEffect(navigation) { onCreateEffect(isVisible, navigation) }

            Theme {
                Scaffold(
                    bottomBar = {
                        BottomNavigationBar(
                            navigation, isVisible.isVisible,
                            remember(navigator) { navigationCallback(navigator) }
                        )
                    },

                    content = { contentPadding ->
                        Navigation(navigator, isVisible, Modifier.padding(contentPadding))
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        navigator.safeDeepLink(intent)
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(Preferences.changeLanguage(context))
    }
}
