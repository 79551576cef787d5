/*
 * Pulls one string or boolean value out of a JSON body by text search rather than parsing. Each
 * lookup finds the first occurrence of the quoted name anywhere in the body, whatever its nesting,
 * then skips whitespace, expects a colon and reads the value. Any mismatch or truncated input
 * gives null instead of an exception.
 */
package com.telvavan

/**
 * Reads single string or boolean fields out of a JSON body
 * without a full parser.
 */
object Json {

    fun field(body: String, name: String): String? {
        val at = body.indexOf("\"$name\"")
        if (at < 0) return null

        // The +2 skips both quotes, e.g. "text" found at 0 puts i at 6, just past the closing
        // quote.
        var i = at + name.length + 2
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != ':') return null

        i++
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != '"') return null

        val out = StringBuilder()
        i++
        while (i < body.length) {
            val c = body[i]
            when {
                // Only an unescaped quote ends the value; an escaped one is handled in the branch
                // below.
                c == '"' -> return out.toString()
                c == '\\' -> {
                    i++
                    if (i >= body.length) return null
                    // Any other escaped character, such as a quote, backslash or slash, is kept as
                    // is.
                    when (body[i]) {
                        'n' -> out.append('\n')
                        't' -> out.append('\t')
                        'r' -> out.append('\r')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'u' -> {
                            if (i + 4 >= body.length) return null
                            val code = body.substring(i + 1, i + 5).toIntOrNull(16)
                                ?: return null
                            out.append(code.toChar())
                            // This skips three hex digits; the shared i++ below steps past the
                            // fourth.
                            i += 4
                        }
                        else -> out.append(body[i])
                    }
                }
                else -> out.append(c)
            }
            i++
        }
        // The body ended before a closing quote.
        return null
    }

    fun flag(body: String, name: String): Boolean? {
        val at = body.indexOf("\"$name\"")
        if (at < 0) return null
        var i = at + name.length + 2
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != ':') return null
        i++
        while (i < body.length && body[i].isWhitespace()) i++
        return when {
            body.startsWith("true", i) -> true
            body.startsWith("false", i) -> false
            else -> null
        }
    }
}
