/*
 * Decides whether the legacy hclink hook should be installed for the current page; with ENABLED
 * false and the default argument, it always returns false.
 */
package cn.jaltavio.link.data

import java.net.URI

object LegacyHclinkPolicy {

    const val ENABLED = false

    fun shouldInstall(currentUrl: String?, expectedHost: String?, enabled: Boolean = ENABLED): Boolean {
        if (!enabled) return false
        if (currentUrl.isNullOrBlank()) return false
        if (expectedHost.isNullOrBlank()) return false
        val uri = runCatching { URI(currentUrl) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        if (host != expectedHost.lowercase()) return false
        if (scheme == "https") return true
        if (scheme == "http" && (host == "127.0.0.1" || host == "localhost")) return true
        return false
    }
}
