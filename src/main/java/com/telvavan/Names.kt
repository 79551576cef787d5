package com.telvavan

import java.util.Locale

/**
 * Voice names of documents: recognises when an utterance addresses a
 * document by name and removes that name from the dictated words.
 */
object Names {

    /** Punctuation that clings to spoken words. */
    private val CLING = charArrayOf('.', ',', '!', '?', ';', ':', '"')

    /** Word that, said first, marks an utterance as addressed input. */
    const val FILE_IT = "note"

    /** Parse a document's voice names from its settings field. */
    fun parse(field: String): List<String> =
        field.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /** True when the utterance names a known document, first or last word. */
    fun spoken(names: List<String>, said: String): Boolean {
        if (names.isEmpty()) return false
        val words = words(said)
        if (words.size < 2) return false
        return matches(names, words.first()) || matches(names, words.last())
    }

    /** True when the utterance starts with [FILE_IT] or names a known document. */
    fun addressed(names: List<String>, said: String): Boolean {
        val words = said.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        if (bare(words.first()) == FILE_IT) return true
        return spoken(names, said)
    }

    /** Strip a spoken document name from the utterance, keeping the words. */
    fun strip(names: List<String>, said: String): String {
        val words = said.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (words.size < 2) return said.trim()
        if (matches(names, bare(words.first()))) return words.drop(1).joinToString(" ").trimStart(*CLING)
        if (matches(names, bare(words.last()))) return words.dropLast(1).joinToString(" ").trimEnd(*CLING)
        return said.trim()
    }

    private fun words(said: String): List<String> =
        said.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }.map { bare(it) }

    private fun bare(word: String): String =
        word.lowercase().trim(*CLING)

    private fun matches(names: List<String>, word: String): Boolean =
        names.any { it == word || near(it, word) }

    /** One-letter slack for names of four letters or more. */
    private fun near(name: String, word: String): Boolean {
        if (name.length < 4 || word.length < 3) return false
        if (kotlin.math.abs(name.length - word.length) > 1) return false
        var i = 0; var j = 0; var edits = 1
        while (i < name.length && j < word.length) {
            if (name[i] == word[j]) { i++; j++; continue }
            if (edits == 0) return false
            edits = 0
            when {
                name.length > word.length -> i++
                name.length < word.length -> j++
                else -> { i++; j++ }
            }
        }
        return edits - (name.length - i) - (word.length - j) >= 0
    }
}
