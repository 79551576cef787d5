/*
 * A stand-in for the user's laptop program, which is not part of this project. It serves on
 * 127.0.0.1 only, with the port and key it is given, and answers the app's calls from its own
 * state in memory: transcription (a take's bytes read as words), typing, the assistant, and the
 * document server's documents, timeline, outline and speech reply.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LaptopKt -Dexec.args="PORT KEY"
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class Laptop(private val key: String, port: Int = 0) {

    data class Doc(val name: String, val folder: String, val text: String, val mode: String)
    class Entry(val n: Int, val at: Double, val kind: String, val text: String, val audio: String?)
    class Walk(val name: String, val at: Double) {
        val entries = mutableListOf<Entry>()
        val audio = mutableMapOf<String, ByteArray>()
    }
    class Section(val id: String, val label: String, val level: Int, val from: Int, val to: Int)
    private class Refused(why: String) : Exception(why)

    /** What the laptop typed, in order. */
    val typed = mutableListOf<String>()
    private val docs = mutableListOf<Doc>()
    private var current = ""
    private val undos = ArrayDeque<Pair<String, Pair<List<Doc>, String>>>()
    private val walks = mutableListOf<Walk>()
    private var walking: Walk? = null
    private val waiting = ArrayDeque<ByteArray>()
    private var spoken: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val address: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex -> synchronized(this) { answer(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        var code = 200
        val out: Any? = if (ex.requestHeaders.getFirst("X-Telvavan-Key") != key) {
            code = 403; JSONObject().put("refused", "Wrong key")
        } else try {
            route(ex, body) ?: JSONObject().put("refused", "No ${ex.requestURI.path}").also { code = 404 }
        } catch (e: Refused) {
            code = 409; JSONObject().put("refused", e.message)
        }
        if (out == Unit) { ex.sendResponseHeaders(204, -1); ex.close(); return }
        val bytes = if (out is ByteArray) out else out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "audio/wav" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The answer: a JSONObject, audio bytes, Unit for nothing waiting, or null for no such thing. */
    private fun route(ex: HttpExchange, body: ByteArray): Any? {
        val said = String(body, Charsets.UTF_8)
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = ex.requestURI.path
        val named = q["walk"]?.let { n -> walks.find { it.name == n } ?: return null } ?: walking
        return when (path) {
            "/transcribe" -> JSONObject().put("text", said.trim { it.isWhitespace() || it == '\u0000' })
            "/type" -> { if (said.isNotEmpty()) typed.add(said); JSONObject().put("typed", typed.size) }
            "/bobby" -> Regex("""^note\b[\s,.:]*""", RegexOption.IGNORE_CASE).find(said)
                ?.let {
                    say(said.substring(it.range.last + 1)) ?: throw Refused("No document is open")
                    JSONObject().put("changed", true)
                }
                ?: JSONObject().put("said", "You asked: ${said.trim()}")
            "/health" -> JSONObject().put("state", if (waiting.isEmpty()) "idle" else "speaking")
                .put("article", current).put("mode", doc()?.mode ?: "").put("waiting", waiting.size)
                .put("spoken", spoken ?: JSONObject.NULL).put("last", undos.lastOrNull()?.first ?: JSONObject.NULL)
                .put("settling", JSONObject.NULL)
            "/article" -> if (ex.requestMethod == "POST") {
                val d = doc() ?: return null
                edit("save") { put(d.copy(text = said)) }
                JSONObject().put("name", d.name)
            } else doc()?.let { JSONObject().put("text", it.text).put("name", it.name).put("head", head(it.text)) }
            "/say" -> JSONObject().put("n", say(said) ?: return null)
            "/documents" -> JSONObject().put("current", current).put("documents", JSONArray(docs.map {
                JSONObject().put("name", it.name).put("folder", it.folder).put("mode", it.mode)
                    .put("title", head(it.text).ifEmpty { it.name.substringAfterLast('/') })
            }))
            "/open" -> find(said)?.let { current = it.name; JSONObject().put("current", current) }
            "/new" -> {
                if (said.isBlank() || find(said) != null) throw Refused("There is already a $said")
                edit("new $said") { docs.add(Doc(said, said.substringBeforeLast('/', ""), "", "write")); current = said }
                JSONObject().put("current", current)
            }
            "/rename" -> {
                val j = JSONObject(said)
                val d = find(j.getString("name")) ?: return null
                val to = j.getString("to")
                edit("rename ${d.name}") {
                    docs[docs.indexOf(d)] = d.copy(name = to, folder = to.substringBeforeLast('/', ""))
                    if (current == d.name) current = to
                }
                JSONObject().put("current", current)
            }
            "/delete" -> find(said)?.let { d ->
                edit("delete ${d.name}") { docs.remove(d); if (current == d.name) current = docs.firstOrNull()?.name ?: "" }
                JSONObject().put("deleted", d.name).put("current", current)
            }
            "/mode" -> doc()?.let { edit("mode $said") { put(it.copy(mode = said)) }; JSONObject().put("mode", said) }
            "/undo" -> {
                val (what, state) = undos.removeLastOrNull() ?: throw Refused("Nothing to undo")
                docs.clear(); docs.addAll(state.first); current = state.second
                JSONObject().put("undone", what)
            }
            "/segment" -> {
                val w = walk()
                val name = "segment-${w.entries.size + 1}.wav"
                w.audio[name] = body
                JSONObject().put("n", note("recording", name, name))
            }
            "/flush" -> {
                val ended = walking?.name
                walking = null; waiting.clear()
                JSONObject().put("ended", ended ?: JSONObject.NULL)
            }
            "/walks" -> JSONObject().put("walks", JSONArray(walks.map { w ->
                fun count(k: String) = w.entries.count { it.kind == k }
                JSONObject().put("name", w.name).put("at", w.at)
                    .put("seconds", (w.entries.lastOrNull()?.at ?: w.at) - w.at).put("said", count("said"))
                    .put("operations", count("structure")).put("recordings", count("recording"))
            }))
            "/timeline" -> {
                val since = q["since"]?.toIntOrNull() ?: 0
                JSONObject().put("entries", JSONArray((named?.entries ?: emptyList()).filter { it.n > since }.map {
                    JSONObject().put("n", it.n).put("at", it.at).put("kind", it.kind).put("text", it.text)
                        .put("audio", it.audio ?: JSONObject.NULL)
                }))
            }
            "/testaudio" -> { waiting.add(tone()); JSONObject().put("waiting", waiting.size) }
            "/speech" -> waiting.removeFirstOrNull() ?: Unit
            "/skeleton" -> JSONObject().put("nodes", JSONArray(nest(sections(lines()), 0)))
            "/structure" -> {
                val j = JSONObject(said)
                val node = section(j.optString("node"))
                when (j.optString("op")) {
                    "delete" -> JSONObject().put("did", rearrange(node, null, null))
                    "move" -> JSONObject().put("did",
                        rearrange(node, section(j.optString("target")), j.optString("where")))
                    else -> throw Refused("No such operation: ${j.optString("op")}")
                }
            }
            "/shape" -> {
                val s = JSONObject(said).optString("said").trim()
                val move = Regex("""^move (.+) (before|after) (.+)$""", RegexOption.IGNORE_CASE).find(s)
                val delete = Regex("""^delete (.+)$""", RegexOption.IGNORE_CASE).find(s)
                JSONObject().put("did", when {
                    move != null -> move.groupValues.let { rearrange(labelled(it[1]), labelled(it[3]), it[2].lowercase()) }
                    delete != null -> rearrange(labelled(delete.groupValues[1]), null, null)
                    else -> throw Refused("Cannot place \"$s\"")
                })
            }
            "/propose" -> {
                val lines = lines()
                val all = sections(lines)
                if (all.isEmpty()) throw Refused("No headings to arrange")
                val top = all.filter { it.level == all.minOf { s -> s.level } }
                val parts = lines.subList(0, top.first().from) +
                    top.sortedBy { it.label.lowercase() }.flatMap { lines.subList(it.from, it.to) }
                JSONObject().put("after", parts.joinToString("\n"))
            }
            "/shaped" -> {
                val d = doc() ?: return null
                if (said.isBlank()) throw Refused("Nothing to put in place")
                edit("shaped") { put(d.copy(text = said)) }
                JSONObject().put("did", "shaped").put("n", note("structure", "shaped", null))
            }
            else -> if (path.startsWith("/audio/")) {
                named?.audio?.get(URLDecoder.decode(path.removePrefix("/audio/"), "UTF-8"))
            } else null
        }
    }

    private fun doc() = find(current)
    private fun find(name: String) = docs.find { it.name == name.trim() }
    private fun put(d: Doc) { docs[docs.indexOfFirst { it.name == d.name }] = d }

    /** Remembers the state before a change, so /undo can put it back. */
    private fun edit(what: String, change: () -> Unit) {
        undos.addLast(what to (docs.toList() to current))
        change()
    }

    /** Adds words to the current document; the entry's number, or null with no document. */
    private fun say(words: String): Int? {
        val d = doc() ?: return null
        val t = words.trim()
        edit("say") { put(d.copy(text = if (d.text.isEmpty() || d.text.endsWith("\n") || d.text.endsWith(" ")) d.text + t else "${d.text} $t")) }
        spoken = t
        return note("said", t, null)
    }

    private fun walk() = walking ?: Walk("walk-${walks.size + 1}", now()).also { walks.add(it); walking = it }
    private fun now() = System.currentTimeMillis() / 1000.0
    private fun note(kind: String, text: String, audio: String?): Int {
        val w = walk()
        return Entry(w.entries.size + 1, now(), kind, text, audio).also { w.entries.add(it) }.n
    }

    private fun head(text: String) = sections(text.lines()).firstOrNull()?.label ?: ""
    private fun lines() = (doc() ?: throw Refused("No document is open")).text.trimEnd('\n').lines()

    /** Each heading's section: its lines up to the next heading of the same level or higher. */
    private fun sections(lines: List<String>): List<Section> {
        val heads = lines.withIndex().mapNotNull { (i, l) ->
            Regex("""^\s*(#{1,6})\s+(.*)$""").find(l)?.let { Triple(i, it.groupValues[1].length, it.groupValues[2].trim()) }
        }
        return heads.mapIndexed { k, (i, level, label) ->
            val end = heads.drop(k + 1).firstOrNull { it.second <= level }?.first ?: lines.size
            Section("h${k + 1}", label, level, i, end)
        }
    }

    private fun nest(all: List<Section>, depth: Int): List<JSONObject> = all.filter { s ->
        all.none { o -> o !== s && s.from > o.from && s.from < o.to }
    }.map { s ->
        val inside = all.filter { it.from > s.from && it.from < s.to }
        JSONObject().put("id", s.id).put("kind", "heading").put("label", s.label).put("depth", depth)
            .put("children", JSONArray(nest(inside, depth + 1)))
    }

    private fun section(id: String) = sections(lines()).find { it.id == id } ?: throw Refused("No node $id")
    private fun labelled(label: String) =
        sections(lines()).find { it.label.equals(label.trim(), true) } ?: throw Refused("No heading \"$label\"")

    /** Moves [a] before or after [b], or deletes it when [b] is null; says what it did. */
    private fun rearrange(a: Section, b: Section?, where: String?): String {
        val lines = lines().toMutableList()
        val part = lines.subList(a.from, a.to).toList()
        if (b != null && (b.from in a.from until a.to)) throw Refused("Cannot move ${a.label} into itself")
        if (b != null && where != "before" && where != "after") throw Refused("Move it before or after")
        val at = if (b == null) -1 else if (where == "before") b.from else b.to
        lines.subList(a.from, a.to).clear()
        if (b != null) lines.addAll(if (at > a.from) at - part.size else at, part)
        val did = if (b == null) "deleted ${a.label}" else "moved ${a.label} $where ${b.label}"
        edit(did) { put(doc()!!.copy(text = lines.joinToString("\n"))) }
        note("structure", did, null)
        return did
    }

    /** A fifth of a second of 440 Hz as 16-bit mono wav. */
    private fun tone(rate: Int = 8000): ByteArray {
        val n = rate / 5
        val out = ByteArrayOutputStream()
        fun le(v: Int, size: Int) = repeat(size) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + 2 * n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(2 * rate, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(2 * n, 4)
        repeat(n) { le((8000 * sin(2 * Math.PI * 440 * it / rate)).toInt(), 2) }
        return out.toByteArray()
    }
}

fun main(args: Array<String>) {
    val laptop = Laptop(args.getOrElse(1) { "key" }, args.getOrElse(0) { "8001" }.toInt())
    println("Stand-in laptop on ${laptop.address}, key ${args.getOrElse(1) { "key" }}")
}
