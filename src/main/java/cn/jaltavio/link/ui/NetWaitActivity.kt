/*
 * Shows a waiting screen while NetWait drives a probe block, then opens MainActivity after an
 * update check if the final state allows app access. Each probe connects to the gateway and
 * decides whether a tunnel is needed. Without a tunnel, it syncs the session's home app and
 * refreshes the WebView proxy directly. Otherwise it brings the tunnel up, fetches CA certs and
 * then refreshes the proxy. NetWait reports each transition to render on the UI thread, and the
 * final outcome is kept in state and homeApp, which enterApp reads later.
 */
package cn.jaltavio.link.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.jaltavio.link.App
import cn.jaltavio.link.R
import cn.jaltavio.link.data.CaPolicy
import cn.jaltavio.link.data.DshRoute
import cn.jaltavio.link.data.DshRouteGate
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.data.HomeUrlPicker
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.NetTunnel
import cn.jaltavio.link.data.NetWait
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.update.UpdateUi

import kotlinx.coroutines.launch

class NetWaitActivity : AppCompatActivity() {
    /**
     * Stays CONNECTING until an outcome arrives, so enterApp refuses to proceed before any wait
     * has finished.
     */
    private var state = NetWait.State.CONNECTING
    private lateinit var spinner: ProgressBar
    private lateinit var failIcon: ImageView
    private lateinit var title: TextView
    private lateinit var hint: TextView
    private lateinit var cancelBtn: Button
    private lateinit var retryBtn: Button
    // 最近一次等待结果带回的目标应用，进入应用时写入会话。
    private var homeApp: GatewayAuth.HomeApp? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_wait)

        spinner = findViewById(R.id.spinner)
        failIcon = findViewById(R.id.fail_icon)
        title = findViewById(R.id.title)
        hint = findViewById(R.id.hint)
        cancelBtn = findViewById(R.id.cancel)
        retryBtn = findViewById(R.id.retry)

        cancelBtn.setOnClickListener { finish() }
        // Retry starts a whole new wait, and it re-reads the access token from the session each
        // time.
        retryBtn.setOnClickListener { startWait() }

        startWait()
    }

    private fun startWait() {
        val token = SessionStore.session?.accessToken
        // Without a non-blank access token there is nothing to authenticate the gateway call with,
        // so the screen closes at once.
        if (token.isNullOrBlank()) {
            finish(); return
        }
        lifecycleScope.launch {
            val outcome = NetWait.run(
                onChange = { s, v -> runOnUiThread { render(s, v) } },
            ) {
                // The probe result passes through unchanged, and a Ready probe also writes its
                // home app into the session straight away.
                probeOnce(token).also { probe ->
                    if (probe is NetWait.Probe.Ready) syncSessionHome(probe.homeApp)
                }
            }
            // Stored because enterApp runs later, after the asynchronous update check, and must
            // see this outcome.
            state = outcome.state
            homeApp = outcome.homeApp
            Log.i(
                "HCLinkWeb",
                "net outcome state=${outcome.state} reason=${outcome.reason} homeApp=${outcome.homeApp?.appId ?: "null"}",
            )
            runOnUiThread {
                render(outcome.state, NetWait.describe(outcome.state, outcome.reason))
                // 入口检版：网络可用后、进入应用前查版本，检查通过才进入应用。
                if (NetWait.allowsAppAccess(outcome.state)) {
                    lifecycleScope.launch {
                        // enterApp is reached only when checkOnEnter returns true, and it checks
                        // the stored state again itself.
                        if (UpdateUi.checkOnEnter(this@NetWaitActivity)) enterApp()
                    }
                }
            }
        }
    }

    /**
     * 单轮探测：连接网关取目标应用 → needsTunnel 判定 →
     * 无需隧道则直接同步目标应用并刷新代理；否则起隧道、补下载内网 CA 后再刷新代理。
     */
    private suspend fun probeOnce(token: String): NetWait.Probe {
        // The direct-gateway decision is read once here and reused for the tunnel choice, the
        // route log and the CA log.
        val directGw = DshRouteGate.gatewayDirect()
        val gw = GatewayAuth.connectNet(token)
        val ready = gw as? NetWait.Probe.Ready
        val home = ready?.homeApp
        val entryUrl = home?.entryUrl
        // 会话中第一个应用的地址，仅在网关带回目标应用时参与判定。
        val homeApiBase = if (home != null) SessionStore.session?.apps?.firstOrNull()?.url else null
        // When the gateway returns no home app, both entryUrl and homeApiBase are null here.
        val needTunnel = HomeUrlPicker.needsTunnel(entryUrl, homeApiBase, directGw, SessionStore.session?.user)

        // 无需隧道：同步目标应用并刷新 WebView 代理后直接返回。
        if (!needTunnel && ready != null) {
            syncSessionHome(home)
            refreshWebViewProxy()
            val route = DshRoute.decide(entryUrl, gatewayDirect = directGw, loginUser = SessionStore.session?.user)
            val ca = CaPolicy.active(true, directGw)
            Log.i(
                "HCLinkWeb",
                "DSH 网关直连：tunnel=off url=${redact(entryUrl ?: "")} reason=${route.reason.wire} ca=${ca.wire}",
            )
            return ready
        }

        // 走隧道：经控制通道建立隧道后再访问目标。
        val target = DshRoute.tunnelTarget(entryUrl, homeApiBase)
        Log.i("HCLinkWeb", "DSH 走隧道：tunnel=on target=${target?.let { redact(it) } ?: "<无>"}")
        syncSessionHome(home)
        val tunnelOk = NetTunnel.ensureUp(applicationContext, token, CONTROL_URL)
        Log.i("HCLinkWeb", "tunnel up=$tunnelOk err=${NetTunnel.lastError}")
        // If the tunnel fails while needTunnel is true, the probe returns Failed. This path is
        // also reached when needTunnel is false but the gateway did not return Ready, and then it
        // returns Connecting.
        if (!tunnelOk) return if (needTunnel) NetWait.Probe.Failed() else NetWait.Probe.Connecting
        // 隧道已通后补下载内网 CA，失败只记日志。
        runCatching { ManifestStore.ensureCaCerts(applicationContext) }
            .onFailure { e -> Log.w("HCLinkWeb", "补下载内网 CA 失败：${e.message}") }
        refreshWebViewProxy()
        // Returns the gateway's own probe rather than a new Ready, so a non-Ready gateway result
        // still reaches NetWait even after the tunnel is up.
        return gw
    }

    /** 把网关返回的目标应用写入当前会话；为 null 时不改动。 */
    private fun syncSessionHome(home: GatewayAuth.HomeApp?) {
        if (home == null) return
        // With no current session, copy is skipped and the session stays null.
        SessionStore.session = SessionStore.session?.copy(homeApp = home)
    }

    /** 按当前会话的目标应用、网关直连判定与用户刷新 WebView 代理的直连主机表。 */
    private fun refreshWebViewProxy() {
        val hosts = HomeUrlPicker.directHostsFor(
            SessionStore.session?.homeApp,
            DshRouteGate.gatewayDirect(),
            SessionStore.session?.user,
        )
        App.applyWebViewProxy(application, hosts)
    }

    /**
     * Masks a token value up to the next ampersand. For example, "a?token=abc&b=1" becomes
     * "a?token=***&b=1".
     */
    private fun redact(url: String): String = url.replace(Regex("token=[^&]+"), "token=***")

    private fun render(s: NetWait.State, v: NetWait.View) {
        title.text = v.title
        hint.text = v.hint
        cancelBtn.visibility = if (v.canCancel) View.VISIBLE else View.GONE
        retryBtn.visibility = if (v.canRetry) View.VISIBLE else View.GONE
        // The spinner is shown only while CONNECTING, and every other state shows the fail icon
        // instead.
        val connecting = s == NetWait.State.CONNECTING
        spinner.visibility = if (connecting) View.VISIBLE else View.GONE
        failIcon.visibility = if (connecting) View.GONE else View.VISIBLE
    }

    /** 进入应用：把目标应用写入会话，再跳转到主界面。 */
    private fun enterApp() {
        if (!NetWait.allowsAppAccess(state)) return   // 当前状态不允许访问应用时不进入
        // Writes the last outcome's homeApp, even when it is null, over whatever the probes synced
        // earlier.
        SessionStore.session = SessionStore.session?.copy(homeApp = homeApp)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private companion object {
        // 控制通道地址
        val CONTROL_URL = "https://control.example:8443"
    }
}
