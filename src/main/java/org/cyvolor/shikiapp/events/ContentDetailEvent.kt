/*
 * Defines every user action a detail screen can send to its view model. The nesting limits each
 * event to its screen: shared events sit at the top, media events under Media, manga-only ones
 * under Manga, and profile and user events in their own branches. View models match on these and
 * ignore the rest.
 */
package org.cyvolor.shikiapp.events

import org.cyvolor.shikiapp.utils.enums.MangaKind
import org.cyvolor.shikiapp.utils.enums.UserMenu

sealed interface ContentDetailEvent {
    data object ShowSheet : ContentDetailEvent
    data object ShowComments : ContentDetailEvent
    data object OpenLink : ContentDetailEvent

    sealed interface Media : ContentDetailEvent {
        data object ShowRate : Media
        data object ShowLinks : Media
        data object ShowSimilar : Media
        data object ShowStats : Media
        data object ShowRelated : Media
        data object ShowCharacters : Media
        data object ShowAuthors : Media
        data object ChangeRate : Media

        sealed interface Manga : Media {
            /**
             * The kind goes into the favourite path through its linked type.
             */
            data class ToggleFavourite(val kind: MangaKind) : Manga
        }
    }

    sealed interface Character : ContentDetailEvent {
        data object ToggleFavourite : Character
    }

    sealed interface Person : ContentDetailEvent {
        /**
         * An empty kind means a character; any other value is a person's favourite kind, as
         * Profile.flag and ProfileViewModel.toggleFavourite read it.
         */
        data class ToggleFavourite(val kind: String) : Person
    }

    sealed interface User : ContentDetailEvent {
        /**
         * A null menu closes the open section, because UserViewModel copies it into UserState.menu
         * as it is.
         */
        data class PickMenu(val menu: UserMenu? = null) : User
        data object ShowDialogs : User
        data object ShowSettings : User
        data object ShowDialogToggleFriend : User
        data object ToggleFriend : User
    }
}
