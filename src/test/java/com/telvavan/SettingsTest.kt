/*
 * Opens the settings screen, checks that it asks for the microphone, then saves through its button
 * and reads the status line once the check is done: a refused key, a good key, and a stopped
 * server. A second screen shows that the saved key is read back into its field.
 */
package com.telvavan

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Laptop

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun savesEachFieldAsksForTheMicrophoneAndShowsTheCheck() {
        val laptop = Laptop("k")
        val a = Robolectric.buildActivity(Settings::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        val screen = a.window.decorView
        val said = screen.findViewWithTag<TextView>("said")
        fun save(vararg pairs: Pair<String, String>): String {
            for ((name, value) in pairs) screen.findViewWithTag<EditText>(name).setText(value)
            screen.findViewWithTag<Button>("save").performClick()
            // The status ends in "…" while the check runs, so this waits for the result.
            Hand.settle { said.text.endsWith("…") }
            return said.text.toString()
        }
        val home = laptop.address
        // The check refuses the key, yet every field is saved anyway, trimmed.
        assertEquals("Key refused. Check it in Say So.", save(Config.HOST to home, Config.KEY to "wrong",
            Config.WAKE to " Bobby ", Config.ASSISTANT to home, Config.CAIRN to home))
        assertEquals(listOf(home, "wrong", "Bobby", home, home),
            listOf(Config.host(a), Config.key(a), Config.wake(a), Config.assistant(a), Config.cairn(a)))
        assertEquals("The laptop answers.", save(Config.KEY to "k"))
        laptop.stop()
        // Saving with no changes still runs the check again, which now finds no server.
        assertEquals("Nothing is listening on ${Desk.where(home)}", save())

        val again = Robolectric.buildActivity(Settings::class.java).setup().get().window.decorView
        assertEquals("k", again.findViewWithTag<EditText>(Config.KEY).text.toString())
    }
}
