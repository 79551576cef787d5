package com.telvavan

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import org.json.JSONObject

/**
 * Talks to the Say Desk server.
 *
 * Every host check goes through [Trust].
 */
object Api {

    data class Health(
        val state: String,
        val article: String,
        val mode: String,
        val waiting: Int,
        val spoken: String?,
        val last: String?,
        val settling: Double?,
    )

    data class Article(val text: String, val name: String, val head: String)

    fun health(c: Context): Health? {
        val j = get(c, "/health") ?: return null
        return Health(
            j.str("state") ?: "idle",
            j.str("article") ?: "",
            j.str("mode") ?: "",
            j.optInt("waiting", 0),
            j.str("spoken"),
            j.str("last"),
            if (j.isNull("settling")) null else j.optDouble("settling"),
        )
    }

    fun article(c: Context): Article? {
        val j = get(c, "/article") ?: return null
        return Article(j.str("text") ?: "", j.str("name") ?: "", j.str("head") ?: "")
    }

    fun save(c: Context, text: String): Boolean =
        post(c, "/article", text.toByteArray(), 30000) != null

    fun type(c: Context, said: String): Boolean =
        post(c, "/say", said.toByteArray(), 30000) != null

    // Documents ─────────────────────────────────────────────────────────────────

    /** A document as the server lists it. */
    data class Doc(val name: String, val folder: String, val title: String, val mode: String)

    /** The documents and the name of the current one, or null when there is no answer. */
    fun documents(c: Context): Pair<List<Doc>, String>? {
        val j = get(c, "/documents") ?: return null
        val a = j.optJSONArray("documents") ?: return null
        val docs = (0 until a.length()).map { i ->
            val d = a.getJSONObject(i)
            Doc(d.str("name") ?: "", d.str("folder") ?: "", d.str("title") ?: "",
                d.str("mode") ?: "")
        }
        return docs to (j.str("current") ?: "")
    }

    /** Open a document by name. */
    fun open(c: Context, name: String): Boolean =
        post(c, "/open", name.toByteArray(), 30000) != null

    /** Make a new document. Returns the current name, or null. */
    fun make(c: Context, name: String): String? =
        post(c, "/new", name.toByteArray(), 30000)?.str("current")

    /** Set the mode. */
    fun mode(c: Context, mode: String): Boolean =
        post(c, "/mode", mode.toByteArray(), 30000) != null

    /** Rename a document. Returns the current name, or null. */
    fun rename(c: Context, name: String, to: String): String? {
        val body = JSONObject().put("name", name).put("to", to).toString()
        return post(c, "/rename", body.toByteArray(), 30000)?.str("current")
    }

    /** Delete a document. True when the reply says it was deleted. */
    fun delete(c: Context, name: String): Boolean =
        post(c, "/delete", name.toByteArray(), 30000)?.has("deleted") == true

    /** Undo the last change. Returns what was undone, or null. */
    fun undo(c: Context): String? = post(c, "/undo", ByteArray(0), 30000)?.str("undone")

    // Timeline ──────────────────────────────────────────────────────────────────

    /** One timeline entry, with its recording if any. */
    data class Moment(
        val n: Int, val at: Double, val kind: String, val text: String, val audio: String?,
    )

    /** A recorded walk: when, how long, and what it holds. */
    data class Walked(
        val name: String, val at: Double, val seconds: Double,
        val said: Int, val operations: Int, val recordings: Int,
    )

    /** The recorded walks, or null. */
    fun walks(c: Context): List<Walked>? {
        val j = get(c, "/walks") ?: return null
        val a = j.optJSONArray("walks") ?: return null
        return (0 until a.length()).map { i ->
            val w = a.getJSONObject(i)
            Walked(w.str("name") ?: "", w.optDouble("at"), w.optDouble("seconds"),
                w.optInt("said"), w.optInt("operations"), w.optInt("recordings"))
        }
    }

    /** The entries of one walk, or those since an index. */
    fun timeline(c: Context, walk: String? = null, since: Int = 0): List<Moment>? {
        val q = when {
            walk != null -> "/timeline?walk=" + java.net.URLEncoder.encode(walk, "UTF-8")
            else -> "/timeline?since=$since"
        }
        val j = get(c, q) ?: return null
        val a = j.optJSONArray("entries") ?: return null
        return (0 until a.length()).map { i ->
            val e = a.getJSONObject(i)
            Moment(e.optInt("n"), e.optDouble("at"), e.str("kind") ?: "",
                e.str("\u0074\u0065\u0078\u0074") ?: "", e.str("audio"))
        }
    }

    /** One node of the document outline, flattened, with its depth. */
    data class Node(val id: String, val kind: String, val label: String, val depth: Int)

