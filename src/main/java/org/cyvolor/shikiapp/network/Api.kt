/*
 * Declares the site's REST endpoints for Retrofit and the objects Gson parses them into. Network
 * keeps one Api per base URL, adding the token to each request. load turns a call into a Response,
 * and pager turns a page-and-limit call into a Paging flow. The JSON types give every field a
 * default, so a missing key takes that default rather than failing the parse.
 */
package org.cyvolor.shikiapp.network

import androidx.paging.*
import com.google.gson.*
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import org.cyvolor.shikiapp.models.ui.*
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.Preferences
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*

interface Api {
    // The form sends the fixed client id, redirect and grant type with the code from the authorize
    // page. The answer's access_token fills Token.
    @FormUrlEncoded @POST("oauth/token")
    suspend fun token(@Field("code") code: String, @Field("client_id") clientId: String = Network.CLIENT_ID, @Field("redirect_uri") redirect: String = Network.REDIRECT, @Field("grant_type") grant: String = "authorization_code"): Token
    @GET("api/users/whoami") suspend fun whoami(): UserJson
    // type picks the listing path. A null order or publisher leaves that query out.
    @GET("api/{type}") suspend fun mangas(@Path("type") type: String, @Query("order") order: String?, @Query("publisher") publisher: Long?, @Query("page") page: Int, @Query("limit") limit: Int): List<Media>
    @GET("api/mangas/{id}") suspend fun manga(@Path("id") id: Long): Media
    @GET("api/mangas/{id}/roles") suspend fun roles(@Path("id") id: Long): List<Role>
    @GET("api/mangas/{id}/similar") suspend fun similar(@Path("id") id: Long): List<Media>
    @GET("api/mangas/{id}/related") suspend fun related(@Path("id") id: Long): List<Related>
    @GET("api/mangas/{id}/franchise") suspend fun franchise(@Path("id") id: Long): Franchise
    @GET("api/mangas/{id}/external_links") suspend fun links(@Path("id") id: Long): List<ExternalLink>
    @GET("api/comments") suspend fun comments(@Query("commentable_id") id: Long, @Query("commentable_type") type: String, @Query("page") page: Int, @Query("limit") limit: Int): List<Comment>
    @GET("api/v2/user_rates") suspend fun rates(@Query("user_id") user: Long, @Query("target_id") target: Long, @Query("target_type") type: String): List<UserRate>
    @POST("api/v2/user_rates") suspend fun createRate(@Body body: RateBody): UserRate
    @PATCH("api/v2/user_rates/{id}") suspend fun updateRate(@Path("id") id: Long, @Body body: RateBody): UserRate
    @DELETE("api/v2/user_rates/{id}") suspend fun deleteRate(@Path("id") id: Long)
    @POST("api/v2/user_rates/{id}/increment") suspend fun increment(@Path("id") id: Long): UserRate
    @GET("api/users/{id}") suspend fun user(@Path("id") id: Long): UserJson
    @GET("api/users/{id}/friends") suspend fun friends(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): List<UserBrief>
    @GET("api/users/{id}/clubs") suspend fun userClubs(@Path("id") id: Long): List<Club>
    @GET("api/users/{id}/favourites") suspend fun favourites(@Path("id") id: Long): Map<String, List<Favourite>>
    @GET("api/users/{id}/history") suspend fun history(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): List<History>
    // The limit is written into the path, so the whole list comes back in one answer.
    @GET("api/users/{id}/{type}_rates?limit=5000") suspend fun userRates(@Path("id") id: Long, @Path("type") type: String): List<UserRate>
    @GET("api/dialogs") suspend fun dialogs(): List<DialogJson>
    @GET("api/dialogs/{target}") suspend fun messages(@Path("target") target: String): List<Message>
    @POST("api/messages") suspend fun send(@Body body: MessageBody): Message
    @GET("api/clubs/{id}") suspend fun club(@Path("id") id: Long): Club
    @GET("api/clubs/{id}/members") suspend fun members(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): List<UserBrief>
    @GET("api/clubs/{id}/images") suspend fun images(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): List<ClubImage>
    @GET("api/clubs/{id}/clubs") suspend fun clubs(@Path("id") id: Long): List<Club>
    @GET("api/characters/{id}") suspend fun character(@Path("id") id: Long): Profile
    @GET("api/people/{id}") suspend fun person(@Path("id") id: Long): Profile
    // post and delete take a full relative path, so the favourite, friend, club and dialog actions
    // reuse them.
    @POST suspend fun post(@Url url: String)
    @DELETE suspend fun delete(@Url url: String)

    /** Removes what [url] names when it is [on], else adds it. */
    suspend fun toggle(url: String, on: Boolean) = if (on) delete(url) else post(url)
}

object Network {
    const val CLIENT_ID = "shikiapp"
    const val REDIRECT = "urn:ietf:wg:oauth:2.0:oob"
    private val clients = mutableMapOf<String, Api>()

