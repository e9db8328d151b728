/*
 * Decides, without Android types, which origins may reach the bridge and which method names it
 * accepts. DshHostBridge consults it when registering and again on each incoming message.
 */
package cn.jaltavio.link.hostbridge

/**
 * 纯策略：授权 origin 判定 + 能力门控，与 Android API 解耦。
 * 门控：https + host 精确匹配 + 443/默认端口 + 无 userinfo；host 精确匹配，而非裸 endsWith。
 */
object DshHostBridgePolicy {

    const val PROTOCOL_VERSION = 1
    const val MAX_PAYLOAD_BYTES = 1_048_576
    const val JS_OBJECT_NAME = "dshHostBridgeNative"

    /** 精确匹配 `<slug>-dsh.ts.corp-portal.example`。 */
    private val DSH_HOST = Regex("^[a-z0-9][a-z0-9-]{0,62}-dsh\\.ts\\.corp-portal\\.example$")

    /** 允许的方法；其余一律 UNSUPPORTED。 */
    fun capabilityNames(): List<String> = listOf("app.info", "app.openExternal", "clipboard.writeText")

    /**
     * A new set is built from the list on each call, so the list is the one place to add a method.
     */
    fun methodAllowed(method: String): Boolean = method in capabilityNames().toSet()

    /** host 精确匹配（不区分大小写）。 */
    fun isExactDshHost(host: String?): Boolean = host != null && DSH_HOST.matches(host.lowercase())

    /** 由期望 host 推出的授权 origin 集；期望 host 非法/为空 → 空集（不安装）。 */
    fun allowedOriginsFor(expectedHost: String?): Set<String> {
        if (!isExactDshHost(expectedHost?.lowercase())) return emptySet()
        // The !! runs only after the pattern check, which has already ruled out null. The gateway
        // origin is always added beside the DSH origin.
        return linkedSetOf("https://${expectedHost!!.lowercase()}", "https://gw.corp-portal.example")
    }

    /**
     * 运行时 origin 校验（与 allowedOriginsFor 同一套门控）：
     * scheme === https + host 精确匹配 + 443/默认端口 + 无 userinfo。
     */
    fun originAllowed(
        expectedHost: String?,
        scheme: String?,
        host: String?,
        port: Int,
        hasUserInfo: Boolean,
    ): Boolean {
        if (hasUserInfo) return false
        if (!scheme.equals("https", true)) return false
        // A port of -1 means none was given, so both a bare https origin and one ending in :443
        // pass.
        if (port != -1 && port != 443) return false
        val expected = expectedHost?.lowercase() ?: return false
        if (!isExactDshHost(expected)) return false
        // host 必须与期望 host 精确一致或为网关固定 host
        val actual = host?.lowercase() ?: return false
        return actual == expected || actual == "gw.corp-portal.example"
    }

    /**
     * The inclusive range admits exactly 1,048,576 bytes and rejects negative sizes.
     */
    fun payloadAllowed(bytes: Int): Boolean = bytes in 0..MAX_PAYLOAD_BYTES
}
