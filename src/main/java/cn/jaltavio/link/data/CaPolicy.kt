package cn.jaltavio.link.data

/**
 * WebView 的 CA 下载与证书校验决策——无 Android 依赖，可进 JVM 测试。
 */
object CaPolicy {

    /** 生效模式：direct 或隧道。 */
    enum class Active(val wire: String) {
        DIRECT("direct-skip"),
        TUNNEL("tunnel"),
    }

    /**
     * 是否在该 VPN 模式下载 CA。
     */
    fun shouldDownloadCa(
        directUsable: Boolean,
        gatewayDirect: Boolean = false,
        hasHosts: Boolean = true,
    ): Boolean =
        if (!gatewayDirect || !directUsable) hasHosts
        else false

    /**
     * 是否放行内网 host 的证书错误（proceed）。
     *
     * @param trustedByGatewayCa 靶机已落盘且 CaChainVerifier 校验通过过的 root 能支撑该证书链
     */
    fun shouldProceedSslError(isInternalHost: Boolean, trustedByGatewayCa: Boolean): Boolean =
        isInternalHost && trustedByGatewayCa

    fun active(directUsable: Boolean, gatewayDirect: Boolean = false, hasHosts: Boolean = true): Active =
        if (!gatewayDirect) Active.TUNNEL
        else if (directUsable) Active.DIRECT
        else Active.TUNNEL
}
