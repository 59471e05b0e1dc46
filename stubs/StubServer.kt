// A stand-in for the site's JSON API, for tests and the start command: JDK HttpServer + Gson over an in-memory copy of seed.json.
package stubs

import com.google.gson.*
import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.time.*
import java.util.zip.*

class StubServer(seed: File = File("stubs/seed.json")) : AutoCloseable {
    private class Fail(val code: Int) : Exception()

    private val gson = Gson()
    private val db = JsonParser.parseString(seed.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        for (k in REFS.values.toSet()) objs(k).forEach {
            it.addProperty("url", "/$k/${it["id"]}")
            it.add("image", obj("original" to "/system/$k/${it["id"]}.png"))
        }
        objs("users").forEach { it.addProperty("avatar", "/system/users/${it["id"]}.png") }
        objs("clubs").forEach { it.add("logo", it["image"]) }
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val body = try {
            route(ex)
        } catch (e: Fail) {
            return ex.sendResponseHeaders(e.code, -1)
        }
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        if (path.startsWith("/system/")) return png(path)
        // "GET mangas/#/roles" for /api/mangas/1/roles
        val s = path.removePrefix("/api").split('/').drop(1)
        val key = ex.requestMethod + " " + if (s.size > 1 && s[0] in setOf("favorites", "dialogs")) s[0] + "/*"
            else s.joinToString("/") { if (it.toLongOrNull() == null) it else "#" }
        val id = s.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val q = params(ex.requestURI.rawQuery)
        fun <T> page(list: List<T>) = q["limit"]?.let { list.chunked(it.toInt()).getOrNull((q["page"]?.toInt() ?: 1) - 1).orEmpty() } ?: list
        fun matching(k: String, vararg fields: String) = objs(k).filter { o -> fields.all { o.str(it) == q[it] } }
        val post = ex.requestMethod == "POST"
        val viewer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { db.getAsJsonObject("tokens")[it]?.asLong }
        val me by lazy { viewer ?: throw Fail(401) }
        val body by lazy { JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject }
        // The token branch below returns only access_token for any code found in the data's codes
        // and ignores client id, secret, grant type and redirect URI. An OAuth 2.0 token endpoint
        // must also return token_type, and it answers an unknown code with 400 and an
        // invalid_grant error body rather than this bodiless 401.
        return when (key) {
            "POST oauth/token" -> obj("access_token" to (db.getAsJsonObject("codes").remove(params(ex.requestBody.reader().readText())["code"]) ?: throw Fail(401)))
            "GET users/whoami" -> user(me, me)
            "GET mangas", "GET ranobe" -> {
                val list = objs("mangas").filter { m ->
                    m.str("kind").endsWith("novel") == (s[0] == "ranobe") &&
                        q["publisher"].let { p -> p == null || m.getAsJsonArray("publishers").any { it.asJsonObject.str("id") == p } }
                }.map(::brief)
                page(when (q["order"]) {
                    "popularity" -> list.sortedByDescending { it.str("score").toDouble() }
                    "random" -> list.shuffled()
                    else -> list
                })
            }
            "GET mangas/#", "GET characters/#", "GET people/#" -> find(s[0], id).deepCopy().apply {
                for (type in FAVOURITES.keys) if (REFS[type] == s[0] && id in favs(viewer, type)) {
                    addProperty(if (s[0] == "people") "${type}_favoured" else "favoured", true)
                }
                getAsJsonArray("works")?.let { add("works", gson.toJsonTree(it.map(::expand))) }
            }
            "GET mangas/#/franchise" -> obj("nodes" to ids(find("mangas", id), "franchise").map { brief(find("mangas", it)).apply {
                val date = LocalDate.parse(str("aired_on"))
                add("image_url", getAsJsonObject("image")["original"])
                addProperty("date", date.toEpochDay() * 86400)
                addProperty("year", date.year)
            } })
            "GET comments" -> page(matching("comments", "commentable_id", "commentable_type").map(::expand))
            "GET v2/user_rates" -> matching("rates", "user_id", "target_id", "target_type")
            "POST v2/user_rates", "PATCH v2/user_rates/#" -> (if (post) insert("rates", obj("user_id" to me)) else rate(id, me)).also {
                setRate(it, body.getAsJsonObject("user_rate"))
            }
            "DELETE v2/user_rates/#" -> db.getAsJsonArray("rates").remove(rate(id, me))
            "POST v2/user_rates/#/increment" -> rate(id, me).also { r ->
                val k = if (r.str("target_type") == "Anime") "episodes" else "chapters"
                setRate(r, obj(k to (r[k]?.asInt ?: 0) + 1))
            }
            "GET users/#" -> user(id, viewer)
            "GET users/#/anime_rates", "GET users/#/manga_rates" -> {
                val type = s[2].substringBefore('_')
                page(rates(id, type).map { r -> r.deepCopy().apply { add(type, brief(find(type + "s", r.long("target_id")))) } })
            }
            "GET users/#/clubs" -> objs("clubs").filter { id in ids(it, "members") }.map(::brief)
            "GET users/#/favourites" -> FAVOURITES.entries.associate { (type, list) ->
                list to favs(id, type).map { brief(find(REFS.getValue(type), it)).apply { add("image", getAsJsonObject("image")["original"]) } }
            }
            "POST friends/#", "DELETE friends/#" -> toggle(find("users", me), "friends", id, post)
            "POST favorites/*", "DELETE favorites/*" -> toggle(find("users", me).getAsJsonObject("favourites"), (s.getOrNull(3) ?: s[1]).lowercase(), id, post)
            "GET dialogs" -> messages(me).sortedByDescending { it.long("id") }.distinctBy { other(it, me) }
                .map { obj("target_user" to brief(find("users", other(it, me))), "message" to expand(it)) }
            "GET dialogs/*" -> messages(me, s[1]).map(::expand)
            "DELETE dialogs/*" -> messages(me, s[1]).let { list -> db.getAsJsonArray("messages").removeAll { it in list } }
            "POST messages" -> body.getAsJsonObject("message").let { m ->
                expand(insert("messages", obj("from" to me, "to" to m["to_id"], "body" to m["body"], "created_at" to now())))
            }
            "GET clubs/#" -> find("clubs", id).deepCopy().apply { if (viewer in ids(this, "members")) addProperty("user_role", "member") }
            "GET clubs/#/images" -> page(ids(find("clubs", id), "images").map { obj("original_url" to "/system/club_images/$it.png") })
            "POST clubs/#/join", "POST clubs/#/leave" -> toggle(find("clubs", id), "members", me, s[2] == "join")
            // An entry's list of ids or of entries with references, like "GET mangas/#/roles"
            else -> {
                // Only the keys above and three-segment GETs are served. Any other path gets a 404
                // with no body, where the site serves many more endpoints.
                if (s.size != 3 || ex.requestMethod != "GET") throw Fail(404)
                val list = find(s[0], id).getAsJsonArray(s[2]) ?: JsonArray()
                page(list.map { REFS[s[2]]?.let { k -> brief(find(k, it.asLong)) } ?: expand(it) })
            }
        }
    }

