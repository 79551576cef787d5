package com.telvavan

/**
 * Line kinds of a document and the markers that set them.
 */
object Paper {

    enum class Kind { H1, H2, H3, PARA, BULLET, NUMBER, QUOTE, QUOTE_OFF }

    /** Classify a line for the paper rendering. */
    fun kindOf(line: String): Kind {
        val bare = line.trimEnd()
        HEADING.find(bare)?.let {
            return when (it.groupValues[1].length) {
                1 -> Kind.H1
                2 -> Kind.H2
                else -> Kind.H3
            }
        }
        if (NUMBER.matches(bare)) return Kind.NUMBER
        if (BULLET.matches(bare)) return Kind.BULLET
        if (bare.trimStart().startsWith(">")) return Kind.QUOTE
        return Kind.PARA
    }

    /** Set the current line's kind by replacing any existing marker. */
    fun style(source: String, want: Kind): String {
        val lines = source.split("\n")
        val line = lines.first()
        if (line.isBlank()) return source
        var lead = line
        for (i in line.indices) if (line[i] != ' ') { lead = line.substring(0, i); break }
        val bare = stripped(line)
        val marked = when (want) {
            Kind.H1 -> "# $bare"
            Kind.H2 -> "## $bare"
            Kind.H3 -> "### $bare"
            Kind.BULLET -> "- $bare"
            Kind.NUMBER -> "${NUMBER.find(line.trimStart())?.groupValues?.get(1) ?: "1"}. $bare"
            Kind.QUOTE -> "> $bare"
            else -> bare
        }
        return (listOf(lead + marked) + lines.drop(1)).joinToString("\n")
    }

    /** A line with its structure marker removed. */
    private fun stripped(line: String): String {
        val t = line.trimStart()
        HEADING.find(t)?.let { return it.groupValues[2].trim() }
        NUMBER.find(t)?.let { return it.groupValues[2].trim() }
        BULLET.find(t)?.let { return it.groupValues[1].trim() }
        if (t.startsWith(">")) return t.removePrefix(">").trim()
        return t.trim()
    }

    /** Style the cursor's paragraph, returning the text and keeping the
     *  cursor on the same line after the marker changes length. */
    fun styleLine(text: String, caret: Int, want: Kind): Pair<String, Int> {
        if (text.isEmpty()) return text to 0
        val at = caret.coerceIn(0, text.length)
        val start = if (at == 0) 0 else text.lastIndexOf('\n', at - 1) + 1
        val end = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        if (start > end) return text to at
        val line = text.substring(start, end)
        val marked = style(line, want)
        if (marked == line) return text to at
        val moved = marked.length - line.length
        return (text.substring(0, start) + marked + text.substring(end)) to
            (at + moved).coerceIn(start, start + marked.length)
    }

    /** The kind of the paragraph holding the cursor. */
    fun kindAt(text: String, caret: Int): Kind {
        if (text.isEmpty()) return Kind.PARA
        val at = caret.coerceIn(0, text.length)
        val start = if (at == 0) 0 else text.lastIndexOf('\n', at - 1) + 1
        val end = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        return kindOf(if (start <= end) text.substring(start, end) else "")
    }

    /**
     * Translate an offset in the rendered body into the stored source text,
     * stepping over source characters that have no rendered counterpart.
     */
    fun sourceOffset(source: String, rendered: String, offset: Int): Int {
        val want = offset.coerceIn(0, rendered.length)
        var src = 0
        var ren = 0
        while (ren < want && src < source.length) {
            if (source[src] == rendered[ren]) { src++; ren++ }
            else if (source[src].isWhitespace() && rendered[ren].isWhitespace()) { src++; ren++ }
            else if (source[src].isWhitespace()) src++
            else src++
        }
        return src
    }

    /** The document text after the leading settings block between "---" lines. */
    fun body(markdown: String): String {
        val lines = markdown.lines()
        return lines.drop(settingsEnd(lines)).joinToString("\n").trimStart('\n')
    }

    private fun settingsEnd(lines: List<String>): Int {
        if (lines.firstOrNull()?.trim() != "---") return 0
        val close = lines.drop(1).indexOfFirst { it.trim() == "---" }
        return if (close >= 0) close + 2 else 0
    }

    private val BULLET = Regex("""^\s*[-*+]\s+(.*)$""")
    private val NUMBER = Regex("""^\s*(\d+)\.\s+(.*)$""")
    private val HEADING = Regex("""^\s*(#{1,6})\s+(.*)$""")
}
