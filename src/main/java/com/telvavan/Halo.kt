/*
 * Draws the keyboard's round dot in a colour picked by the current mood, plus a faint ring while
 * listening whose size follows the microphone level. mood() sets the state and zeroes the level,
 * hear() clamps and stores a level, and both ask for a redraw that onDraw answers from those two
 * fields.
 */
package com.telvavan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The keyboard's dot: one colour per mood, and a ring that follows the level while listening. */
class Halo(c: Context, attrs: AttributeSet? = null) : View(c, attrs) {

    enum class Mood { WAITING, LISTENING, WORKING, GONE }

    var shown = Mood.WAITING
        private set
    private var level = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun mood(m: Mood) {
        shown = m
        level = 0f
        invalidate()
    }

    /** The microphone's level, 0 to 1. */
    fun hear(l: Float) {
        level = l.coerceIn(0f, 1f)
        invalidate()
    }

    private fun colour(): Int = when (shown) {
        Mood.WAITING -> Look.ink(context)
        Mood.LISTENING -> Look.live(context)
        Mood.WORKING -> Look.calm(context)
        Mood.GONE -> Look.faint(context)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val full = minOf(cx, cy)
        val core = full * 0.6f
        paint.color = colour()
        if (shown == Mood.LISTENING) {
            paint.alpha = 70
            // The ring runs from the dot's radius at level 0 to the view's half-size at level 1:
            // in a 100 by 100 view, level 0.5 gives 30 + 20 × 0.5 = 40.
            canvas.drawCircle(cx, cy, core + (full - core) * level, paint)
            paint.alpha = 255
        }
        canvas.drawCircle(cx, cy, core, paint)
    }
}
