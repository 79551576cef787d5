/*
 * Sends recorded audio or text over HTTP POST and turns the replies into Heard results. heard
 * calls audio, which checks the settings and the file size, then uploads the file to the host's
 * /transcribe. Recognised words then go to route, which forwards them to the assistant's /bobby
 * endpoint only when an assistant address is set and the words are addressed to a wake name. Every
 * request goes through the private post that takes a body-writing lambda, which turns non-200
 * codes and network exceptions into a Failed reply with a readable reason. check is a quick probe
 * of /type with empty text.
 */
package com.telvavan

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Talks to the laptop over the plain network. Memory is constant whatever
 * the sentence length: the recording goes out straight off disk, the
 * answer is a small string.
 */
object Desk {

    /**
     * What a transcription said, or what the assistant made of it.
     *
     * If the assistant has an address and the words are aimed at one of
     * the wake names, the assistant answers them; otherwise the words
     * come back as they were heard.
     */
    fun heard(c: Context, f: File?): Heard {
        val said = audio(c, "/transcribe", f)
        // Only recognised words are routed; Trouble and Silence results pass through unchanged.
        return if (said is Heard.Words) route(c, said) else said
    }

    /** Null when the desk answers, a reason when not. */
    fun check(c: Context): String? {
        // Sends empty text with the 15-second PROBE timeout; any 200 reply counts as success,
        // whatever its body.
        val r = post(c, Config.host(c) + "/type", "", PROBE)
        return if (r is Reply.Failed) r.why else null
    }

    private fun route(c: Context, said: Heard.Words): Heard {
        val names = Names.parse(Config.wake(c))
        // If the assistant address is empty or no wake name is addressed, the words come back as
        // heard, so ask runs only when both checks pass.
        if (Config.assistant(c).isEmpty() || !Names.addressed(names, said.text)) return said
        return ask(c, said.text)
    }

    private fun ask(c: Context, question: String): Heard {
        val endpoint = Config.assistant(c) + "/bobby"
        return when (val r = post(c, endpoint, question, THINK)) {
            is Reply.Failed -> Heard.Trouble(r.why, r.reached)
            is Reply.Body -> {
                val said = Json.field(r.text, "said")
                val wrote = Json.flag(r.text, "changed")
                // The order matters. A non-blank "said" wins, then changed=true reports a write,
                // then a present but blank "said" gets a stock reply. Only a missing "said" with
                // no true flag is unreadable; wrote == true also covers a null flag.
                when {
                    !said.isNullOrBlank() -> Heard.Answer(said)
                    wrote == true -> Heard.Answer("Written.")
                    said != null -> Heard.Answer("Nothing to say about that.")
                    else -> Heard.Trouble("The assistant sent a reply this cannot read")
                }
            }
        }
    }

    private fun audio(c: Context, path: String, f: File?): Heard {
        val host = Config.host(c)
        val key = Config.key(c)
        if (host.isEmpty() || key.isEmpty()) {
            return Heard.Trouble("Open Say So and set the address and the key")
        }
        if (f == null || !f.exists()) return Heard.Trouble("The microphone recorded nothing")
        // Too small to be speech: the button was released almost at once.
        if (f.length() < ENOUGH) return Heard.Silence("Too short. Hold it a moment longer.")

        // Uses the 90-second READ timeout, shorter than the two minutes THINK gives the assistant.
        return when (val r = post(c, host + path, f, READ)) {
            is Reply.Failed -> Heard.Trouble(r.why, r.reached)
            is Reply.Body -> {
                val text = Json.field(r.text, "text")
                when {
                    // A missing "text" field is Trouble, but an empty or whitespace-only one is
                    // Silence.
                    text == null -> Heard.Trouble("The laptop sent a reply this cannot read")
                    text.isBlank() -> Heard.Silence("Nothing was heard")
                    else -> Heard.Words(text)
                }
            }
        }
    }

