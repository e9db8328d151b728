/*
 * Holds the fixed connection constants: control-plane, gateway, SSO and relay hosts, the local
 * service ports, the DSH path prefixes and each client kind's transport, exposed as compile-time
 * values. CONTROL_AGENT_PORT and SSO_CALLBACK_PORT share one value, as do DSH_HOST_SUFFIX and
 * RELAY_ALLOW_SUFFIX.
 */
package cn.jaltavio.link.data

/**
 * 连接档案：控制面、网关、SSO 等主机与端口常量。
 */
object NetworkProfile {
    const val SCHEMA_VERSION = 1
    const val PROFILE_VERSION = "2026-12-10.6"
    const val CONTROL_PLANE_HOST = "hs.corp.example"
    const val CONTROL_PLANE_PORT = 8443
    const val CONTROL_HEALTH_PORT = 18077
    const val CONTROL_AGENT_PORT = 18190
    const val CONTROL_PORT = 18079
    /**
     * Same number as CONTROL_AGENT_PORT, so changing one does not move the other.
     */
    const val SSO_CALLBACK_PORT = 18190
    const val GAMES_PORT = 18084
    const val DSH_PORT = 18083
    const val DSH_HOST_SUFFIX = ".ts.corp.example"
    const val PROXY_PORT = 18078
    const val OMP_PORT = 18081
    const val UPDATE_PORT = 18082
    const val GATEWAY_HOST = "gw.corp.example"
    const val PI_HOST = "pi.corp.example"
    const val SSO_HOST = "sso.corp.example"
    const val SPACE_BASE_PORT = 18090
    const val DSH_GATEWAY_PATH_PREFIX = "/gw/v1/dsh/"
    const val DSH_GATEWAY_SHORT_PATH_PREFIX = "/dsh/"

    // 本端对各 client kind 声明当前选用的 transport，目前各端均为 embedded。
    const val TRANSPORT_ANDROID = "embedded"
    const val TRANSPORT_HARMONY = "embedded"
    const val TRANSPORT_DESKTOP = "embedded"
    const val TRANSPORT_IPADOS = "embedded"

    // 零信任内网隧道：relay 服务端口、清单中的 relay 字段名，以及放行的 relay 主机后缀。
    const val RELAY_PORT = 18450
    const val RELAY_MANIFEST_FIELD = "network.relay"
    /**
     * Same string as DSH_HOST_SUFFIX but kept as its own constant.
     */
    const val RELAY_ALLOW_SUFFIX = ".ts.corp.example"
}
