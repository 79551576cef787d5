/*
 * Styles Android views in code using colour and font resources. Each styling function changes the
 * view passed in and returns that same view, so calls can be chained or nested inside view
 * construction. The button styles build a new GradientDrawable on every call, with sizes converted
 * from dp, so no two buttons share background state.
 */
package com.telvavan

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/** Shared colours, faces and view styling. */
object Look {

    /**
     * Converts dp to device pixels and truncates toward zero, so 24 dp at density 2.0 gives 48 and
     * 1 dp at density 0.75 gives 0.
     */
    fun dp(c: Context, n: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, c.resources.displayMetrics).toInt()

    /**
     * Each colour getter reads from the given context's resources on every call, and nothing is
     * cached here.
     */
    fun page(c: Context): Int = ContextCompat.getColor(c, R.color.page)
    fun ink(c: Context): Int = ContextCompat.getColor(c, R.color.ink)
    fun faint(c: Context): Int = ContextCompat.getColor(c, R.color.faint)
    fun rule(c: Context): Int = ContextCompat.getColor(c, R.color.rule)
    fun veil(c: Context): Int = ContextCompat.getColor(c, R.color.veil)
    fun live(c: Context): Int = ContextCompat.getColor(c, R.color.live)
    fun calm(c: Context): Int = ContextCompat.getColor(c, R.color.calm)
    fun onInk(c: Context): Int = ContextCompat.getColor(c, R.color.on_ink)

    /**
     * Fonts are also loaded from resources on every call, with no caching here.
     */
    fun hand(c: Context): Typeface? = ResourcesCompat.getFont(c, R.font.instrument_sans)
    fun voice(c: Context): Typeface? = ResourcesCompat.getFont(c, R.font.newsreader)

    /**
     * The size is in sp, because the textSize setter uses scaled pixels.
     */
    fun label(t: TextView, size: Float, colour: Int): TextView {
        t.textSize = size
        t.setTextColor(colour)
        t.typeface = hand(t.context)
        return t
    }

    fun prose(t: TextView, size: Float): TextView {
        t.textSize = size
        t.setTextColor(ink(t.context))
        t.typeface = voice(t.context)
        // This sets only a multiplier and adds no extra space, so each line is 1.42 times the
        // font's natural height.
        t.setLineSpacing(0f, 1.42f)
        return t
    }

    /** A primary command: filled with ink, rounded. */
    fun loud(b: Button): Button {
        // This turns off the platform's default all-caps button label, so the text shows as
        // written.
        b.isAllCaps = false
        b.typeface = hand(b.context)
        b.background = GradientDrawable().apply {
            cornerRadius = dp(b.context, 24f).toFloat()
            setColor(ink(b.context))
        }
        b.setTextColor(onInk(b.context))
        b.setPadding(dp(b.context, 24f), dp(b.context, 13f), dp(b.context, 24f), dp(b.context, 13f))
        return b
    }

    /** A secondary command: outlined with a hairline, rounded. */
    fun quiet(b: Button): Button {
        b.isAllCaps = false
        b.typeface = hand(b.context)
        b.background = GradientDrawable().apply {
            cornerRadius = dp(b.context, 24f).toFloat()
            // The stroke is set with no fill, so whatever lies behind the button shows through
            // inside the hairline.
            setStroke(dp(b.context, 1f), rule(b.context))
        }
        b.setTextColor(ink(b.context))
        b.setPadding(dp(b.context, 20f), dp(b.context, 13f), dp(b.context, 20f), dp(b.context, 13f))
        return b
    }

    /** One segment of a fused group: only the ends round; the active cell gets the veil fill. */
    fun segment(b: Button, on: Boolean, first: Boolean, last: Boolean): Button {
        b.isAllCaps = false
        b.typeface = hand(b.context)
        val r = dp(b.context, 20f).toFloat()
        b.background = GradientDrawable().apply {
            // The array holds x/y radius pairs for the corners in this order: top-left, top-right,
            // bottom-right, bottom-left. The first flag rounds the left corners and the last flag
            // rounds the right corners. A lone segment passes both flags and is rounded on all
            // four corners.
            cornerRadii = floatArrayOf(
                if (first) r else 0f, if (first) r else 0f,
                if (last) r else 0f, if (last) r else 0f,
                if (last) r else 0f, if (last) r else 0f,
                if (first) r else 0f, if (first) r else 0f,
            )
            // An inactive segment gets no fill, only the stroke, and its text is set in the faint
            // colour below.
            if (on) setColor(veil(b.context))
            setStroke(dp(b.context, 1f), rule(b.context))
        }
        b.setTextColor(if (on) ink(b.context) else faint(b.context))
        b.setPadding(dp(b.context, 16f), dp(b.context, 10f), dp(b.context, 16f), dp(b.context, 10f))
        return b
    }

    /**
     * The default tint is resolved from c when the function is called. The colour filter recolours
     * the drawable with that single tint, and the padding is equal on all sides.
     */
    fun icon(c: Context, art: Int, tint: Int = faint(c), pad: Float = 12f): ImageView =
        ImageView(c).apply {
            setImageResource(art)
            setColorFilter(tint)
            setPadding(dp(c, pad), dp(c, pad), dp(c, pad), dp(c, pad))
        }
}
