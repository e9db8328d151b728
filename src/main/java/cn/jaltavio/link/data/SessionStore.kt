/*
 * Holds the process-wide Session in a volatile field and answers lookups against it. Each public
 * method copies session into a local first, so a concurrent replacement cannot mix two sessions
 * within one call. app searches the app list and then falls back to the gateway home app, while
 * homeUrlFor and the shared-control-plane checks read only homeApp. Every lookup returns null or
 * false until session is set.
 */
package cn.jaltavio.link.data

import java.net.URI

/**
 * 内存态会话，跨 Activity 共享（只进程级）。
 */
object SessionStore {

    /** 当前进程内的会话。 */
    @Volatile
    var session: Session? = null

    /** 查应用；不在应用列表中时用主页描述反推。 */
    fun app(id: String?): AppInfo? {
        val s = session ?: return null
        id ?: return null

        s.apps.firstOrNull { it.id == id }?.let { return it }

        val home = s.homeApp ?: return null
        // Matching uses the id's part before the first dot, so id "crm.web" matches home appId
        // "acme-crm".
        val matchesHome = home.appId == id || home.appId.endsWith("-${id.substringBefore('.')}") ||
            id == s.apps.firstOrNull()?.id
        if (!matchesHome) return null

        // The synthesized entry carries the home app's own id, not the requested one, and its host
        // is empty when the URL is missing or unparsable.
        return AppInfo(
            id = home.appId,
            name = home.title.ifBlank { home.appId },
            url = home.entryUrl.orEmpty(),
            desc = "",
            password = "",
            host = home.entryUrl?.let { runCatching { URI(it).host }.getOrDefault("") } ?: "",
        )
    }

    /** 业务主页 URL（仅当该 App 归属当前 Session） */
    fun homeUrlFor(app: AppInfo): String? {
        val s = session ?: return null
        val home = s.homeApp ?: return null
        if (!belongsTo(home, app)) return null
        return home.entryUrl?.takeIf { it.isNotBlank() }
    }

    private fun belongsTo(home: GatewayAuth.HomeApp, app: AppInfo): Boolean {
        if (home.appId == app.id) return true
        // Matching uses the first host label, so host "pi.nimbus.example" gives "pi", which
        // matches appIds "pi" or "team-pi".
        val firstLabel = app.host.substringBefore('.')
        if (firstLabel.isBlank()) return false
        return home.appId == firstLabel || home.appId.endsWith("-$firstLabel")
    }

    /** 主页是否为公共入口（dsh/pi/omp 子域） */
    fun isSharedControlPlane(home: GatewayAuth.HomeApp?, apps: List<AppInfo>): Boolean {
        home ?: return false
        val rawUrl = home.entryUrl?.takeIf { it.isNotBlank() } ?: return false
        // A URL that fails to parse or has no host counts as not shared.
        val host = runCatching { URI(rawUrl.trim()).host }.getOrNull()?.lowercase() ?: return false
        if (!host.endsWith(".nimbus.example")) return false
        val first = appHostFirst(host)
        // For example, "omp.nimbus.example" passes, but "a.pi.nimbus.example" fails because its
        // first label is "a".
        return first == "dsh" || first == "pi" || first == "omp"
    }

    private fun appHostFirst(h: String): String = h.trim().substringBefore('.')

    /** 当前会话的主页是否为公共入口（dsh/pi/omp） */
    fun homeIsSharedControlPlane(): Boolean {
        val s = session ?: return false
        val home = s.homeApp ?: return false
        return isSharedControlPlane(home, s.apps)
    }
}
