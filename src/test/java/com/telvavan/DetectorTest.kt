/*
 * Feeds Detector timed levels and checks which Cut it returns: a take ships after a stretch of
 * quiet, is dropped when its speech was too short, ships at once when it reaches the most allowed
 * length, and a manual stop ships only while speaking.
 */
package com.telvavan

import com.telvavan.Detector.Cut
import org.junit.Assert.assertEquals
import org.junit.Test

class DetectorTest {

    private val loud = 0.5f
    private val quiet = 0.01f

    @Test
    fun shipsAfterTheHang() {
        val d = Detector()
        assertEquals(Cut.NONE, d.hear(quiet, 0f))
        assertEquals(Cut.NONE, d.hear(loud, 1f))
        assertEquals(Cut.NONE, d.hear(loud, 2f))
        assertEquals(Cut.NONE, d.hear(quiet, 2.1f))
        assertEquals(Cut.NONE, d.hear(quiet, 3.5f))
        // Quiet at 3.5 s still gives NONE and at 3.7 s gives SHIP, so the hang ends between 1.5
        // and 1.7 s after the last loud level.
        assertEquals(Cut.SHIP, d.hear(quiet, 3.7f))
        assertEquals(false, d.speaking)
    }

    @Test
    fun dropsAShortOne() {
        val d = Detector()
        d.hear(loud, 1f)
        d.hear(quiet, 1.3f)
        assertEquals(Cut.DROP, d.hear(quiet, 2.9f))
    }

    @Test
    fun shipsTheLongestAtOnce() {
        val d = Detector(most = 3f)
        d.hear(loud, 0f)
        assertEquals(Cut.NONE, d.hear(loud, 3f))
        // With most = 3, speech lasting past 3 s ships even though the level is still loud.
        assertEquals(Cut.SHIP, d.hear(loud, 3.1f))
    }

    @Test
    fun stopByHandShipsOnlyWhileSpeaking() {
        val d = Detector()
        assertEquals(Cut.NONE, d.stop())
        d.hear(loud, 0f)
        assertEquals(Cut.SHIP, d.stop())
    }
}
