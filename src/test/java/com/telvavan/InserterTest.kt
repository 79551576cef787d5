/*
 * Checks Inserter against one editable node that a shadowed AccessibilityService reports as
 * focused. The node's action listener applies set-text and set-selection the way a host would, so
 * the test can read back the text and caret that insert() produced, then checks refusal on a
 * read-only node and after the service is destroyed.
 */
package com.telvavan

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InserterTest.Focus::class])
class InserterTest {

    /** The host's part: the window's focused node. */
    @Implements(AccessibilityService::class)
    class Focus : ShadowAccessibilityService() {
        /**
         * Gives the same node whatever focus kind is asked for.
         */
        @Implementation
        fun findFocus(@Suppress("UNUSED_PARAMETER") focus: Int): AccessibilityNodeInfo? = node

        /**
         * Static so the test can hand the shadow its node before the service exists.
         */
        companion object { var node: AccessibilityNodeInfo? = null }
    }

    @Test
    fun typesAfterTheFieldsTextWithTheCaretAtTheEnd() {
        val node = AccessibilityNodeInfo.obtain().apply { isEditable = true; text = "Hi" }
        shadowOf(node).setOnPerformActionListener { action, args ->
            when (action) {
                AccessibilityNodeInfo.ACTION_SET_TEXT -> node.text =
                    args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                AccessibilityNodeInfo.ACTION_SET_SELECTION -> node.setTextSelection(
                    args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                    args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT))
            }
            // Reports every action as performed.
            true
        }
        Focus.node = node
        val s = Robolectric.setupService(Inserter::class.java)
        // Called by reflection, as the host would after binding the service.
        ReflectionHelpers.callInstanceMethod<Unit>(s, "onServiceConnected")
        assertTrue(Inserter.focused)
        assertTrue(Inserter.insert("there"))
        assertEquals("Hi there", node.text.toString())
        // "Hi" plus a space plus "there" is 8 characters, and the caret sits right after the last
        // one.
        assertEquals(8 to 8, node.textSelectionStart to node.textSelectionEnd)

        node.isEditable = false
        assertFalse(Inserter.insert("more"))
        s.onDestroy()
        assertFalse(Inserter.focused)
        assertFalse(Inserter.insert("more"))
    }
}
