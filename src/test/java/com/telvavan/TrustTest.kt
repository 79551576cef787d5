/*
 * Checks Trust.allows: same scheme, host and port pass, with host case ignored and a missing port
 * taken as the scheme's default; any difference, an empty server address or an unreadable URL
 * fails.
 */
package com.telvavan

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrustTest {

    @Test
    fun allowsOnlyTheServersOwnHostAndPort() {
        val cairn = "http://127.0.0.1:8002"
        assertTrue(Trust.allows(cairn, "http://127.0.0.1:8002/article"))
        // No port on the server address means 443 for https, so an explicit :443 matches.
        assertTrue(Trust.allows("https://desk.example", "https://DESK.example:443/x"))
        assertFalse(Trust.allows(cairn, "http://127.0.0.2:8002/article"))
        assertFalse(Trust.allows(cairn, "http://127.0.0.1:8003/article"))
        assertFalse(Trust.allows(cairn, "https://127.0.0.1:8002/article"))
        // An empty server address has no host, so nothing is allowed.
        assertFalse(Trust.allows("", "http://127.0.0.1:8002/"))
        assertFalse(Trust.allows(cairn, "not a url"))
    }
}
