/*
 * Chooses which URL the home screen loads and whether its host needs the tunnel or can skip the
 * proxy. The entry URL is first rewritten by DshRoute to a gateway path, and the same rewrite runs
 * in isDirectUsable, pick and directHostsFor, so all three judge the same address. pick tries
 * direct, then tunnel, then fallback, and otherwise returns an empty NONE pick. needsTunnel and
 * directHostsFor answer the matching questions for starting the tunnel and building the proxy
 * bypass list.
 */
package cn.jaltavio.link.data

object HomeUrlPicker {

    data class Pick(val url: String, val source: Source, val bypassProxy: Boolean = false)
    /**
     * wire holds the lowercase label of each source.
     */
    enum class Source(val wire: String) { DIRECT("direct"), TUNNEL("tunnel"), FALLBACK("fallback"), NONE("none") }

    /**
     * gatewayDirect=false(默认)：不直连。
     * gatewayDirect=true：入口(经网关路径改写后)为网关 DSH 路径或公网 host 时可直连。
     *   loginUser：用于改写入口。
     */
    fun isDirectUsable(entryUrl: String?, gatewayDirect: Boolean = false, loginUser: String? = null): Boolean {
        if (!gatewayDirect) return false
        // 与 pick 同一入口改写
        val effectiveUrl = DshRoute.rewriteToGatewayPath(entryUrl, loginUser).ifEmpty { entryUrl }
        val p = DshRoute.parse(effectiveUrl) ?: return false
        // A gateway DSH path counts as direct whatever its host; otherwise only a public host
        // qualifies.
        return if (DshRoute.isGatewayDshPath(effectiveUrl)) true else DshRoute.isPublicHost(p.host)
    }

    fun needsTunnel(entryUrl: String?, fallbackUrl: String?, gatewayDirect: Boolean = false, loginUser: String? = null): Boolean {
        // With direct mode off, every entry needs the tunnel.
        if (!gatewayDirect) return true
        // Same rewrite, with the login user, as pick's direct choice.
        if (isDirectUsable(entryUrl, gatewayDirect, loginUser)) return false
        // entry 的 host 只能经隧道访问时必须开隧道
        if (entryUrl != null && DshRoute.parse(entryUrl)?.let { DshRoute.isTunnelOnlyHost(it.host) } == true) return true
        // 否则看 fallbackUrl 的 host 是否只能经隧道访问
        if (fallbackUrl != null && DshRoute.parse(fallbackUrl)?.let { DshRoute.isTunnelOnlyHost(it.host) } == true) return true
        // Neither host is tunnel-only, so no tunnel is required.
        return false
    }

    fun pick(
        home: GatewayAuth.HomeApp?,
        homeUrl: String?,
        fallbackUrl: String?,
        tunnelRunning: Boolean,
        proxyPort: Int = NetTunnel.PROXY_PORT,
        gatewayDirect: Boolean = false,
        loginUser: String? = null,
    ): Pick {
        // A null or blank fallback becomes "", so later checks only test for emptiness.
        val fallback = fallbackUrl?.ifBlank { "" } ?: ""
        // 直连模式下先按网关路径改写入口,改写结果为空时用原 URL
        val rewritten = if (gatewayDirect) DshRoute.rewriteToGatewayPath(homeUrl, loginUser) else ""
        val effectiveUrl = rewritten.ifEmpty { homeUrl }
        val parsed = DshRoute.parse(effectiveUrl)
        // Direct needs a home app, a parseable URL and isDirectUsable; with gatewayDirect false
        // that last check fails, so this branch is skipped.
        if (home != null && parsed != null && isDirectUsable(effectiveUrl, gatewayDirect)) {
            return Pick(requireNotNull(effectiveUrl), Source.DIRECT, bypassProxy = DshRoute.canBypassProxy(parsed.host))
        }
        // 隧道已开时走原始入口
        if (tunnelRunning && parsed != null) {
            // Loads the unrewritten homeUrl, so bypassProxy is taken from its own host.
            return Pick(requireNotNull(homeUrl), Source.TUNNEL, bypassProxy = DshRoute.canBypassProxy(DshRoute.parse(homeUrl)?.host))
        }
        if (fallback.isNotEmpty()) return Pick(fallback, Source.FALLBACK, bypassProxy = false)
        // With no fallback, a parseable home URL is still returned as FALLBACK with no proxy
        // bypass.
        if (homeUrl != null && parsed != null) return Pick(homeUrl, Source.FALLBACK, bypassProxy = false)
        return Pick("", Source.NONE, bypassProxy = false)
    }

    fun directHostsFor(
        home: GatewayAuth.HomeApp?,
        gatewayDirect: Boolean = false,
        loginUser: String? = null,
    ): List<String> {
        val entry = home?.entryUrl?.ifBlank { null } ?: return emptyList()
        // 与 pick 同一入口改写,白名单 host 取改写后的 host
        val effectiveUrl = DshRoute.rewriteToGatewayPath(entry, loginUser).ifEmpty { entry }
        // Directness is judged on the original entry, with loginUser passed so that it is
        // rewritten the same way.
        if (!isDirectUsable(entry, gatewayDirect, loginUser)) return emptyList()
        val parsed = DshRoute.parse(effectiveUrl) ?: return emptyList()
        // At most one host is returned: the host of the rewritten entry.
        return listOf(parsed.host)
    }

    fun directHostsForSession(session: Session?, gatewayDirect: Boolean = false): List<String> {
        if (session == null) return emptyList()
        // The session's user serves as loginUser for the rewrite.
        return directHostsFor(session.homeApp, gatewayDirect, session.user)
    }
}
