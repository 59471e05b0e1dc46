// A stand-in for the site's JSON API, for tests and the start command: JDK HttpServer + Gson over an in-memory copy of seed.json.
package stubs

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO

class StubServer(seed: File = File("stubs/seed.json")) : AutoCloseable {
    private class Fail(val code: Int, message: String = "Not found") : Exception(message)

    private val gson = Gson()
    private val db = JsonParser.parseString(seed.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    init {
        System.setProperty("java.awt.headless", "true")
        for (k in REFS.values) objs(k).forEach {
            it.addProperty("url", "/$k/${it["id"]}")
            it.add("image", obj("original" to "/system/$k/${it["id"]}.png"))
        }
        objs("users").forEach { it.addProperty("avatar", "/system/users/${it["id"]}.png") }
        objs("clubs").forEach { it.add("logo", obj("original" to "/system/clubs/${it["id"]}.png")) }
        objs("rates").forEach(::fillRate)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val image = ex.requestURI.path.startsWith("/system/")
        val (code, body) = try {
            if (image) 200 to png(ex.requestURI.path) else route(ex)?.let { 200 to it } ?: (204 to null)
        } catch (e: Fail) {
            e.code to obj("message" to e.message)
        } catch (e: Exception) {
            400 to obj("message" to e.toString())
        }
        val bytes = body as? ByteArray ?: body?.let { gson.toJson(it).toByteArray() }
        ex.responseHeaders.add("Content-Type", if (image) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let(ex.responseBody::write)
    }

    private fun png(path: String): ByteArray {
        val img = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, 60, 90) }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** The body to answer with 200, or null for 204. */
    private fun route(ex: HttpExchange): Any? {
        val s = ex.requestURI.path.trim('/').split('/')
        val q = params(ex.requestURI.rawQuery)
        // "GET api/mangas/#/roles"; favorites and dialogs also take words: "POST api/favorites/*"
        val key = ex.requestMethod + " " + (if (s.size > 2 && s[1] in setOf("favorites", "dialogs")) s.take(2) + "*"
            else s.map { if (it.toLongOrNull() == null) it else "#" }).joinToString("/")
        val id = s.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val post = key.startsWith("POST")
        val viewer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { db.getAsJsonObject("tokens")[it]?.asLong }
        val me by lazy { viewer ?: throw Fail(401, "Unauthorized") }
        val manga by lazy { find("mangas", id) }
        val body by lazy { JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject }
        return when (key) {
            "POST oauth/token" -> {
                val user = db.getAsJsonObject("codes").remove(params(ex.requestBody.reader().readText())["code"] ?: "") ?: throw Fail(401, "invalid_grant")
                val token = UUID.randomUUID().toString()
                db.getAsJsonObject("tokens").add(token, user)
                obj("access_token" to token, "token_type" to "Bearer")
            }
            "GET api/users/whoami" -> user(me, me)
            "GET api/mangas", "GET api/ranobe" -> {
                val list = objs("mangas").filter { m ->
                    (m.str("kind") in setOf("light_novel", "novel")) == (s[1] == "ranobe") &&
                        q["publisher"].let { p -> p == null || m.getAsJsonArray("publishers").any { it.asJsonObject.long("id") == p.toLong() } }
                }
                page(when (q["order"]) {
                    "popularity" -> list.sortedByDescending { it.str("score")!!.toDouble() }
                    "random" -> list.shuffled()
                    else -> list
                }.map(::brief), q)
            }
            "GET api/mangas/#" -> manga.deepCopy().apply {
                listOf("roles", "similar", "related", "franchise", "external_links").forEach { remove(it) }
                addProperty("favoured", isFav(viewer, "mangas", id) || isFav(viewer, "ranobe", id))
            }
            "GET api/mangas/#/roles", "GET api/mangas/#/related" -> manga.getAsJsonArray(s[3]).map(::expand)
            "GET api/mangas/#/similar" -> ids(manga, "similar").map { brief(find("mangas", it)) }
            "GET api/mangas/#/external_links" -> manga["external_links"] ?: JsonArray()
            "GET api/mangas/#/franchise" -> obj("nodes" to ids(manga, "franchise").map { brief(find("mangas", it)).apply {
                val date = LocalDate.parse(str("aired_on"))
                add("image_url", getAsJsonObject("image")["original"])
                addProperty("date", date.toEpochDay() * 86400)
                addProperty("year", date.year)
            } })
            "GET api/comments" -> page(objs("comments").filter {
                it.long("commentable_id") == q["commentable_id"]?.toLong() && it.str("commentable_type") == q["commentable_type"]
            }.map { pick(it, "id", "body", "created_at").apply { add("user", userBrief(it.long("user_id")!!)) } }, q)
            "GET api/v2/user_rates" -> objs("rates").filter {
                it.long("user_id") == q["user_id"]?.toLong() && it.long("target_id") == q["target_id"]?.toLong() && it.str("target_type") == q["target_type"]
            }
            "POST api/v2/user_rates" -> obj("id" to objs("rates").maxOf { it.long("id")!! } + 1, "user_id" to me).also { r ->
                fillRate(r)
                setRate(r, body)
                find(if (r.str("target_type") == "Anime") "animes" else "mangas", r.long("target_id")!!)
                db.getAsJsonArray("rates").add(r)
            }
            "PATCH api/v2/user_rates/#" -> rate(id, me).also { setRate(it, body) }
            "DELETE api/v2/user_rates/#" -> db.getAsJsonArray("rates").remove(rate(id, me)).let { null }
            "POST api/v2/user_rates/#/increment" -> rate(id, me).also { r ->
                val k = if (r.str("target_type") == "Anime") "episodes" else "chapters"
                r.addProperty(k, r[k].asInt + 1)
                r.addProperty("updated_at", now())
            }
            "GET api/users/#" -> user(id, viewer)
            "GET api/users/#/anime_rates", "GET api/users/#/manga_rates" -> {
                val type = s[3].substringBefore('_')
                find("users", id)
                objs("rates").filter { it.long("user_id") == id && it.str("target_type").equals(type, true) }.take(q["limit"]?.toInt() ?: 5000)
                    .map { r -> r.deepCopy().apply { add(type, brief(find(REFS.getValue(type), r.long("target_id")!!))) } }
            }
            "GET api/users/#/friends" -> page(ids(find("users", id), "friends").map(::userBrief), q)
            "GET api/users/#/clubs" -> find("users", id).let { objs("clubs").filter { id in ids(it, "members") }.map { pick(it, "id", "name", "logo") } }
            "GET api/users/#/favourites" -> FAV_LISTS.mapValues { (k, list) ->
                favs(id, k).map { find(list, it.asLong).let { o -> pick(o, "id", "name", "russian").apply { add("image", o.getAsJsonObject("image")["original"]) } } }
            }
            "GET api/users/#/history" -> page(find("users", id).getAsJsonArray("history").map(::expand), q)
            "POST api/friends/#", "DELETE api/friends/#" -> {
                toggle(find("users", me), "friends", find("users", id).long("id")!!, post)
                obj("notice" to if (post) "Added to friends" else "Removed from friends")
            }
            "POST api/favorites/*", "DELETE api/favorites/*" -> {
                val k = favKey(s.getOrNull(4) ?: s[2]).takeIf { it in FAV_LISTS } ?: throw Fail(404)
                toggle(find("users", me).getAsJsonObject("favourites"), k, find(FAV_LISTS.getValue(k), s[3].toLong()).long("id")!!, post)
                obj("success" to true)
            }
            "GET api/dialogs" -> thread(me, null).distinctBy { other(it, me) }.map { obj("target_user" to userBrief(other(it, me)), "message" to message(it)) }
            "GET api/dialogs/*", "DELETE api/dialogs/*" -> {
                val target = objs("users").find { it.str("nickname") == s[2] || it.str("id") == s[2] } ?: throw Fail(404)
                val list = thread(me, target.long("id"))
                if (key.startsWith("GET")) list.map(::message) else {
                    db.getAsJsonArray("messages").removeAll { it in list }
                    obj("notice" to "Dialog deleted")
                }
            }
            "POST api/messages" -> {
                val f = body.getAsJsonObject("message")
                val m = obj("id" to objs("messages").maxOf { it.long("id")!! } + 1, "from_id" to me, "to_id" to find("users", f.long("to_id")!!)["id"],
                    "body" to f["body"], "created_at" to now())
                db.getAsJsonArray("messages").add(m)
                message(m)
            }
            "GET api/clubs/#" -> find("clubs", id).let { c ->
                pick(c, "id", "name", "logo", "description", "topic_id").apply { if (viewer in ids(c, "members")) addProperty("user_role", "member") }
            }
            "GET api/clubs/#/members" -> page(ids(find("clubs", id), "members").map(::userBrief), q)
            "GET api/clubs/#/images" -> page(ids(find("clubs", id), "images").map {
                obj("id" to it, "original_url" to "/system/club_images/$it.png", "preview_url" to "/system/club_images/$it-preview.png")
            }, q)
            "GET api/clubs/#/clubs" -> ids(find("clubs", id), "clubs").map { pick(find("clubs", it), "id", "name", "logo") }
            "POST api/clubs/#/join", "POST api/clubs/#/leave" -> obj("success" to true).also { toggle(find("clubs", id), "members", me, s[3] == "join") }
            "GET api/characters/#" -> find("characters", id).deepCopy().apply { addProperty("favoured", isFav(viewer, "characters", id)) }
            "GET api/people/#" -> find("people", id).deepCopy().apply {
                for (k in listOf("person", "mangaka", "seyu", "producer")) addProperty("${k}_favoured", isFav(viewer, favKey(k), id))
                add("works", gson.toJsonTree(getAsJsonArray("works").map(::expand)))
            }
            else -> throw Fail(404)
        }
    }

    private fun JsonObject.long(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asLong
    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun obj(vararg p: Pair<String, Any?>) = gson.toJsonTree(mapOf(*p)).asJsonObject
    private fun pick(o: JsonObject, vararg keys: String) = JsonObject().apply { keys.forEach { k -> o[k]?.let { add(k, it) } } }
    private fun objs(k: String) = db.getAsJsonArray(k).map { it.asJsonObject }
    private fun ids(o: JsonObject, k: String) = o.getAsJsonArray(k)?.map { it.asLong }.orEmpty()
    private fun find(k: String, id: Long) = objs(k).find { it.long("id") == id } ?: throw Fail(404)
    private fun now() = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))
    private fun params(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { p -> p.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it[1] } }
    private fun <T> page(list: List<T>, q: Map<String, String>): List<T> {
        val limit = q["limit"]?.toInt() ?: 10
        return list.drop(((q["page"]?.toInt() ?: 1) - 1) * limit).take(limit)
    }

