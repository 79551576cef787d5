package com.telvavan

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Laptop

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    private val c = RuntimeEnvironment.getApplication()
    private val laptop = Laptop("k")

    /**
     * commit() writes synchronously, so the key and address are in place before the test's first
     * call.
     */
    @Before
    fun point() {
        // A trailing slash, as a user may type it.
        Config.prefs(c).edit().putString(Config.CAIRN, laptop.address + "/").putString(Config.KEY, "k").commit()
    }

    @After
    fun stop() = laptop.stop()

    @Test
    fun theArticleAndWhatIsTypedIntoIt() {
        assertEquals("notes", Api.make(c, "notes"))
        assertTrue(Api.type(c, "Hello"))
        assertTrue(Api.type(c, "there."))
        // The two typed pieces are joined by one space, and with no heading in the text the last
        // field is empty.
        assertEquals(Api.Article("Hello there.", "notes", ""), Api.article(c))
        assertTrue(Api.save(c, "# Plan\nbody"))
        assertEquals("Plan", Api.article(c)!!.head)
        val h = Api.health(c)!!
        assertEquals("notes" to "there.", h.article to h.spoken)
        // undo gives the name of the change it reverted, here the save, so the text returns to
        // what was typed.
        assertEquals("save", Api.undo(c))
        assertEquals("Hello there.", Api.article(c)!!.text)
    }

    @Test
    fun theDocuments() {
        Api.make(c, "a")
        assertEquals("b", Api.make(c, "b"))
        // Making a name that already exists gives null rather than switching to it.
        assertNull(Api.make(c, "a"))
        assertTrue(Api.open(c, "a"))
        assertFalse(Api.open(c, "missing"))
        assertEquals("work/a2", Api.rename(c, "a", "work/a2"))
        assertTrue(Api.mode(c, "read"))
        assertEquals("read", Api.health(c)!!.mode)
        assertTrue(Api.delete(c, "b"))
        assertFalse(Api.delete(c, "b"))
        val (docs, current) = Api.documents(c)!!
        // The title falls back to the last part of the name because the document has no heading.
        assertEquals(listOf(Api.Doc("work/a2", "work", "a2", "read")), docs)
        assertEquals("work/a2", current)
    }

    @Test
    fun aWalkWithARecordingAndItsTimeline() {
        Api.make(c, "walk")
        Api.type(c, "one")
        val wav = byteArrayOf(82, 73, 70, 70, 1, 2, 3)
        assertTrue(Api.segment(c, wav))
        val moments = Api.timeline(c)!!
        assertEquals(listOf(1 to "said", 2 to "recording"), moments.map { it.n to it.kind })
        assertEquals("one", moments[0].text)
        // since = 1 keeps only entries numbered above 1.
        assertEquals(listOf(2), Api.timeline(c, since = 1)!!.map { it.n })
        val walk = Api.walks(c)!!.single()
        assertEquals(listOf(1, 0, 1), listOf(walk.said, walk.operations, walk.recordings))
        assertTrue(walk.at > 0)
        val audio = moments[1].audio!!
        assertArrayEquals(wav, Api.audio(c, audio, walk.name))
        // The trailing slash set in point() does not double up in the recording's address.
        assertEquals("${laptop.address}/audio/$audio?walk=${walk.name}", Api.recording(c, audio, walk.name))
        assertTrue(Api.flush(c))
        // flush ends the current walk, so the timeline without a walk is empty while naming the
        // walk still reads its two entries.
        assertEquals(emptyList<Api.Moment>(), Api.timeline(c))
        assertEquals(2, Api.timeline(c, walk = walk.name)!!.size)
    }

    @Test
    fun theOutlineAndItsOperations() {
        Api.make(c, "outline")
        Api.save(c, "# B\nb\n## B1\n# A\na")
        val nodes = Api.shape(c)!!
        // Ids count headings in document order; "# A" is h3 yet at depth 0, since a level-one
        // heading ends B's section.
        assertEquals(listOf("h1:B:0", "h2:B1:1", "h3:A:0"), nodes.map { "${it.id}:${it.label}:${it.depth}" })
        assertEquals("moved A before B", Api.structure(c, "move", "h3", "h1", "before"))
        assertEquals("# A\na\n# B\nb\n## B1", Api.article(c)!!.text)
        assertNull(Api.structure(c, "explode", "h1"))
        assertNull(Api.structure(c, "move", "h2", "h3", "after"))
        assertEquals("deleted B1", Api.describe(c, "delete B1"))
        assertEquals("No heading \"Z\"", Api.describe(c, "move Z before A"))
        Api.save(c, "intro\n# B\nb\n# A")
        val p = Api.propose(c)!!
        assertEquals("intro\n# A\n# B\nb", p.after)
        assertNull(Api.shaped(c, p.after!!))
        assertEquals(p.after, Api.article(c)!!.text)
        // Three structure operations so far: the move, the described delete and the shaped text.
        assertEquals(3, Api.walks(c)!!.single().operations)
    }

    @Test
    fun theSpeechReplyComesOnce() {
        assertNull(Api.speech(c))
        assertTrue(Api.testAudio(c))
        // The first speech read gives the queued reply; the next gives null again, since each
        // reply is handed out once.
        assertEquals("RIFF", String(Api.speech(c)!!.copyOf(4)))
        assertNull(Api.speech(c))
    }

    @Test
    fun aWrongKeyGetsNothing() {
        Config.prefs(c).edit().putString(Config.KEY, "wrong").commit()
        assertNull(Api.health(c))
        assertFalse(Api.save(c, "text"))
        // With a refused key, describe gives a general message instead of the server's reason.
        assertEquals("Say So could not place that", Api.describe(c, "delete A"))
    }

    @Test
    fun anAddressTrustCannotReadGetsNoRequest() {
        // A space in the path: Trust cannot read the address, so no request and no key go to it.
        val door = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var heard = ""
        // The listener records the first line of any request; if nothing connects, close() ends
        // accept() with an exception that runCatching absorbs.
        val ear = thread { runCatching { door.accept().use { heard = it.getInputStream().bufferedReader().readLine() } } }
        Config.prefs(c).edit().putString(Config.CAIRN, "http://127.0.0.1:${door.localPort}/say desk").commit()
        assertNull(Api.health(c))
        door.close(); ear.join()
        // An empty first line means no request reached the socket.
        assertEquals("", heard)
    }
}
