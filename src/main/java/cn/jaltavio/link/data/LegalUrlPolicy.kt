/*
 * Allowlist check for the legal pages: only https URLs on HOST whose path is exactly one of the
 * two allowed pages pass.
 */
package cn.jaltavio.link.data

import java.net.URI

object LegalUrlPolicy {
    const val HOST = "docs.example"

    const val PRIVACY_URL = "https://docs.example/privacy.html"

    const val TERMS_URL = "https://docs.example/terms.html"

    private val ALLOWED_PATHS = setOf("/privacy.html", "/terms.html")

    fun isAllowed(url: String): Boolean {
        if (url.isBlank()) return false
        // Surrounding whitespace is trimmed, and a malformed URI yields false instead of throwing.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.host.equals(HOST, ignoreCase = true)) return false
        // Any query or fragment rejects the URL, so privacy.html?x=1 fails even though its path is
        // allowed.
        if (uri.rawQuery != null || uri.rawFragment != null) return false
        return uri.path in ALLOWED_PATHS
    }
}
