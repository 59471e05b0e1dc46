// A stand-in for the site's JSON API, for tests and the start command: JDK HttpServer + Gson over an in-memory copy of seed.json.
package stubs

import com.google.gson.*
import com.sun.net.httpserver.*
import java.awt.image.BufferedImage
import java.io.*
import java.net.*
import java.time.*
import javax.imageio.ImageIO

class StubServer(seed: File = File("stubs/seed.json")) : AutoCloseable {
    private class Fail(val code: Int) : Exception("HTTP $code")

    private val gson = Gson()
    private val db = JsonParser.parseString(seed.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    init {
        for (k in REFS.values.toSet()) objs(k).forEach {
            it.addProperty("url", "/$k/${it["id"]}")
            it.add("image", obj("original" to "/system/$k/${it["id"]}.png"))
        }
        objs("users").forEach { it.addProperty("avatar", "/system/users/${it["id"]}.png") }
        objs("clubs").forEach { it.add("logo", it["image"]) }
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            route(ex)?.let { 200 to it } ?: (204 to null)
        } catch (e: Exception) {
            (if (e is Fail) e.code else 400) to obj("message" to (e.message ?: e.toString()))
        }
        val bytes = body as? ByteArray ?: body?.let { gson.toJson(it).toByteArray() }
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json")
        ex.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let(ex.responseBody::write)
    }