    private fun brief(o: JsonObject) = pick(o, "id", "name", "russian", "image", "url", "kind", "score", "status", "volumes", "chapters", "episodes", "aired_on", "released_on")
    private fun userBrief(id: Long) = pick(find("users", id), "id", "nickname", "avatar")
    /** Turns the seed's references ("manga": 1, "person": 7, ...) into brief objects; a history entry's into its "target". */
    private fun expand(e: JsonElement) = e.asJsonObject.deepCopy().apply {
        for ((k, list) in REFS) long(k)?.let { add(if (has("description")) "target" else k, brief(find(list, it))) }
    }

    private fun user(id: Long, viewer: Long?): JsonObject {
        val rates = objs("rates").filter { it.long("user_id") == id }
        val statuses = listOf("anime", "manga").associateWith { t ->
            listOf("planned", "watching", "rewatching", "completed", "on_hold", "dropped")
                .map { st -> obj("name" to st, "size" to rates.count { it.str("target_type").equals(t, true) && it.str("status") == st }) }
        }
        return pick(find("users", id), "id", "nickname", "avatar", "name", "common_info", "about").apply {
            addProperty("in_friends", viewer != null && id in ids(find("users", viewer), "friends"))
            add("stats", obj("statuses" to statuses))
        }
    }

    private fun toggle(o: JsonObject, k: String, id: Long, on: Boolean) {
        val a = o.getAsJsonArray(k) ?: JsonArray().also { o.add(k, it) }
        a.removeAll { it.asLong == id }
        if (on) a.add(id)
    }

