package com.telvavan

/**
 * Works out what, if anything, to remember from one edit before it is thrown away.
 */
object Kept {

    /** The line to remember, or null when the edit has nothing worth keeping. */
    fun of(typed: String, existing: String): String? {
        val line = typed.trim()

        if (line.isEmpty()) return null

        // Compared after trimming, so padding alone does not count as a change.
        if (line == existing) return null

        return line
    }
}
