package com.telvavan

import java.net.URI

/** Decides whether a URL belongs to the document server. */
object Trust {

    /** True when [url] has the scheme, host and port of [cairn]. */
    fun allows(cairn: String, url: String): Boolean = try {
        val home = URI(cairn)
        val there = URI(url)
        home.host != null &&
            home.scheme.equals(there.scheme, ignoreCase = true) &&
            home.host.equals(there.host, ignoreCase = true) &&
            port(home) == port(there)
    } catch (e: Exception) {
        // URI throws on an address it cannot read, such as one with a space, and then nothing is
        // allowed.
        false
    }

    private fun port(u: URI) = if (u.port >= 0) u.port else if (u.scheme == "https") 443 else 80
}
