/*
 * Checks Paper's line rules: which kind each line is, restyling a line while keeping its indent
 * and number, keeping the caret on its line after a restyle, the kind at a caret, mapping a
 * rendered offset back past markers, and dropping a leading settings block.
 */
package com.telvavan

import com.telvavan.Paper.Kind
import org.junit.Assert.assertEquals
import org.junit.Test

class PaperTest {

    @Test
    fun kindsOfLines() {
        // Deeper headings count as H3, "#tag" with no space is a paragraph, and "1.5 litres" is
        // not a numbered step.
        val kinds = mapOf(
            "# Title" to Kind.H1, "## Part" to Kind.H2, "#### Deep" to Kind.H3,
            "  - item " to Kind.BULLET, "* item" to Kind.BULLET, "12. step" to Kind.NUMBER,
            "  > said" to Kind.QUOTE, "#tag is not a heading" to Kind.PARA, "1.5 litres" to Kind.PARA,
        )
        kinds.forEach { (line, kind) -> assertEquals(line, kind, Paper.kindOf(line)) }
    }

    @Test
    fun styleReplacesTheMarkerAndKeepsIndentAndNumber() {
        assertEquals("# Old\nnext", Paper.style("## Old\nnext", Kind.H1))
        assertEquals("  1. item", Paper.style("  - item", Kind.NUMBER))
        assertEquals("4. item", Paper.style("4. item", Kind.NUMBER))
        assertEquals("Title", Paper.style("# Title", Kind.PARA))
        assertEquals("> said", Paper.style("- said", Kind.QUOTE))
        // A blank first line is left unchanged.
        assertEquals(" \nrest", Paper.style(" \nrest", Kind.H1))
    }

    @Test
    fun styleLineKeepsTheCaretOnItsLine() {
        // The caret at 5 is on "two"; adding "## " shifts it by 3 to 8.
        assertEquals("one\n## two\nthree" to 8, Paper.styleLine("one\ntwo\nthree", 5, Kind.H2))
        // Removing "# " moves the caret at 7 back by 2, to 5.
        assertEquals("one\ntwo" to 5, Paper.styleLine("one\n# two", 7, Kind.PARA))
        assertEquals("one" to 2, Paper.styleLine("one", 2, Kind.PARA))
        // A caret past the end of empty text comes back as 0.
        assertEquals("" to 0, Paper.styleLine("", 3, Kind.H1))
    }

    @Test
    fun kindAtTheCaret() {
        assertEquals(Kind.BULLET, Paper.kindAt("plain\n- b", 7))
        assertEquals(Kind.PARA, Paper.kindAt("plain\n- b", 5))
        assertEquals(Kind.H1, Paper.kindAt("# a\nb", 0))
        assertEquals(Kind.PARA, Paper.kindAt("# a\nb", 99))
        assertEquals(Kind.PARA, Paper.kindAt("", 4))
    }

    @Test
    fun sourceOffsetStepsOverMarkers() {
        // Rendered offset 1 in "Title" lies two characters further on in the source, after "# ".
        assertEquals(3, Paper.sourceOffset("# Title\nbody", "Title\nbody", 1))
        assertEquals(8, Paper.sourceOffset("# Title\nbody", "Title\nbody", 6))
        // A negative offset clamps to 0.
        assertEquals(0, Paper.sourceOffset("abc", "abc", -4))
    }

    @Test
    fun bodyFollowsTheSettingsBlock() {
        // The blank line after the block is dropped with it, while leading spaces on the text
        // (next case) are kept.
        assertEquals("Hello\n", Paper.body("---\nvoice: bob\n---\n\nHello\n"))
        assertEquals("  Hello", Paper.body("---\n---\n  Hello"))
        assertEquals("Plain\n---", Paper.body("Plain\n---"))
        // The block counts only when it starts the text and is closed.
        assertEquals("---\nnever closed", Paper.body("---\nnever closed"))
    }
}
