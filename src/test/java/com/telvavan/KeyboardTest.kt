package com.telvavan

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {

    @Test
    fun inputViewHasTheDotTheWordAndTheSwitcher() {
        val k = Robolectric.setupService(Keyboard::class.java)
        val v = k.onCreateInputView()
        val dot = v.findViewById<Halo>(R.id.dot)
        assertEquals(Halo.Mood.WAITING, dot.shown)
        assertEquals(k.getString(R.string.tap), v.findViewById<TextView>(R.id.word).text.toString())
        assertTrue(v.findViewById<Button>(R.id.switcher).text.isNotBlank())
    }
}
