/*
 * Gives the GATEWAY_DIRECT flag for DshRoute.decide: an explicit override wins, otherwise the
 * system property, then the environment variable, must trim to "1".
 */
package cn.jaltavio.link.data

/**
 * GATEWAY_DIRECT 开关：显式 override 优先，否则读取系统属性或环境变量 ENV_KEY，值为 "1" 时开启。
 * 详见 DshRoute。
 */
object DshRouteGate {
    const val ENV_KEY = "HCLINK_DSH_GATEWAY"

    fun gatewayDirect(env: String? = readEnv(), override: Boolean? = null): Boolean {
        if (override != null) return override
        return env?.trim() == "1"
    }

    private fun readEnv(): String? =
        System.getProperty(ENV_KEY) ?: System.getenv(ENV_KEY)
}