    // A PNG of one colour from the path
    private fun png(path: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        fun chunk(type: String, data: ByteArray) {
            val typed = type.toByteArray() + data
            out.writeInt(data.size)
            out.write(typed)
            out.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val row = byteArrayOf(0) + ByteArray(60 * 3) { (path.hashCode() shr (16 - 8 * (it % 3))).toByte() }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", byteArrayOf(0, 0, 0, 60, 0, 0, 0, 90, 8, 2, 0, 0, 0))
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { d -> repeat(90) { d.write(row) } } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return bytes.toByteArray()
    }

    private fun JsonObject.long(k: String) = get(k).asLong
    private fun JsonObject.str(k: String) = get(k).asString
    private fun obj(vararg p: Pair<String, Any?>) = gson.toJsonTree(mapOf(*p)).asJsonObject
    private fun objs(k: String) = db.getAsJsonArray(k).map { it.asJsonObject }
    private fun ids(o: JsonObject, k: String) = o.getAsJsonArray(k)?.map { it.asLong }.orEmpty()
    private fun find(k: String, id: Long) = objs(k).find { it.long("id") == id } ?: throw Fail(404)
    private fun now() = OffsetDateTime.now().toString()
    private fun params(s: String?) = s.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun insert(k: String, o: JsonObject) = o.also {
        it.addProperty("id", objs(k).maxOf { e -> e.long("id") } + 1)
        db.getAsJsonArray(k).add(it)
    }

    private fun brief(o: JsonObject) = JsonObject().apply { for ((k, v) in o.entrySet()) if (!v.isJsonArray) add(k, v) }
    // Puts entries in place of references; a history entry's becomes its "target".
    private fun expand(e: JsonElement) = e.asJsonObject.deepCopy().apply {
        for ((k, list) in REFS) get(k)?.let { add(if (has("description")) "target" else k, brief(find(list, it.asLong))) }
    }

    private fun rates(user: Long, type: String) = objs("rates").filter { it.long("user_id") == user && it.str("target_type").equals(type, true) }
    private fun user(id: Long, viewer: Long?) = find("users", id).deepCopy().apply {
        addProperty("in_friends", viewer != null && id in ids(find("users", viewer), "friends"))
        add("stats", obj("statuses" to listOf("anime", "manga").associateWith { type ->
            rates(id, type).groupingBy { it.str("status") }.eachCount().map { (name, size) -> obj("name" to name, "size" to size) }
        }))
    }

    private fun toggle(o: JsonObject, k: String, id: Long, on: Boolean) = (o.getAsJsonArray(k) ?: JsonArray().also { o.add(k, it) }).apply {
        removeAll { it.asLong == id }
        if (on) add(id)
    }

    private fun favs(user: Long?, type: String) = user?.let { find("users", it).getAsJsonObject("favourites") }?.let { ids(it, type) }.orEmpty()

    private fun setRate(r: JsonObject, fields: JsonObject) {
        for ((k, v) in fields.entrySet()) r.add(k, v)
        r.addProperty("updated_at", now())
    }
    private fun rate(id: Long, user: Long) = find("rates", id).also { if (it.long("user_id") != user) throw Fail(403) }

    private fun other(m: JsonObject, me: Long) = if (m.long("from") == me) m.long("to") else m.long("from")
    private fun messages(me: Long, target: String? = null) = objs("messages").filter { it.long("from") == me || it.long("to") == me }
        .filter { target == null || find("users", other(it, me)).str("nickname") == target }

    private companion object {
        // Where the ids of references ("manga": 1) and lists ("friends": [3, 4]) point
        val REFS = mapOf("manga" to "mangas", "ranobe" to "mangas", "anime" to "animes", "character" to "characters", "person" to "people",
            "mangaka" to "people", "user" to "users", "from" to "users", "to" to "users", "similar" to "mangas", "friends" to "users",
            "members" to "users", "clubs" to "clubs")
        val FAVOURITES = mapOf("manga" to "mangas", "ranobe" to "ranobe", "character" to "characters", "person" to "people", "mangaka" to "mangakas")
    }
}
