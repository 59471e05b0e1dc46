/*
 * Enumerations for media types, manga kinds, rate sort orders, favourite categories and user menu
 * entries, each paired with a string resource for its title. For UserMenu and FavouriteItem,
 * declaration order is the order the screens show them in.
 */
package org.cyvolor.shikiapp.utils.enums

import org.cyvolor.shikiapp.R

enum class LinkedType(val path: String, val title: Int) {
    ANIME("animes", R.string.text_anime), MANGA("mangas", R.string.text_manga), RANOBE("ranobe", R.string.text_ranobe);

    /**
     * The lowercased name with its first letter made uppercase, so ANIME gives "Anime" and RANOBE
     * gives "Ranobe".
     */
    val api get() = name.lowercase().replaceFirstChar { it.uppercase() }
}

enum class MangaKind(val title: Int, val linkedType: LinkedType = LinkedType.MANGA) {
    MANGA(R.string.kind_manga), MANHWA(R.string.kind_manhwa), MANHUA(R.string.kind_manhua),
    ONE_SHOT(R.string.kind_one_shot), DOUJIN(R.string.kind_doujin),
    LIGHT_NOVEL(R.string.kind_light_novel, LinkedType.RANOBE), NOVEL(R.string.kind_novel, LinkedType.RANOBE);

    companion object {
        /**
         * The match ignores case, so "light_novel" gives LIGHT_NOVEL, whose linked type is RANOBE.
         * Null or an unknown kind falls back to MANGA.
         */
        fun of(kind: String?) = entries.find { it.name.equals(kind, true) } ?: MANGA
    }
}

enum class OrderRates(val title: Int) {
    NAME(R.string.text_sort_name), SCORE(R.string.text_sort_score), PROGRESS(R.string.text_sort_progress), UPDATED(R.string.text_sort_updated)
}

/**
 * The ordinal indexes the favourites dialog's list states, so reordering entries changes which
 * scroll state each tab uses.
 */
enum class FavouriteItem(val key: String, val title: Int) {
    ANIME("animes", R.string.text_anime), MANGA("mangas", R.string.text_manga), RANOBE("ranobe", R.string.text_ranobe),
    CHARACTERS("characters", R.string.text_characters), PEOPLE("people", R.string.text_people),
    MANGAKAS("mangakas", R.string.text_mangakas), SEYU("seyu", R.string.text_seyu), PRODUCERS("producers", R.string.text_producers)
}

enum class UserMenu(val title: Int) {
    FRIENDS(R.string.text_friends), CLUBS(R.string.text_clubs), FAVOURITE(R.string.text_favourite), HISTORY(R.string.text_history)
}