    /** The body to answer: a JSON tree, an image's bytes, or null for none. */
    private fun route(ex: HttpExchange): Any? {
        val path = ex.requestURI.path
        if (path.startsWith("/system/")) return png(path)
        // "GET mangas/#/roles" for /api/mangas/1/roles; favorites and dialogs take words: "POST favorites/*"
        val s = path.removePrefix("/").removePrefix("api/").split('/')
        val key = ex.requestMethod + " " + (if (s.size > 1 && s[0] in setOf("favorites", "dialogs")) s.take(1) + "*"
            else s.map { if (it.toLongOrNull() == null) it else "#" }).joinToString("/")
        val id = s.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val q = params(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val viewer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { db.getAsJsonObject("tokens")[it]?.asLong }
        val me by lazy { viewer ?: throw Fail(401) }
        val body by lazy { JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject }
        return when (key) {
            // A code gives its user's token, once.
            "POST oauth/token" -> obj("access_token" to (db.getAsJsonObject("codes").remove(params(ex.requestBody.reader().readText())["code"]) ?: throw Fail(401)))
            "GET users/whoami" -> user(me, me)
            "GET mangas", "GET ranobe" -> {
                val list = objs("mangas").filter { m ->
                    m.str("kind").endsWith("novel") == (s[0] == "ranobe") &&
                        q["publisher"].let { p -> p == null || m.getAsJsonArray("publishers").any { it.asJsonObject.str("id") == p } }
                }
                page(when (q["order"]) {
                    "popularity" -> list.sortedByDescending { it.str("score").toDouble() }
                    "random" -> list.shuffled()
                    else -> list
                }.map(::brief), q)
            }
            "GET mangas/#" -> find("mangas", id).deepCopy().apply { addProperty("favoured", isFav(viewer, "manga", id) || isFav(viewer, "ranobe", id)) }
            "GET mangas/#/franchise" -> obj("nodes" to ids(find("mangas", id), "franchise").map { brief(find("mangas", it)).apply {
                val date = LocalDate.parse(str("aired_on"))
                add("image_url", getAsJsonObject("image")["original"])
                addProperty("date", date.toEpochDay() * 86400)
                addProperty("year", date.year)
            } })
            "GET comments" -> page(objs("comments").filter { c -> listOf("commentable_id", "commentable_type").all { c.str(it) == q[it] } }.map(::expand), q)
            "GET v2/user_rates" -> objs("rates").filter { r -> listOf("user_id", "target_id", "target_type").all { r.str(it) == q[it] } }
            "POST v2/user_rates" -> obj("user_id" to me).also { r ->
                setRate(r, body.getAsJsonObject("user_rate"))
                find(REFS.getValue(r.str("target_type").lowercase()), r.long("target_id"))
                insert("rates", r)
            }
            "PATCH v2/user_rates/#" -> rate(id, me).also { setRate(it, body.getAsJsonObject("user_rate")) }
            "DELETE v2/user_rates/#" -> db.getAsJsonArray("rates").remove(rate(id, me)).let { null }
            "POST v2/user_rates/#/increment" -> rate(id, me).also { r ->
                val k = if (r.str("target_type") == "Anime") "episodes" else "chapters"
                setRate(r, obj(k to (r[k]?.asInt ?: 0) + 1))
            }
            "GET users/#" -> user(id, viewer)
            "GET users/#/anime_rates", "GET users/#/manga_rates" -> {
                val type = s[2].substringBefore('_')
                page(rates(find("users", id), type).map { r -> r.deepCopy().apply { add(type, brief(find(REFS.getValue(type), r.long("target_id")))) } }, q)
            }
            "GET users/#/clubs" -> find("users", id).let { objs("clubs").filter { id in ids(it, "members") }.map(::brief) }
            "GET users/#/favourites" -> FAVOURITES.entries.associate { (type, list) ->
                list to favs(id, type).map { find(REFS.getValue(type), it).let { o -> brief(o).apply { add("image", o.getAsJsonObject("image")["original"]) } } }
            }
            "POST friends/#", "DELETE friends/#" -> toggle(find("users", me), "friends", find("users", id).long("id"), post)
            // "Manga/1", "Character/5" or a person's kind: "Person/7/mangaka"
            "POST favorites/*", "DELETE favorites/*" -> {
                val type = (s.getOrNull(3) ?: s[1]).lowercase().takeIf { it in FAVOURITES } ?: throw Fail(404)
                toggle(find("users", me).getAsJsonObject("favourites"), type, find(REFS.getValue(type), id).long("id"), post)
            }
            "GET dialogs" -> messages(me).sortedByDescending { it.long("id") }.distinctBy { other(it, me) }
                .map { obj("target_user" to brief(find("users", other(it, me))), "message" to expand(it)) }
            "GET dialogs/*" -> messages(me, s[1]).map(::expand)
            "DELETE dialogs/*" -> messages(me, s[1]).let { list -> db.getAsJsonArray("messages").removeAll { it in list } }.let { null }
            "POST messages" -> body.getAsJsonObject("message").let { m ->
                expand(insert("messages", obj("from" to me, "to" to find("users", m.long("to_id"))["id"], "body" to m["body"], "created_at" to now())))
            }
            "GET clubs/#" -> find("clubs", id).deepCopy().apply { if (viewer in ids(this, "members")) addProperty("user_role", "member") }
            "GET clubs/#/images" -> page(ids(find("clubs", id), "images").map {
                obj("id" to it, "original_url" to "/system/club_images/$it.png", "preview_url" to "/system/club_images/$it-preview.png")
            }, q)
            "POST clubs/#/join", "POST clubs/#/leave" -> toggle(find("clubs", id), "members", me, s[2] == "join")
            "GET characters/#" -> find("characters", id).deepCopy().apply { addProperty("favoured", isFav(viewer, "character", id)) }
            "GET people/#" -> find("people", id).deepCopy().apply {
                for (k in listOf("person", "mangaka")) addProperty("${k}_favoured", isFav(viewer, k, id))
                add("works", gson.toJsonTree(getAsJsonArray("works").map(::expand)))
            }
            // Ids in a collection or entries with references.
            "GET mangas/#/roles", "GET mangas/#/related", "GET mangas/#/similar", "GET mangas/#/external_links", "GET users/#/friends",
            "GET users/#/history", "GET clubs/#/members", "GET clubs/#/clubs" -> (find(s[0], id).getAsJsonArray(s[2]) ?: JsonArray())
                .map { REFS[s[2]]?.let { list -> brief(find(list, it.asLong)) } ?: expand(it) }.let { page(it, q) }
            else -> throw Fail(404)
        }
    }

    /** A 60×90 image in one colour from the path's hash. */
    private fun png(path: String) = ByteArrayOutputStream().also {
        val image = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 60, 90, IntArray(60 * 90) { path.hashCode() }, 0, 60)
        ImageIO.write(image, "png", it)
    }.toByteArray()

