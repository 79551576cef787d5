/*
 * Checks that Look's colours load and differ as intended, that its two typefaces load, and that
 * loud() styles a button with the on-ink text colour and the hand typeface.
 */
package com.telvavan

import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookTest {

    private val c = RuntimeEnvironment.getApplication()

    @Test
    fun coloursAndFontsLoadAndStyleAButton() {
        val colours = listOf(Look.page(c), Look.ink(c), Look.faint(c), Look.rule(c), Look.veil(c),
            Look.live(c), Look.calm(c), Look.onInk(c))
        // page and on_ink are the same paper; every other colour tells itself apart.
        assertEquals(7, colours.toSet().size)
        assertNotNull(Look.hand(c))
        assertNotNull(Look.voice(c))

        val b = Look.loud(Button(c))
        assertEquals(Look.onInk(c), b.currentTextColor)
        assertEquals(Look.hand(c), b.typeface)
    }
}
