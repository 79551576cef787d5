package com.telvavan

/**
 * Decides when an utterance is over. Fed one peak level at a time and
 * told the time it happened.
 *
 *  - Speech has to begin before anything can end.
 *  - Once speaking, silence is timed from its start; a peak above
 *    [SPEECH] resets it.
 *  - After [hang] seconds of silence the utterance ships, or is dropped
 *    when it lasted no longer than [least].
 *  - An utterance longer than [most] ships at once.
 */
class Detector(
    private val hang: Float = HANG,
    private val least: Float = LEAST,
    private val most: Float = MOST,
) {
    enum class Cut { NONE, SHIP, DROP }

    var speaking = false
        private set

    private var began = 0f
    private var quiet = 0f

    /**
     * An utterance stopped by hand always ships, however short it is.
     */
    fun stop(): Cut = if (speaking) end(Cut.SHIP) else Cut.NONE

    fun hear(peak: Float, at: Float): Cut {
        if (peak > SPEECH) {
            if (!speaking) {
                speaking = true
                began = at
            }
            quiet = 0f
        } else if (speaking) {
            // The start of silence is taken from the first quiet peak only. Later quiet peaks keep
            // that start, and a loud peak clears it.
            if (quiet == 0f) quiet = at
            if (at - quiet > hang) {
                // Length runs from the start of speech to the start of silence, leaving out the
                // hang. Speech from 1.0s to 1.3s lasts 0.3s, which is not over LEAST, so it is
                // dropped once at passes 2.8.
                return end(if (quiet - began > least) Cut.SHIP else Cut.DROP)
            }
        }

        // Past the longest allowed: ship what there is rather than grow.
        if (speaking && at - began > most) return end(Cut.SHIP)

        return Cut.NONE
    }

    /**
     * began is left as it is. The next peak above SPEECH overwrites it when a new utterance
     * starts.
     */
    private fun end(what: Cut): Cut {
        speaking = false
        quiet = 0f
        return what
    }

    companion object {
        /** Normalised peak above this is speech. */
        const val SPEECH = 0.055f

        /** Seconds of silence after speech that ship the utterance. */
        const val HANG = 1.5f

        /** Seconds of speech an utterance must exceed to be shipped. */
        const val LEAST = 0.4f

        /** Seconds after which an utterance ships regardless. */
        const val MOST = 15f
    }
}