    fun shape(c: Context): List<Node>? {
        val j = get(c, "/skeleton") ?: return null
        val a = j.optJSONArray("nodes") ?: return null
        val out = mutableListOf<Node>()
        fun walk(arr: org.json.JSONArray) {
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                out.add(Node(n.str("id") ?: "", n.str("kind") ?: "", n.str("label") ?: "",
                    n.optInt("depth")))
                // Children follow their parent in the flattened list.
                n.optJSONArray("children")?.let { walk(it) }
            }
        }
        walk(a)
        return out
    }

    /** Apply a structural operation to a node. Returns what was done, or null. */
    fun structure(c: Context, op: String, node: String, target: String? = null,
                  where: String? = null): String? {
        val body = JSONObject().put("op", op).put("node", node)
        if (target != null) body.put("target", target)
        if (where != null) body.put("where", where)
        return post(c, "/structure", body.toString().toByteArray(), 30000)?.str("did")
    }

    /**
     * Shape by voice: the server applies the phrase, and this returns a word
     * for how it went.
     */
    fun describe(c: Context, said: String): String {
        val body = JSONObject().put("said", said).toString()
        val j = post(c, "/shape", body.toByteArray(), 30000) ?: return "Say So could not place that"
        j.str("did")?.let { return it }
        j.str("refused")?.let { return it }
        return if (j.optJSONArray("moves")?.length() == 0) "Nothing to move" else "Done"
    }

    /** A proposed arrangement, or why it was refused. */
    data class Proposal(val after: String?, val refused: String?)

    /** Ask the server to propose an arrangement; this may take a long time. */
    fun propose(c: Context): Proposal? {
        val j = post(c, "/propose", ByteArray(0), 240000) ?: return null
        return Proposal(j.str("after"), j.str("refused"))
    }

    /** Apply a proposed arrangement. Returns the refusal, or null when it took. */
    fun shaped(c: Context, after: String): String? {
        val j = post(c, "/shaped", after.toByteArray(), 30000) ?: return "Say So did not answer"
        return j.str("refused")
    }

    /** The URL of a recording. */
    fun recording(c: Context, name: String, walk: String?): String {
        val enc = java.net.URLEncoder.encode(name, "UTF-8")
        val q = walk?.let { "?walk=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: ""
        return Config.cairn(c).trimEnd('/') + "/audio/" + enc + q
    }

    /** One saved recording's bytes, or null. */
    fun audio(c: Context, name: String, walk: String?): ByteArray? {
        val enc = java.net.URLEncoder.encode(name, "UTF-8")
        val q = walk?.let { "?walk=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: ""
        val conn = open(c, "/audio/$enc$q", 20000) ?: return null
        return try {
            if (conn.responseCode != 200) null
            else conn.inputStream.use { it.readBytes() }
        } catch (e: Exception) { null } finally { conn.disconnect() }
    }

    /** Ask the server to run its audio test. */
    fun testAudio(c: Context): Boolean = post(c, "/testaudio", ByteArray(0), 30000) != null

    /** Ask the server to flush what it holds. */
    fun flush(c: Context): Boolean = post(c, "/flush", ByteArray(0), 30000) != null

    /** Send a piece of recorded speech as wav. */
    fun segment(c: Context, wav: ByteArray): Boolean =
        post(c, "/segment", wav, 30000) != null

    /** The waiting speech reply, or null when there is none. */
    fun speech(c: Context): ByteArray? {
        val conn = open(c, "/speech", 30000) ?: return null
        return try {
            if (conn.responseCode != 200) null
            else conn.inputStream.use { it.readBytes() }
        } catch (e: java.io.IOException) { null } finally { conn.disconnect() }
    }

    // ── plumbing ──────────────────────────────────────────────────────────────

    private fun get(c: Context, path: String): JSONObject? {
        val conn = open(c, path, 8000) ?: return null
        return try {
            if (conn.responseCode == 200)
                JSONObject(conn.inputStream.bufferedReader().readText())
            else null
        } catch (e: Exception) { null } finally { conn.disconnect() }
    }

    private fun post(c: Context, path: String, body: ByteArray, wait: Int): JSONObject? {
        val conn = open(c, path, wait) ?: return null
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            if (code !in 200..299 && code != 409) null   // a 409 still carries an answer
            else JSONObject(
                (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText().orEmpty().ifBlank { "{}" })
        } catch (e: Exception) { null } finally { conn.disconnect() }
    }

    private fun open(c: Context, path: String, wait: Int): HttpURLConnection? {
        val cairn = Config.cairn(c)
        if (cairn.isEmpty()) return null
        val url = cairn.trimEnd('/') + path
        if (!Trust.allows(cairn, url)) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = wait
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("X-Telvavan-Key", Config.key(c))
            if (conn is HttpsURLConnection) verifyHost(conn, cairn)
            conn
        } catch (e: Exception) { null }
    }

    // The server's certificate is checked by the platform; the host name is
    // also checked against [Trust].
    private fun verifyHost(conn: HttpsURLConnection, cairn: String) {
        val platform = HttpsURLConnection.getDefaultHostnameVerifier()
        conn.hostnameVerifier = HostnameVerifier { host, session ->
            val port = conn.url.port.takeIf { it > 0 } ?: 443
            platform.verify(host, session) && Trust.allows(cairn, "https://$host:$port")
        }
    }

    private fun JSONObject.str(key: String): String? =
        if (has(key) && !isNull(key)) optString(key, "").takeIf { it.isNotBlank() } else null
}