    private const val CONNECT = 8000
    private const val READ = 90_000
    private const val THINK = 2 * 60_000
    private const val PROBE = 15_000
    /**
     * Compared with f.length(), so this is in bytes: a 1500-byte recording becomes Silence and is
     * never sent.
     */
    private const val ENOUGH = 2000L

    private fun post(c: Context, url: String, f: File, wait: Int): Reply =
        post(c, url, wait) {
            // Fixed-length streaming declares the length up front and streams the file without
            // buffering it, which keeps memory constant.
            it.setFixedLengthStreamingMode(f.length().toInt())
            it.setRequestProperty("Content-Type", "application/octet-stream")
            DataOutputStream(it.outputStream).use { out ->
                FileInputStream(f).use { input -> input.copyTo(out) }
            }
        }

    private fun post(c: Context, url: String, text: String, wait: Int): Reply =
        post(c, url, wait) {
            // Encoding first makes the declared length a byte count rather than a character count;
            // "é" is one character but two bytes.
            val bytes = text.toByteArray(Charsets.UTF_8)
            it.setFixedLengthStreamingMode(bytes.size)
            it.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            it.outputStream.use { out -> out.write(bytes) }
        }

    /** One POST with one response read. */
    private fun post(c: Context, url: String, wait: Int, body: (HttpURLConnection) -> Unit): Reply {
        var conn: HttpURLConnection? = null
        val path = url.substringAfter("://").substringAfter("/", "")

        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT
                readTimeout = wait
                // The key header goes with every request, assistant calls included.
                setRequestProperty("X-Telvavan-Key", Config.key(c))
            }
            body(conn)

            // Reading responseCode comes after body has written the upload, so the request is
            // complete first.
            val code = conn.responseCode
            // Only 200 is accepted; any other status fails with reached left true, because the
            // server answered.
            if (code != HttpURLConnection.HTTP_OK) {
                return Reply.Failed(why(code, "/" + path, where(url)))
            }
            Reply.Body(conn.inputStream.bufferedReader().readText())
        } catch (e: MalformedURLException) {
            // The catch order matters: these exceptions are all IOException subtypes, so the
            // generic IOException catch has to come last.
            Reply.Failed("\"$url\" is not an address", reached = false)
        } catch (e: SSLException) {
            // Telvavan speaks plain http.
            Reply.Failed("${where(url)} is not encrypted. Use http:// not https://.", reached = false)
        } catch (e: SocketTimeoutException) {
            // A 90_000 ms wait reads as "90s".
            Reply.Failed("${where(url)} did not answer in ${wait / 1000}s", reached = false)
        } catch (e: ConnectException) {
            Reply.Failed("Nothing is listening on ${where(url)}", reached = false)
        } catch (e: UnknownHostException) {
            Reply.Failed("Cannot find ${where(url)}", reached = false)
        } catch (e: IOException) {
            Reply.Failed(e.message ?: "The connection failed", reached = false)
        } finally {
            // Runs on every exit, including the early return for a bad status.
            conn?.disconnect()
        }
    }

    /** The authority part of a URL: "203.0.113.5:8001". */
    fun where(url: String): String =
        url.substringAfter("://").substringBefore("/")

    /** What a status code means here. */
    fun why(code: Int, path: String, host: String): String = when (code) {
        HttpURLConnection.HTTP_FORBIDDEN -> "Key refused. Check it in Say So."
        HttpURLConnection.HTTP_NOT_FOUND ->
            "$host has no $path. The laptop is older than this app."
        // Any code not matched here falls through to a generic message that includes the number.
        HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "That was too long to send."
        else -> "$host answered $code."
    }

    /**
     * Failed.reached separates refusals by a server that answered from network failures that
     * reached nothing; ask and audio pass it on to Trouble.
     */
    private sealed class Reply {
        data class Body(val text: String) : Reply()
        data class Failed(val why: String, val reached: Boolean = true) : Reply()
    }
}
