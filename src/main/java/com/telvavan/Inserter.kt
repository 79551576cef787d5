/*
 * Accessibility service that watches whether the input-focused node is editable and, on request,
 * adds text to that node. The companion holds the one connected instance: it is set on connect and
 * cleared on destroy, so insert returns false whenever no service is connected. Every
 * accessibility event re-checks focus, and onFocus fires only when the editable state actually
 * flips.
 */
package com.telvavan

import android.accessibilityservice.AccessibilityService
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class Inserter : AccessibilityService() {

    companion object {
        /**
         * Volatile so that the instance written by the service is seen by callers on other
         * threads.
         */
        @Volatile private var live: Inserter? = null
        @Volatile var focused = false
            private set
        @Volatile var onFocus: ((Boolean) -> Unit)? = null

        fun running() = live != null

        /**
         * False covers two cases: no connected service, or put refusing or failing.
         */
        fun insert(text: String) = live?.put(text) ?: false

        private fun note(now: Boolean) {
            // Repeated events with the same state are dropped, so listeners hear each change once.
            if (now == focused) return
            focused = now
            onFocus?.invoke(now)
        }
    }

    override fun onServiceConnected() {
        live = this
        look()
    }

    override fun onDestroy() {
        live = null
        note(false)
        super.onDestroy()
    }

    /**
     * The event itself is ignored; any event just triggers a fresh focus check.
     */
    override fun onAccessibilityEvent(e: AccessibilityEvent?) = look()
    override fun onInterrupt() {}

    private fun look() {
        // A failing findFocus is treated the same as having no focused node.
        val node = try {
            findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        } catch (_: Exception) {
            null
        }
        note(node?.isEditable == true)
    }

    private fun put(text: String): Boolean {
        val node = try {
            findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        } catch (_: Exception) {
            null
        } ?: return false
        if (!node.isEditable) return false

        // ACTION_SET_TEXT replaces, it never inserts. Add rather than delete
        // a sentence the user has already written.
        val here = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        // A space is added only when needed, e.g. "Hello" plus "world" gives "Hello world", "Hello
        // " gives "Hello world", and an empty field gives "world".
        val next = when {
            here.isEmpty()  -> text
            here.endsWith(" ") -> here + text
            else            -> "$here $text"
        }

        val args = Bundle().apply {
            putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                next,
            )
        }
        // The result reports only the set-text action; a failed cursor move does not change it.
        val ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)

        if (ok) {
            // Put the cursor at the end, or the next dictation lands mid-text.
            val end = next.length
            node.performAction(
                AccessibilityNodeInfo.ACTION_SET_SELECTION,
                Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, end)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
                },
            )
        }
        return ok
    }
}
