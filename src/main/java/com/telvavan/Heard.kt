package com.telvavan

/** What came of one recording: the words, a quiet take, the assistant's answer, or trouble. */
sealed class Heard {
    /**
     * These are data classes, so tests can compare results by their fields.
     */
    data class Words(val text: String) : Heard()
    data class Silence(val why: String) : Heard()
    data class Answer(val text: String) : Heard()

    /** [reached] is false when the laptop could not be reached at all. */
    data class Trouble(val why: String, val reached: Boolean = true) : Heard()
}
