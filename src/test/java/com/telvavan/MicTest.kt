/*
 * Checks Mic's scaling: loudness gives 0.5 for 16384 and clamps at 0 and 1, while shown reaches
 * 0.5 at 3000.
 */
package com.telvavan

import org.junit.Assert.assertEquals
import org.junit.Test

class MicTest {

    @Test
    fun levelScales() {
        assertEquals(0.5f, Mic.loudness(16384), 1e-6f)
        assertEquals(1f, Mic.loudness(40000), 0f)
        assertEquals(0f, Mic.loudness(-5), 0f)
        assertEquals(0.5f, Mic.shown(3000), 1e-6f)
        assertEquals(1f, Mic.shown(20000), 0f)
    }
}
