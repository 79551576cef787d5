/*
 * Checks that Kept.of trims its first argument and keeps it only when it differs from the second,
 * giving null otherwise.
 */
package com.telvavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeptTest {

    @Test
    fun keepsOnlyAChangedLine() {
        assertEquals("new", Kept.of("  new ", "old"))
        assertNull(Kept.of(" old ", "old"))
        assertNull(Kept.of("  ", ""))
    }
}
