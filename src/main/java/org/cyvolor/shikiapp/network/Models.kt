package org.cyvolor.shikiapp.network

import com.google.gson.annotations.SerializedName
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.utils.Preferences

fun localized(name: String, russian: String?) = if (Preferences.language == "ru" && !russian.isNullOrEmpty()) russian else name

data class Image(val original: String = "")
data class Named(val id: Long = 0, val name: String = "", val russian: String? = null) {
    val title get() = localized(name, russian)
}
data class Stat(val name: String = "", @SerializedName("value", alternate = ["size"]) val value: Int = 0)

data class Media(
    val id: Long = 0, val name: String = "", val russian: String? = null, val image: Image = Image(), val url: String = "",
    val kind: String? = null, val score: String = "0", val status: String = "", val volumes: Int = 0, val chapters: Int = 0,
    val episodes: Int = 0, val airedOn: String? = null, val releasedOn: String? = null, val description: String? = null,
    val genres: List<Named>? = null, val publishers: List<Named> = emptyList(), val favoured: Boolean = false, val topicId: Long = 0,
    val ratesScoresStats: List<Stat> = emptyList(), val ratesStatusesStats: List<Stat> = emptyList(),
) {
    val title get() = localized(name, russian)
    val poster get() = Network.image(image.original)
}

data class Profile(
    val id: Long = 0, val name: String = "", val russian: String? = null, val image: Image = Image(), val url: String = "",
    val japanese: String? = null, val description: String? = null, val website: String? = null, val favoured: Boolean = false,
    val personFavoured: Boolean = false, val mangakaFavoured: Boolean = false, val works: List<Work> = emptyList(),
) {
    val title get() = localized(name, russian)
    val poster get() = Network.image(image.original)
}
data class Work(val manga: Media? = null, val role: String = "")
data class Role(val roles: List<String> = emptyList(), val character: Profile? = null, val person: Profile? = null)
data class Related(val relation: String = "", val relationRussian: String? = null, val anime: Media? = null, val manga: Media? = null) {
    val title get() = localized(relation, relationRussian)
}
data class Franchise(val nodes: List<FranchiseNode> = emptyList())
data class FranchiseNode(val id: Long = 0, val date: Long = 0, val name: String = "", val imageUrl: String = "", val year: Int? = null, val kind: String = "")

data class UserBrief(val id: Long = 0, val nickname: String = "", val avatar: String = "")
data class UserJson(
    val id: Long = 0, val nickname: String = "", val avatar: String = "", val name: String? = null, val commonInfo: List<String> = emptyList(),
    val about: String? = null, val inFriends: Boolean = false, val stats: UserStats = UserStats(),
)
data class UserStats(val statuses: Map<String, List<Stat>> = emptyMap())
data class Favourite(val id: Long = 0, val name: String = "", val russian: String? = null, val image: String = "") {
    val title get() = localized(name, russian)
}
data class History(val createdAt: String = "", val description: String = "", val target: Media? = null)

data class Club(val id: Long = 0, val name: String = "", val logo: Image = Image(), val description: String? = null, val userRole: String? = null, val topicId: Long = 0)
data class ClubImage(val originalUrl: String = "")

data class DialogJson(val targetUser: UserBrief = UserBrief(), val message: Message = Message())
data class Message(val id: Long = 0, val body: String = "", val createdAt: String = "", val from: UserBrief = UserBrief())
data class MessageBody(val message: MessageFields)
data class MessageFields(val body: String, val fromId: Long, val toId: Long, val kind: String = "Private")

data class Token(val accessToken: String = "")
data class RateBody(val userRate: RateFields)
data class RateFields(
    val userId: Long?, val targetId: Long?, val targetType: String?, val score: Int, val status: String,
    val chapters: Int?, val volumes: Int?, val episodes: Int?, val text: String,
)

fun Media.toContent() = Content(id, title, poster, score, kind)