    private fun JsonObject.long(k: String) = get(k).asLong
    private fun JsonObject.str(k: String) = get(k).asString
    private fun obj(vararg p: Pair<String, Any?>) = gson.toJsonTree(mapOf(*p)).asJsonObject
    private fun objs(k: String) = db.getAsJsonArray(k).map { it.asJsonObject }
    private fun ids(o: JsonObject, k: String) = o.getAsJsonArray(k)?.map { it.asLong }.orEmpty()
    private fun find(k: String, id: Long) = objs(k).find { it.long("id") == id } ?: throw Fail(404)
    private fun now() = OffsetDateTime.now().toString()
    private fun params(s: String?) = s.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    private fun <T> page(list: List<T>, q: Map<String, String>) =
        q["limit"]?.let { list.chunked(it.toInt()).getOrNull((q["page"]?.toInt() ?: 1) - 1).orEmpty() } ?: list

    private fun insert(k: String, o: JsonObject) = o.also {
        it.addProperty("id", objs(k).maxOf { e -> e.long("id") } + 1)
        db.getAsJsonArray(k).add(it)
    }

    /** A list item: the object without its own lists. */
    private fun brief(o: JsonObject) = JsonObject().apply { for ((k, v) in o.entrySet()) if (!v.isJsonArray) add(k, v) }
    /** Puts list items in place of the seed's references ("manga": 1, "from": 2, ...); a history entry's become its "target". */
    private fun expand(e: JsonElement) = e.asJsonObject.deepCopy().apply {
        for ((k, list) in REFS) get(k)?.let { add(if (has("description")) "target" else k, brief(find(list, it.asLong))) }
    }

    private fun rates(user: JsonObject, type: String) = objs("rates").filter { it["user_id"] == user["id"] && it.str("target_type").equals(type, true) }
    private fun user(id: Long, viewer: Long?) = find("users", id).deepCopy().apply {
        addProperty("in_friends", viewer != null && id in ids(find("users", viewer), "friends"))
        add("stats", obj("statuses" to listOf("anime", "manga").associateWith { type ->
            listOf("planned", "watching", "rewatching", "completed", "on_hold", "dropped")
                .map { status -> obj("name" to status, "size" to rates(this, type).count { it.str("status") == status }) }
        }))
    }

    private fun toggle(o: JsonObject, k: String, id: Long, on: Boolean): JsonObject {
        val list = o.getAsJsonArray(k) ?: JsonArray().also { o.add(k, it) }
        list.removeAll { it.asLong == id }
        if (on) list.add(id)
        return obj("success" to true)
    }

    private fun favs(user: Long, type: String) = find("users", user).getAsJsonObject("favourites")?.let { ids(it, type) }.orEmpty()
    private fun isFav(user: Long?, type: String, id: Long) = user != null && id in favs(user, type)

    private fun setRate(r: JsonObject, fields: JsonObject) {
        for ((k, v) in fields.entrySet()) if (k != "id" && k != "user_id") r.add(k, v)
        r.addProperty("updated_at", now())
    }
    private fun rate(id: Long, user: Long) = find("rates", id).also { if (it.long("user_id") != user) throw Fail(403) }

    private fun other(m: JsonObject, me: Long) = if (m.long("from") == me) m.long("to") else m.long("from")
    /** The messages of [me], with the user of the nickname [target] only when given. */
    private fun messages(me: Long, target: String? = null) = objs("messages").filter { it.long("from") == me || it.long("to") == me }
        .filter { target == null || find("users", other(it, me)).str("nickname") == target }

    private companion object {
        /** The collections of the ids in references ("manga": 1), lists ("friends": [3, 4]) and favourites. */
        val REFS = mapOf("manga" to "mangas", "ranobe" to "mangas", "anime" to "animes", "character" to "characters", "person" to "people",
            "mangaka" to "people", "user" to "users", "from" to "users", "to" to "users", "similar" to "mangas", "friends" to "users",
            "members" to "users", "clubs" to "clubs")
        /** The lists of the favourites answer by the type they are kept under. */
        val FAVOURITES = mapOf("manga" to "mangas", "ranobe" to "ranobe", "character" to "characters", "person" to "people", "mangaka" to "mangakas")
    }
}
