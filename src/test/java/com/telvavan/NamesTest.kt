/*
 * Checks Names: parsing the comma-separated wake names, hearing a name at either end of the words,
 * telling whether words are addressed by "Note" or by a name, and stripping the name with its
 * punctuation.
 */
package com.telvavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NamesTest {

    /**
     * Parsing trims and lowercases each name and drops the empty entry between the commas.
     */
    private val bobby = Names.parse(" Bobby, ,Desk ")

    @Test
    fun parseKeepsNamedEntries() = assertEquals(listOf("bobby", "desk"), bobby)

    @Test
    fun spokenAtEitherEndWithOneLetterSlack() {
        assertTrue(Names.spoken(bobby, "Bobby, what time is it"))
        // "Boby" at the end still matches, one letter short of "bobby".
        assertTrue(Names.spoken(bobby, "what time is it,  Boby?"))
        assertFalse(Names.spoken(bobby, "ask bobby what time it is"))
        // The name alone, with no other words, is not counted as spoken.
        assertFalse(Names.spoken(bobby, "Bobby"))
        // For the three-letter "bob", the one-letter change in "bop" is not accepted.
        assertFalse(Names.spoken(listOf("bob"), "hello bop"))
        assertFalse(Names.spoken(emptyList(), "bobby hello"))
    }

    @Test
    fun addressedByNoteOrByName() {
        assertTrue(Names.addressed(emptyList(), "Note, buy milk"))
        assertTrue(Names.addressed(bobby, "hello there bobby"))
        // "notes" is not taken for "Note".
        assertFalse(Names.addressed(bobby, "notes are here"))
        assertFalse(Names.addressed(bobby, "   "))
    }

    @Test
    fun stripRemovesTheNameAndItsPunctuation() {
        assertEquals("write this down", Names.strip(bobby, "Bobby, write this down"))
        assertEquals("write this down", Names.strip(bobby, "write this down, Bobby."))
        assertEquals("nothing here", Names.strip(bobby, " nothing here "))
    }
}
