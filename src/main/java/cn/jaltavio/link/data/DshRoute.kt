/*
 * Decides whether an entry URL is reached directly or through the tunnel, and builds the proxy
 * bypass list for WebView. parse normalises http/https URLs, and the host predicates (tunnel-only,
 * public, internal, bridge) classify the host. decide combines these with the GATEWAY_DIRECT flag
 * and calls rewriteToGatewayPath and gatewayDshUser for gateway paths. canBypassProxy and
 * webViewProxyRules apply the same tunnel-only rule to proxying. Every member is a function of its
 * arguments and constants, with no mutable state.
 */
package cn.jaltavio.link.data

import java.net.URI

/**
 * 入口路由判定。
 *
 * - 未开启 GATEWAY_DIRECT：一律走 TUNNEL。
 * - 开启 GATEWAY_DIRECT：网关 DSH 路径直连；隧道入口尽量改写为网关用户路径 `/gw/v1/dsh/<user>/`，
 *   无法改写时按 Tailnet host 直连；其余按公网 host 直连。
 *
 * 纯函数，不依赖 Android。
 */
object DshRoute {
    /**
     * Gateway DSH paths match on this host and its subdomains, and rewritten tunnel entries point
     * to it.
     */
    const val GATEWAY_HOST = "gw.vault.example"
    const val SSO_HOST = "sso.vault.example"
    const val PI_HOST = "pi.vault.example"

    // 私网 / CGNAT / link-local / 回环 IPv4 前缀
    private val PRIVATE_HOST_RE = Regex(
        """^(100\.(6[4-9]|[7-9]\d|1[01]\d|12[0-7])\.|10\.|192\.168\.|172\.(1[6-9]|2\d|3[01])\.|169\.254\.|127\.)"""
    )

    enum class Transport { DIRECT, TUNNEL }

    enum class Reason(val wire: String) {
        ENTRY_MISSING("entry-missing"),
        TUNNEL("tunnel"),
        GATEWAY_PATH("gateway-path"),
        PUBLIC_HOST("public-host"),
        TAILNET_HOST("tailnet-host"),
    }

    /**
     * host is lowercased by parse, while path and query stay raw (still percent-encoded) and may
     * be empty.
     */
    data class Parsed(val scheme: String, val host: String, val path: String, val query: String) {
        /** 不含 query 的 path，空白时为 "/" */
        val pathOnly: String get() = path.ifBlank { "/" }
        /** path + "?" + query */
        val pathAndQuery: String
            get() = pathOnly + if (query.isBlank()) "" else "?$query"
    }

    /**
     * url, host and gatewayUser default to empty strings, so an ENTRY_MISSING decision carries
     * none of them.
     */
    data class Decision(
        val transport: Transport,
        val reason: Reason,
        val url: String = "",
        val host: String = "",
        val gatewayUser: String = "",
    ) {
        val isDirect: Boolean get() = transport == Transport.DIRECT
        val isTunnel: Boolean get() = transport == Transport.TUNNEL
    }

