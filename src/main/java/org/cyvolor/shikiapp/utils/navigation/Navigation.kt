/*
 * Declares the app's routes as serializable Screen types, binds each one to its screen in a
 * NavHost that starts at Home, and draws a bottom bar of four tabs. A tab click hands Tab.screen
 * to the caller, and that getter reads Preferences.token and userId at click time, so the same tab
 * leads to Login or to the user's own page depending on sign-in. Login and the own profile replace
 * each other on the back stack: a successful sign-in pops Login, and signing out pops the profile.
 * The bar lights a tab when the current entry's destination has one of that tab's route classes.
 */
package org.cyvolor.shikiapp.utils.navigation

import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.*
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.*
import kotlin.reflect.KClass
import kotlinx.serialization.Serializable
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.screens.*
import org.cyvolor.shikiapp.utils.Preferences
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.extensions.NavigationBarVisibility

sealed interface Screen {
    @Serializable data object Home : Screen
    @Serializable data class Catalog(val publisher: Long? = null, val linkedType: LinkedType = LinkedType.MANGA) : Screen
    @Serializable data class Manga(val id: Long) : Screen
    @Serializable data class Character(val id: Long) : Screen
    @Serializable data class Person(val id: Long) : Screen
    @Serializable data class User(val id: Long) : Screen
    @Serializable data class UserRates(val id: Long, val type: LinkedType = LinkedType.ANIME) : Screen
    @Serializable data class Club(val id: Long) : Screen
    @Serializable data object Login : Screen
}

/**
 * title is a string resource id; a tab counts as selected when the destination has any of its
 * routes, so PROFILE stays lit on both User and Login.
 */
private enum class Tab(val title: Int, vararg val routes: KClass<out Screen>) {
    HOME(R.string.text_home, Screen.Home::class),
    CATALOG(R.string.text_catalog, Screen.Catalog::class),
    RATES(R.string.text_rates, Screen.UserRates::class),
    PROFILE(R.string.text_profile, Screen.User::class, Screen.Login::class);

    /**
     * Order matters: HOME and CATALOG are checked before the token, so they never need sign-in,
     * while RATES and PROFILE both fall to Login when the token is null (for example RATES while
     * signed out gives Screen.Login, not UserRates(-1)).
     */
    val screen: Screen
        get() = when {
            this == HOME -> Screen.Home
            this == CATALOG -> Screen.Catalog()
            Preferences.token == null -> Screen.Login
            this == RATES -> Screen.UserRates(Preferences.userId)
            else -> Screen.User(Preferences.userId)
        }
}

@Composable
fun Navigation(navigator: NavHostController, visibility: NavigationBarVisibility, modifier: Modifier) {
    val onNavigate: (Screen) -> Unit = { navigator.navigate(it) }
    val back: () -> Unit = { navigator.popBackStack() }
    NavHost(navigator, Screen.Home, modifier) {
        composable<Screen.Home> { HomeScreen(onNavigate) }
        composable<Screen.Catalog> { CatalogScreen(onNavigate, back) }
        // Only Manga has a deep link; with the type-safe builder the required id is added as a
        // path segment after the base, so a link ending in mangas/3 opens Manga(3).
        composable<Screen.Manga>(deepLinks = listOf(navDeepLink<Screen.Manga>("${Preferences.DEFAULT_URL}mangas"))) { MangaScreen(onNavigate, back) }
        composable<Screen.Character> { CharacterScreen(back) }
        composable<Screen.Person> { PersonScreen(back) }
        composable<Screen.UserRates> { UserRatesScreen(onNavigate, back) }
        composable<Screen.Club> { ClubScreen(onNavigate, back) }
        composable<Screen.Login> {
            // Popping Login inclusively means back from the new profile does not return to the
            // sign-in form.
            LoginScreen { navigator.navigate(Screen.User(Preferences.userId)) { popUpTo<Screen.Login> { inclusive = true } } }
        }
        composable<Screen.User> { entry ->
            // The own profile's back icon signs out.
            UserScreen(onNavigate, {
                // toRoute reads this entry's own id, so on another user's page the back icon only
                // pops.
                if (entry.toRoute<Screen.User>().id != Preferences.userId) navigator.popBackStack()
                else {
                    // Credentials are cleared before navigating, so Tab.screen sends later RATES
                    // or PROFILE clicks to Login; -1 is the same signed-out id the tests start
                    // from.
                    Preferences.token = null
                    Preferences.userId = -1
                    // Removes everything up to and including the most recent User entry, so back
                    // from Login cannot reach the signed-out profile.
                    navigator.navigate(Screen.Login) { popUpTo<Screen.User> { inclusive = true } }
                }
            }, visibility)
        }
    }
}

@Composable
fun BottomNavigationBar(entry: NavBackStackEntry?, visible: Boolean, onClick: (Screen) -> Unit) {
    // Returning early composes nothing, so the hidden bar takes no space.
    if (!visible) return
    NavigationBar {
        Tab.entries.forEach { tab ->
            val selected = tab.routes.any { entry?.destination?.hasRoute(it) == true }
            // The title text goes into the icon slot; no separate label is passed.
            NavigationBarItem(selected, { onClick(tab.screen) }, { Text(stringResource(tab.title)) })
        }
    }
}
