/*
 * At process start, points WebView traffic at the embedded tunnel proxy, with bypass rules for the
 * hosts the current session reaches directly. Only after that does it refresh the manifest and
 * warm its trust manager on a background IO thread, so WebView routing is in place before any
 * network work starts. The companion's helpers can be called again later to rebuild the override
 * when the direct-host set changes.
 */
package cn.jaltavio.link

import android.app.Application
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import cn.jaltavio.link.data.CaPolicy
import cn.jaltavio.link.data.DshRoute
import cn.jaltavio.link.data.DshRouteGate
import cn.jaltavio.link.data.HomeUrlPicker
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.NetTunnel
import cn.jaltavio.link.data.SessionStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用入口：为 WebView 装内嵌隧道代理规则，并在后台刷新 manifest。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // 按当前会话的直连 host 装 WebView 代理规则。
        applyWebViewProxy(this, currentDirectHosts())
        // 清单刷新是网络操作，放到后台 IO，不阻塞启动。
        appScope.launch {
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                // Passes download = false to the refresh; the log line echoes that flag next to
                // the returned source and the active CA's wire value.
                val src = ManifestStore.refresh(this@App, downloadCa = false)
                val ca = CaPolicy.active(false)
                android.util.Log.i("HCLinkNet", "启动 manifest 来源=$src ca=${ca.wire} download=false")
                // 预先加载 TrustManager。
                ManifestStore.trustManagerFor(this@App)
            }
        }
    }

    companion object {
        /** 应用级协程域，随进程存活。 */
        private val appScope = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default
        )

        /**
         * 由会话状态决定的直连 host 集合（见 [HomeUrlPicker.directHostsForSession]）。
         */
        fun currentDirectHosts(): List<String> = HomeUrlPicker.directHostsForSession(
            SessionStore.session,
            DshRouteGate.gatewayDirect(),
        )

        /**
         * 装/重建 WebView 的代理覆盖：[DshRoute.webViewProxyRules] 生成的首条规则为代理，
         * 其余为绕过规则。可重复调用。
         */
        fun applyWebViewProxy(app: Application, directHosts: Collection<String>) {
            val rules = DshRoute.webViewProxyRules(directHosts, NetTunnel.proxyPort)
            // An empty rule list makes first() throw, which lands in the catch below like any
            // builder or override failure, and no new override is set.
            try {
                val cfg = ProxyConfig.Builder()
                    .addProxyRule(rules.first())
                    .apply { rules.drop(1).forEach { addBypassRule(it) } }
                    .build()
                // Runnable::run runs the completion listener directly on whichever thread signals
                // it; calling this again replaces the earlier override.
                ProxyController.getInstance().setProxyOverride(cfg, Runnable::run) {
                    android.util.Log.i(
                        "HCLinkWeb",
                        "WebView 代理已指向内嵌隧道，绕过=${rules.drop(1).joinToString(",")}",
                    )
                }
            } catch (e: Exception) {
                // 安装失败只记录日志。
                android.util.Log.e("HCLinkWeb", "WebView 代理安装失败：${e.message}")
            }
        }
    }
}