    /** http/https → scheme + host(lower) + path + query；否则 null */
    fun parse(raw: String?): Parsed? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // A malformed string makes the URI constructor throw, and runCatching turns that into
        // null.
        val u = runCatching { URI(s) }.getOrNull() ?: return null
        val sch = u.scheme?.lowercase(java.util.Locale.ROOT) ?: return null
        if (sch != "http" && sch != "https") return null
        // URI gives a null host when the authority is not a plain server name (for example a host
        // with an underscore), so such URLs are rejected too.
        val host = u.host?.lowercase(java.util.Locale.ROOT)
        if (host.isNullOrEmpty()) return null
        return Parsed(sch, host, u.rawPath ?: "", u.rawQuery ?: "")
    }

    /**
     * 仅隧道入口 host：Tailnet 域及其子域、RFC1918 / CGNAT(100.64/10) / link-local(169.254) / 回环 IPv4。
     * localhost 与 `*.localhost` 不算。
     */
    fun isTunnelOnlyHost(hostname: String?): Boolean {
        val h = (hostname ?: "").trim().lowercase(java.util.Locale.ROOT)
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost")) return false
        if (h.endsWith(".ts.vault.example")) return true
        if (h == "ts.vault.example") return true
        return PRIVATE_HOST_RE.containsMatchIn(h)
    }

    private val GATEWAY_DSH_PREFIXES = listOf("/gw/v1/dsh/", "/dsh/")

    /** 网关主机或其子域 */
    private fun isGatewayHost(host: String) =
        host == GATEWAY_HOST || host.endsWith(".$GATEWAY_HOST")

    /** 网关上的 DSH 路径：/gw/v1/dsh/ 或 /dsh/（含不带结尾斜杠的前缀本身） */
    fun isGatewayDshPath(raw: String?): Boolean {
        val p = parse(raw) ?: return false
        if (!isGatewayHost(p.host)) return false
        val path = p.path.lowercase(java.util.Locale.ROOT)
        // Matching is case-insensitive: "/dsh" matches through dropLast, "/DSH/alice/" through
        // startsWith, and "/dshx" matches neither.
        return GATEWAY_DSH_PREFIXES.any { path == it.dropLast(1) || path.startsWith(it) }
    }

    /** 公网 host：含 '.'、':' 或以 '[' 开头，且不是 localhost、不是仅隧道 host */
    fun isPublicHost(hostname: String?): Boolean {
        val h = (hostname ?: "").trim().lowercase(java.util.Locale.ROOT)
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost")) return false
        if (isTunnelOnlyHost(h)) return false
        // A single-label name such as "intranet" counts as not public, and "[" accepts a bracketed
        // IPv6 literal.
        return h.contains('.') || h.contains(':') || h.startsWith("[")
    }

    /** 体系内部 host：主域及其所有子域，以及 `100.64.` 前缀。 */
    fun isInternalHost(hostname: String?): Boolean {
        val h = (hostname ?: "").trim().lowercase(java.util.Locale.ROOT)
        if (h.isEmpty()) return false
        // The "100.64." prefix covers only that /16, which is narrower than the CGNAT range in the
        // tunnel-only check.
        return h == "vault.example" || h.endsWith(".vault.example") || h.startsWith("100.64.")
    }

    /** Bridge 本地代理放行范围：localhost / `*.localhost` / 127.0.0.1 / 内部体系 host。 */
    fun isBridgeHost(hostname: String?): Boolean {
        val h = (hostname ?: "").trim().lowercase(java.util.Locale.ROOT)
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost")) return true
        if (h == "127.0.0.1") return true
        return isInternalHost(h)
    }

    /**
     * 把隧道入口 URL 改写为网关用户路径（勾选 GATEWAY_DIRECT 时使用）。
     * 入口需带 token 参数；无法映射时返回 ""。
     */
    fun rewriteToGatewayPath(entryUrl: String?, loginUser: String?): String {
        val p = parse(entryUrl) ?: return ""
        val user = (loginUser ?: "").trim()
        if (user.isEmpty()) return ""
        // A URL that is already a gateway DSH path is returned trimmed, but only after the user
        // check, so it still needs a non-empty loginUser.
        if (isGatewayDshPath(entryUrl)) return entryUrl!!.trim()
        if (!isTunnelOnlyHost(p.host)) return ""
        // The token is read from the raw query and copied without decoding, so "a=1&token=abc&b=2"
        // gives "abc", while "mytoken=x" does not match because of the ^ or & anchor.
        val tm = Regex("""(?:^|&)token=([^&]+)""").find(p.query) ?: return ""
        val tok = tm.groupValues[1]
        return "https://$GATEWAY_HOST/gw/v1/dsh/${java.net.URLEncoder.encode(user, "UTF-8")}/?token=$tok"
    }

    /** 从 /gw/v1/dsh/<user>/... 或 /dsh/<user>/... 解析用户名（URL 解码，失败时返回原值）。 */
    fun gatewayDshUser(raw: String?): String {
        if (!isGatewayDshPath(raw)) return ""
        val p = parse(raw) ?: return ""
        for (prefix in GATEWAY_DSH_PREFIXES) {
            val path = p.path
            // The prefix test ignores case, but the substring comes from the original path, so the
            // user keeps its case. "/dsh" or "/dsh/" alone leaves no segment, and the result is
            // "".
            if (!path.lowercase(java.util.Locale.ROOT).startsWith(prefix)) continue
            val rest = path.substring(prefix.length)
            val m = Regex("""^([^/]+)""").find(rest) ?: continue
            return runCatching {
                // URLDecoder turns "+" back into a space, which reverses the encoding used in
                // rewriteToGatewayPath.
                java.net.URLDecoder.decode(m.groupValues[1], "UTF-8")
            }.getOrDefault(m.groupValues[1])
        }
        return ""
    }

    /**
     * 统一入口：由 gatewayDirect 决定是否开启 GATEWAY_DIRECT，再给出传输决策。
     *
     * @param entryUrl   用户给的入口
     * @param forcedTarget 后端标的；未开启 GATEWAY_DIRECT 且入口无效时的回退
     * @param gatewayDirect 是否开启 GATEWAY_DIRECT
     */
    fun decide(
        entryUrl: String? = null,
        forcedTarget: String? = null,
        gatewayDirect: Boolean = false,
        loginUser: String? = null,
    ): Decision {
        val entry = entryUrl?.trim().orEmpty()
        val p = parse(entry)
        val tp = parse(forcedTarget)
        // With the flag off the result is always TUNNEL. forcedTarget is used only when the entry
        // does not parse, and host stays empty if forcedTarget does not parse either.
        if (!gatewayDirect) {
            if (p == null) {
                val url = forcedTarget?.trim().orEmpty()
                return Decision(Transport.TUNNEL, Reason.TUNNEL, url, tp?.host ?: "")
            }
            return Decision(Transport.TUNNEL, Reason.TUNNEL, entry, p.host)
        }

        if (p == null) {
            return Decision(Transport.DIRECT, Reason.ENTRY_MISSING, "", "")
        }
        // An entry that is already a gateway path is kept as is, and its user comes from the path.
        if (isGatewayDshPath(entry)) {
            return Decision(Transport.DIRECT, Reason.GATEWAY_PATH, entry, p.host, gatewayDshUser(entry))
        }
        if (isTunnelOnlyHost(p.host)) {
            // A rewrite succeeds only with a non-empty loginUser and a token parameter, so
            // loginUser is non-null when gw is not empty.
            val gw = rewriteToGatewayPath(entry, loginUser)
            if (gw.isNotEmpty()) {
                return Decision(Transport.DIRECT, Reason.GATEWAY_PATH, gw, GATEWAY_HOST, loginUser!!.trim())
            }
            // When the rewrite fails, the tunnel-only host is still reached directly.
            return Decision(Transport.DIRECT, Reason.TAILNET_HOST, entry, p.host)
        }
        return Decision(Transport.DIRECT, Reason.PUBLIC_HOST, entry, p.host)
    }

    /** 隧道目标 URL：入口为仅隧道 host 时用入口，否则用非空白的回退目标。 */
    fun tunnelTarget(entryUrl: String?, fallbackTarget: String? = null): String? {
        val p = parse(entryUrl)
        // A tunnel-only entry wins over the fallback and is returned trimmed.
        if (p != null && isTunnelOnlyHost(p.host)) return entryUrl?.trim()
        if (!fallbackTarget.isNullOrBlank()) return fallbackTarget.trim()
        return null
    }

    /** WebView 是否可绕过本机代理直连：仅隧道 host 与 Tailnet 子域必须经代理。 */
    fun canBypassProxy(hostname: String?): Boolean {
        val h = (hostname ?: "").trim().lowercase(java.util.Locale.ROOT)
        if (h.isEmpty()) return false
        if (isTunnelOnlyHost(h)) return false
        if (h.endsWith(".ts.vault.example")) return false
        return true
    }

    /**
     * 构建 WebView 代理规则：首项为本机代理地址，其后为直连 host 列表
     * （固定的 localhost 与网关 / SSO / PI host，加上可绕过代理的 directHosts）。
     */
    fun webViewProxyRules(directHosts: Collection<String>, proxyPort: Int): List<String> {
        // linkedSetOf keeps the fixed hosts first, keeps insertion order and drops duplicates.
        val hosts = linkedSetOf("localhost", GATEWAY_HOST, SSO_HOST, PI_HOST)
        for (h in directHosts) {
            if (canBypassProxy(h)) hosts.add(h.trim().lowercase(java.util.Locale.ROOT))
        }
        return listOf("127.0.0.1:$proxyPort") + hosts
    }
}
