/*
 * Converts a session JSON object into a Session, keeping only app entries that have both a
 * non-blank id and url and filling in default names and descriptions. Only user, name and apps are
 * read, so the token, home app and business apps stay at their defaults.
 */
package cn.jaltavio.link.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析 session JSON：
 * ```
 * { user, name, apps:[{id, name, url, password}] }
 * ```
 */
object SessionParser {

    /** id → humanized description (for display only). */
    private val DESCS = mapOf(
        "portal" to "nimbus-portal · 门户",
        "console" to "nimbus-console · 管理控制台",
        "jiangcai" to "示例机构投融资管理平台",
        "pi" to "pi-web · 会话 / 文件 / 模型",
        "omp" to "oh-my-pi · 网页工作台",
    )

    fun parse(obj: JSONObject): Session {
        val arr = obj.optJSONArray("apps") ?: JSONArray()
        val apps = ArrayList<AppInfo>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole parse.
            val a = arr.optJSONObject(i) ?: continue
            val id = a.optString("id").trim()
            val url = a.optString("url").trim()
            if (id.isEmpty() || url.isEmpty()) continue
            val name = a.optString("name").ifBlank { id }
            // Ids missing from DESCS get an empty description.
            val desc = DESCS[id] ?: ""
            // Pass password through if the server supplies it (optional).
            apps += AppInfo(id, name, url, desc, password = a.optString("password").takeIf { it.isNotBlank() })
        }
        val user = obj.optString("user")
        // The display name falls back to user, so {"user":"u1"} yields name "u1".
        return Session(user = user, name = obj.optString("name").ifBlank { user }, apps = apps)
    }
}
