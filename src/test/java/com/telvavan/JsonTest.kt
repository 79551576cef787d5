/*
 * Checks Json's reading of one string or boolean field from raw JSON text, including escapes, and
 * that it gives null for an unclosed or cut string, a value of the wrong type or an absent field.
 */
package com.telvavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonTest {

    @Test
    fun fieldReadsEscapes() {
        assertEquals("a\n\"b\"\u00e9/", Json.field("""{"text" : "a\n\"b\"\u00e9\/"}""", "text"))
        assertEquals("", Json.field("""{"text":""}""", "text"))
    }

    @Test
    fun fieldIsNullForWhatItCannotRead() {
        assertNull(Json.field("""{"text": "never closed""", "text"))
        assertNull(Json.field("""{"text": "cut \u00e""", "text"))
        assertNull(Json.field("""{"text": 3}""", "text"))
        assertNull(Json.field("""{"said": "x"}""", "text"))
    }

    @Test
    fun flag() {
        assertEquals(true, Json.flag("""{"changed": true}""", "changed"))
        assertEquals(false, Json.flag("""{"changed":false}""", "changed"))
        assertNull(Json.flag("""{"changed": "yes"}""", "changed"))
        assertNull(Json.flag("{}", "changed"))
    }
}
