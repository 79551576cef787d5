package com.telvavan

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.Laptop

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {

    private val c = RuntimeEnvironment.getApplication()
    private val laptop = Laptop("k")

    /**
     * commit() is synchronous, so the keyboard sees the settings on its next read.
     */
    private fun set(vararg pairs: Pair<String, String>) {
        val e = Config.prefs(c).edit()
        for ((name, value) in pairs) e.putString(name, value)
        e.commit()
    }

    @After
    fun stop() = laptop.stop()

    @Test
    fun inputViewHasTheDotTheWordAndTheSwitcher() {
        val (k, v) = Hand.keyboard(null)
        assertEquals(Halo.Mood.WAITING, v.findViewById<Halo>(R.id.dot).shown)
        assertEquals(k.getString(R.string.tap), v.findViewById<TextView>(R.id.word).text.toString())
        assertTrue(v.findViewById<Button>(R.id.switcher).text.isNotBlank())
    }

    @Test
    fun wordsForTheAssistantShowItsAnswer() {
        val a = laptop.address
        set(Config.HOST to a, Config.KEY to "k", Config.ASSISTANT to a, Config.WAKE to "bobby", Config.CAIRN to a)
        Api.make(c, "notes")
        val field = Hand.field()
        val (k, v) = Hand.keyboard(field)
        // A wake name at the start sends the words to the assistant, and its answer is shown.
        assertEquals("You asked: Bobby, what time is it?", Hand.dictate(k, v, Hand.take("Bobby, what time is it?")))
        // "Note," sends the words to the document made above, which the next line reads back.
        assertEquals("Written.", Hand.dictate(k, v, Hand.take("Note, buy milk")))
        assertEquals("buy milk", Api.article(c)!!.text)
        // Plain words go into the field, and the word line returns to its prompt.
        assertEquals("Tap to speak", Hand.dictate(k, v, Hand.take("plain words")))
        assertEquals("plain words", field.text.toString())
    }

    @Test
    fun withNoFieldTheWordsGoToTheClipboard() {
        set(Config.HOST to laptop.address, Config.KEY to "k")
        val (k, v) = Hand.keyboard(null)
        assertEquals("No field took it. Copied, long press to paste.", Hand.dictate(k, v, Hand.take("keep me")))
        val clip = (c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("keep me", clip.getItemAt(0).text.toString())
    }

    @Test
    fun eachTroubleShowsItsMessage() {
        val (k, v) = Hand.keyboard(Hand.field())
        // With no address set, the first dictation stops before reaching any server.
        assertEquals("Open Say So and set the address", Hand.dictate(k, v, Hand.take("unheard")))
        set(Config.HOST to laptop.address, Config.KEY to "k")
        // Five bytes fall short of the 4000 that Hand.take pads a take to, so this take counts as
        // too short.
        assertEquals("Too short. Hold it a moment longer.", Hand.dictate(k, v, "short".toByteArray()))
        // An empty take transcribes to no words.
        assertEquals("Nothing was heard", Hand.dictate(k, v, Hand.take("")))
        set(Config.KEY to "wrong")
        assertEquals("Key refused. Check it in Say So.", Hand.dictate(k, v, Hand.take("refused")))
        laptop.stop()
        val gone = Hand.dictate(k, v, Hand.take("nobody there"))
        // With the server stopped, the message names the address nobody answers on, and the dot
        // shows the GONE mood.
        assertEquals("Nothing is listening on 127.0.0.1:${laptop.port}", gone)
        assertEquals(Halo.Mood.GONE, v.findViewById<Halo>(R.id.dot).shown)
    }

    @Test
    fun theSwitcherHandsBackToThePreviousKeyboard() {
        val (k, v) = Hand.keyboard(null)
        var switched = false
        // The host's part: the system hands an input method its privileged operations.
        val ops = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, m, args ->
            if (m.name == "switchToPreviousInputMethod") {
                switched = true
                // Completing the future gives the caller its answer without waiting.
                @Suppress("UNCHECKED_CAST")
                (args[0] as CompletableFuture<Boolean>).complete(true)
            }
            null
        } as IInputMethodPrivilegedOperations
        // Replaces the operations inside the keyboard's own InputMethodPrivilegedOperations
        // object.
        ReflectionHelpers.getField<InputMethodPrivilegedOperations>(k, "mPrivOps").set(ops)
        v.findViewById<Button>(R.id.switcher).performClick()
        assertTrue(switched)
    }
}
