package com.telvavan

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Does the user's part, and the host's, around the keyboard under Robolectric. */
object Hand {

    fun field(): EditText {
        // A set-up activity holds the field so the field can take focus.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        return EditText(a).also { a.setContentView(it); it.requestFocus() }
    }

    /** The keyboard as Android starts it, over [field] when one is given. */
    fun keyboard(field: EditText?): Pair<Keyboard, View> {
        val k = Robolectric.setupService(Keyboard::class.java)
        val v = k.onCreateInputView()
        if (field != null) {
            // Without this connection no field receives the keyboard's words, and they go
            // elsewhere.
            ReflectionHelpers.setField(k, "mStartedInputConnection", field.onCreateInputConnection(EditorInfo()))
        }
        return k to v
    }

    /** Taps the dot, records [take] as the microphone would, taps again; what the keyboard then shows. */
    fun dictate(k: Keyboard, v: View, take: ByteArray): String {
        val dot = v.findViewById<Halo>(R.id.dot)
        dot.performClick()
        // The take is written only if the first tap started listening, where the recording would
        // be saved.
        if (dot.shown == Halo.Mood.LISTENING) File(k.cacheDir, "keyboard.ogg").writeBytes(take)
        dot.performClick()
        // Waits out the work so the word line shows the outcome.
        settle { dot.shown == Halo.Mood.WORKING }
        return v.findViewById<TextView>(R.id.word).text.toString()
    }

    /** Runs the main thread's posts while [busy] holds, for 20 s at most. */
    fun settle(busy: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (busy() && System.currentTimeMillis() < until) {
            // The sleep gives background threads time between runs of the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Words as the microphone's take, padded to a real take's length. */
    fun take(words: String): ByteArray = words.toByteArray().copyOf(4000)
}