    private fun favs(user: Long, k: String) = find("users", user).getAsJsonObject("favourites")?.getAsJsonArray(k) ?: JsonArray()
    /** The favourites list of a linked_type (Manga, Person, ...) or a person's kind (mangaka, seyu, ...). */
    private fun favKey(type: String) = type.lowercase().let { if (it == "person") "people" else if (it == "seyu" || it == "ranobe") it else it + "s" }
    private fun isFav(user: Long?, k: String, id: Long) = user != null && favs(user, k).any { it.asLong == id }

    private fun fillRate(r: JsonObject) = listOf("score" to 0, "episodes" to 0, "chapters" to 0, "volumes" to 0, "status" to "planned", "updated_at" to now())
        .forEach { (k, v) -> if (!r.has(k)) r.add(k, gson.toJsonTree(v)) }
    private fun setRate(r: JsonObject, body: JsonObject) {
        val f = body.getAsJsonObject("user_rate")
        for (k in listOf("target_id", "target_type", "score", "status", "chapters", "volumes", "episodes", "text")) f[k]?.let { r.add(k, it) }
        r.addProperty("updated_at", now())
    }
    private fun rate(id: Long, user: Long) = find("rates", id).also { if (it.long("user_id") != user) throw Fail(403, "Forbidden") }

    private fun other(m: JsonObject, me: Long) = if (m.long("from_id") == me) m.long("to_id")!! else m.long("from_id")!!
    private fun thread(me: Long, target: Long?) = objs("messages").filter { it.long("from_id") == me || it.long("to_id") == me }
        .filter { target == null || other(it, me) == target }.sortedByDescending { it.long("id") }
    private fun message(m: JsonObject) = pick(m, "id", "body", "created_at").apply {
        add("from", userBrief(m.long("from_id")!!))
        add("to", userBrief(m.long("to_id")!!))
    }

    private companion object {
        val REFS = mapOf("manga" to "mangas", "anime" to "animes", "character" to "characters", "person" to "people")
        /** The lists of the favourites answer and where their items live. */
        val FAV_LISTS = mapOf("animes" to "animes", "mangas" to "mangas", "ranobe" to "mangas", "characters" to "characters",
            "people" to "people", "mangakas" to "people", "seyu" to "people", "producers" to "people")
    }
}
