/*
 * Holds the display models built from network data. UserRate is parsed straight from the site and
 * reads its title from whichever anime or manga it carries. Manga and User are put together by the
 * view models from several requests, carrying ready-to-show strings, paged comment flows, and
 * AsyncData fields that start as Loading until their own requests finish.
 */
package org.cyvolor.shikiapp.models.ui

import androidx.paging.PagingData
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.utils.enums.FavouriteItem
import org.cyvolor.shikiapp.utils.enums.MangaKind

data class Comment(val id: Long = 0, val body: String = "", val user: UserBrief = UserBrief())

data class ExternalLink(@SerializedName("kind") val source: String = "", val url: String = "")

/** A rate; the user's lists also give the anime or manga itself. */
data class UserRate(
    val id: Long = 0, val userId: Long = 0, val targetId: Long = 0, val targetType: String = "", val score: Int = 0,
    val status: String = "planned", val episodes: Int = 0, val chapters: Int = 0, val volumes: Int = 0, val text: String? = null,
    val updatedAt: String = "", val anime: Media? = null, val manga: Media? = null,
) {
    /**
     * Anime wins when both are present.
     */
    val target get() = anime ?: manga
    /** Episodes for anime, chapters for manga. */
    val progress get() = if (anime != null) episodes else chapters
}

data class MediaStats(val scores: List<Stat>, val statuses: List<Stat>)

data class Manga(
    val id: Long, val title: String, val url: String, val poster: String, val kindEnum: MangaKind, val status: String,
    val airedOn: String?, val releasedOn: String?, val publisher: Media?, val volumes: String, val chapters: String,
    val score: String, val genres: List<String>?, val description: String, val related: List<Related>,
    val chronology: List<Content>, val franchiseList: List<Content>, val charactersMain: List<Profile>,
    val charactersAll: List<Profile>, val personMain: List<Profile>, val personAll: List<Profile>, val similar: List<Content>,
    val links: List<ExternalLink>, val stats: MediaStats, val comments: Flow<PagingData<Comment>>,
    val userRate: AsyncData<UserRate?> = AsyncData.Loading, val favoured: AsyncData<Boolean> = AsyncData.Loading,
) {
    /**
     * Any status other than "released" counts as ongoing, including an empty one.
     */
    val isOngoing get() = status != "released"
    /**
     * kindTitle names the linked type of the kind, while kindString names the kind itself.
     */
    val kindTitle get() = kindEnum.linkedType.title
    val kindString get() = kindEnum.title
}

data class User(
    val id: Long, val nickname: String, val avatar: String, val info: String, val about: String, val inFriends: Boolean,
    val stats: UserStats, val clubs: List<Club>, val favourites: Map<FavouriteItem, List<Favourite>>,
    val friends: Flow<PagingData<UserBrief>>, val history: Flow<PagingData<History>>, val comments: Flow<PagingData<Comment>>,
)
