/*
 * Input method that records speech on a tap and types the transcription into the current field.
 * Taps move state from WAITING to LISTENING, which starts the Mic and polls its level every 45 ms.
 * The next tap moves to WORKING, which stops the Mic and transcribes on a background thread
 * through Desk.heard. The result is posted back to the UI and delivered through the input
 * connection, then Inserter, then the clipboard, before returning to WAITING. Leaving the field
 * discards any recording in progress.
 */
package com.telvavan

import android.content.ClipData
import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

/**
 * The keyboard the user switches to for dictation.
 */
class Keyboard : InputMethodService() {

    private lateinit var halo: Halo
    private lateinit var word: TextView
    private var mic: Mic? = null
    /**
     * toggle decides what a tap does from this value, so it must stay in step with the mood
     * painted on the halo.
     */
    private var state = Halo.Mood.WAITING

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 45 ms and stops on its own once mic is cleared.
     */
    private val watch = object : Runnable {
        override fun run() {
            val m = mic ?: return
            halo.hear(m.shown())
            ui.postDelayed(this, 45)
        }
    }

    override fun onCreateInputView(): View {
        val v = layoutInflater.inflate(R.layout.keyboard, null)
        halo = v.findViewById(R.id.dot)
        word = v.findViewById(R.id.word)

        halo.setOnClickListener { toggle() }

        // Hand back to the previous input method.
        v.findViewById<View>(R.id.switcher).setOnClickListener {
            // Android P and later offer the service method; older versions need the window token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                switchToPreviousInputMethod()
            } else {
                @Suppress("DEPRECATION")
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .switchToLastInputMethod(window.window!!.attributes.token)
            }
        }

        rest(getString(R.string.tap))
        return v
    }

    private fun paint(next: Halo.Mood, said: String) {
        state = next
        halo.mood(next)
        word.text = said
    }

    private fun rest(said: String) = paint(Halo.Mood.WAITING, said)

    /**
     * Taps while WORKING are ignored, so a second transcription cannot start before the first one
     * is placed.
     */
    private fun toggle() = when (state) {
        Halo.Mood.LISTENING -> send()
        Halo.Mood.WORKING   -> Unit
        else                -> listen()
    }

    private fun listen() {
        if (!Config.ready(this)) { rest("Open Say So and set the address"); return }

        val m = Mic(this, "keyboard.ogg")
        if (!m.start()) { rest("Open Say So once to allow the microphone"); return }

        mic = m
        paint(Halo.Mood.LISTENING, getString(R.string.listening))
        // Starts the level polling only after mic is set, since watch exits when mic is null.
        ui.post(watch)
    }

    private fun send() {
        val m = mic ?: return
        // mic is cleared before anything else, so an already queued watch run exits.
        mic = null
        ui.removeCallbacks(watch)

        val f = m.stop()
        paint(Halo.Mood.WORKING, getString(R.string.typing))

        // The transcription runs off the main thread; place is posted back because it touches
        // views and the input connection.
        Thread {
            val heard = Desk.heard(this, f)

            // Called only after Desk.heard has finished with f.
            m.forget()

            ui.post { place(heard) }
        }.start()
    }

    private fun place(heard: Heard) = when (heard) {
        is Heard.Words -> {
            // A normal keyboard writes straight into the field, no
            // accessibility needed. Try that first.
            val typed = currentInputConnection?.commitText(heard.text, 1) ?: false
            when {
                typed -> rest(getString(R.string.tap))

                // Fallback for fields that will not take text any other way.
                Inserter.insert(heard.text) -> rest(getString(R.string.tap))

                else -> {
                    // The last resort, so the text is kept even when no field accepts it.
                    val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("Say So", heard.text))
                    rest("No field took it. Copied, long press to paste.")
                }
            }
        }

        is Heard.Silence -> rest(heard.why)
        is Heard.Answer  -> rest(heard.text)

        is Heard.Trouble -> if (!heard.reached) paint(Halo.Mood.GONE, heard.why)
                            else rest(heard.why)
    }

    override fun onFinishInput() {
        super.onFinishInput()
        ui.removeCallbacks(watch)
        // The recording is stopped and dropped without being sent.
        if (mic != null) {
            mic?.stop()
            mic?.forget()
            mic = null
        }
        // WORKING is left alone, so a pending place still runs and resets the state.
        if (state == Halo.Mood.LISTENING) state = Halo.Mood.WAITING
    }
}