    /**
     * One Api is built per base URL and then reused. A changed Preferences.baseUrl gets a new one
     * on next access, while the old one stays in the map.
     */
    val api: Api
        get() = clients.getOrPut(Preferences.baseUrl) { create(Preferences.baseUrl) }

    private fun create(url: String): Api = Retrofit.Builder().baseUrl(url)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder().header("User-Agent", "ShikiApp")
            // The token is read on every request, so signing in or out takes effect without
            // rebuilding the client.
            Preferences.token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
        .build().create(Api::class.java)

    /**
     * Empty or null paths give "", absolute http paths pass unchanged, and anything else is joined
     * to the base URL without its leading slash. For example, "/a/b.jpg" becomes the base URL
     * followed by "a/b.jpg".
     */
    fun image(path: String?) = if (path.isNullOrEmpty() || path.startsWith("http")) path.orEmpty() else Preferences.baseUrl + path.removePrefix("/")

    fun authorizeUrl() = "${Preferences.baseUrl}oauth/authorize?client_id=$CLIENT_ID&redirect_uri=$REDIRECT&response_type=code&scope="
}

/**
 * Cancellation is rethrown so a cancelled scope stops the coroutine. Any other Exception becomes
 * an Error, while Throwables that are not Exceptions still propagate.
 */
suspend fun <T> load(block: suspend () -> T): Response<T, Throwable> = try {
    Response.Success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Response.Error(e)
}

class PageSource<T : Any>(private val fetch: suspend (page: Int, limit: Int) -> List<T>) : PagingSource<Int, T>() {
    /**
     * Without a refresh key, a refresh always starts again from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        // Page keys start at 1. The previous key is null on page 1, and the next key is null once
        // a page comes back shorter than asked. For example, a limit of 10 with 7 items ends the
        // list.
        val page = params.key ?: 1
        return try {
            val data = fetch(page, params.loadSize)
            LoadResult.Page(data, if (page == 1) null else page - 1, if (data.size < params.loadSize) null else page + 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
}

fun <T : Any> pager(fetch: suspend (page: Int, limit: Int) -> List<T>) =
    Pager(PagingConfig(pageSize = 10, initialLoadSize = 10)) { PageSource(fetch) }.flow

/**
 * The Russian text is used only when the language is "ru" and that text is not empty. Otherwise
 * the main name is used.
 */
fun localized(name: String, russian: String?) = if (Preferences.language == "ru" && !russian.isNullOrEmpty()) russian else name

data class Image(val original: String = "")
/**
 * The count is read from a "value" key or from a "size" key.
 */
data class Stat(val name: String = "", @SerializedName("value", alternate = ["size"]) val value: Int = 0)

/**
 * One shape serves titles, characters and people. Fields that a given answer lacks keep their
 * defaults, such as score "0" and empty lists.
 */
data class Media(
    val id: Long = 0, val name: String = "", val russian: String? = null, val image: Image = Image(), val url: String = "",
    val kind: String? = null, val score: String = "0", val status: String = "", val volumes: Int = 0, val chapters: Int = 0,
    val episodes: Int = 0, val airedOn: String? = null, val releasedOn: String? = null, val description: String? = null,
    val genres: List<Media>? = null, val publishers: List<Media> = emptyList(), val favoured: Boolean = false, val topicId: Long = 0,
    val ratesScoresStats: List<Stat> = emptyList(), val ratesStatusesStats: List<Stat> = emptyList(), val japanese: String? = null,
    val website: String? = null, val personFavoured: Boolean = false, val mangakaFavoured: Boolean = false, val works: List<Work> = emptyList(),
) {
    val title get() = localized(name, russian)
    val poster get() = Network.image(image.original)
}

/** Characters and people come in the same shape as titles. */
typealias Profile = Media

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
/**
 * image is a plain path here, unlike the Image wrapper on Media.
 */
data class Favourite(val id: Long = 0, val name: String = "", val russian: String? = null, val image: String = "") {
    val title get() = localized(name, russian)
}
data class History(val description: String = "", val target: Media? = null)

data class Club(val id: Long = 0, val name: String = "", val logo: Image = Image(), val description: String? = null, val userRole: String? = null, val topicId: Long = 0)
data class ClubImage(val originalUrl: String = "")

data class DialogJson(val targetUser: UserBrief = UserBrief(), val message: Message = Message())
data class Message(val id: Long = 0, val body: String = "", val from: UserBrief = UserBrief())
data class MessageBody(val message: MessageFields)
/**
 * kind defaults to a private message, and the ids are sent as from_id and to_id.
 */
data class MessageFields(val body: String, val fromId: Long, val toId: Long, val kind: String = "Private")

data class Token(val accessToken: String = "")
data class RateBody(val userRate: RateFields)
/**
 * Null fields are left out by Gson's default settings, so an update can send only the progress
 * field that applies.
 */
data class RateFields(val userId: Long?, val targetId: Long?, val targetType: String?, val score: Int, val status: String, val chapters: Int?, val episodes: Int?)

/**
 * Title and poster come already localised and resolved through the getters on Media.
 */
fun Media.toContent() = Content(id, title, poster, score, kind)
