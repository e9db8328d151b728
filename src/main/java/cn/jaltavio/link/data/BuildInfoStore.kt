/*
 * Reads the bundled build-info JSON asset into a BuildInfo, yielding null instead of throwing when
 * the asset is missing, unreadable, malformed or has no version. load reads the whole asset as
 * text and delegates to parse, which can also be called alone with a raw string.
 */
package cn.jaltavio.link.data

import android.content.Context
import org.json.JSONObject

object BuildInfoStore {
    private const val ASSET = "build-info.json"

    fun load(context: Context): BuildInfo? = runCatching {
        context.assets.open(ASSET).bufferedReader().use { parse(it.readText()) }
    }.getOrNull()

    internal fun parse(raw: String): BuildInfo? = runCatching {
        val obj = org.json.JSONObject(raw)
        val version = obj.optString("version").trim()
        // runCatching is inline, so this returns null from parse itself whenever version is absent
        // or blank.
        if (version.isBlank()) return null
        val build = obj.optString("build").trim().takeUnless { it.isBlank() || it == "null" }
        // Missing fields fall back: schemaVersion to 0, system to "L1-ANDROID", commit to
        // "unknown", unknown to false.
        BuildInfo(
            schemaVersion = obj.optInt("schemaVersion", 0),
            system = obj.optString("system").trim().ifBlank { "L1-ANDROID" },
            version = version,
            build = build,
            commit = obj.optString("commit").trim().ifBlank { "unknown" },
            // Treat JSON null / "null" as absent (null), not literal "null" string.
            buildTime = obj.optString("buildTime").trim().takeUnless { it.isBlank() || it == "null" },
            arch = obj.optString("arch").trim().takeUnless { it.isBlank() || it == "null" },
            env = obj.optString("env").trim().takeUnless { it.isBlank() || it == "null" },
            channel = obj.optString("channel").trim().takeUnless { it.isBlank() || it == "null" },
            unknown = obj.optBoolean("unknown", false),
        )
    }.getOrNull()
}
