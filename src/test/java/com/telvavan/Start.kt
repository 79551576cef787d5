package com.telvavan

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Laptop

/**
 * The app's start here, with Robolectric as its host: `mvn -q test -Dtest=Start -Dwords="…"`.
 * Sets the stand-in laptop up in the settings screen, then dictates the words into a field.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        // -Dwords sets the words; without it, the default is used.
        val words = System.getProperty("words") ?: "hello from the keyboard"
        val laptop = Laptop("start")
        try {
            val screen = Robolectric.buildActivity(Settings::class.java).setup().get().window.decorView
            screen.findViewWithTag<EditText>(Config.HOST).setText(laptop.address)
            screen.findViewWithTag<EditText>(Config.KEY).setText("start")
            screen.findViewWithTag<Button>("save").performClick()
            val said = screen.findViewWithTag<TextView>("said")
            // The check runs on its own thread, so this waits for its answer.
            Hand.settle { said.text.endsWith("…") }
            println("Settings: ${said.text}")

            val field = Hand.field()
            val (k, v) = Hand.keyboard(field)
            val shown = Hand.dictate(k, v, Hand.take(words))
            println("The field holds: ${field.text}")
            println("The keyboard shows: $shown")
            // Both are compared at once, after the printouts, so they show even if this fails.
            assertEquals("The laptop answers." to words, said.text.toString() to field.text.toString())
        } finally {
            // The port is freed even if a step throws.
            laptop.stop()
        }
    }
}
