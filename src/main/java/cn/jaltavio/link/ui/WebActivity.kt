/*
 * Hosts a web app in a WebView, opened either from a full http(s) address in the intent or from a
 * launcher app id whose start URL is picked from the session. onCreate inflates the layout, then
 * runs setupChrome, setupWebView and setupBridge in that order before the first load, so the
 * clients and the remembered first-screen host exist when navigation starts. Each page start
 * re-decides whether the legacy hclink interface is exposed, and each page finish may auto-fill a
 * login. TLS errors are settled by route, gateway CA trust or a background chain check, and the
 * retry button reloads currentUrl after the error panel appears.
 */
package cn.jaltavio.link.ui

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.jaltavio.link.BuildConfig
import cn.jaltavio.link.R
import cn.jaltavio.link.data.AppInfo
import cn.jaltavio.link.data.CaChainVerifier
import cn.jaltavio.link.data.CaPolicy
import cn.jaltavio.link.data.DshRoute
import cn.jaltavio.link.data.DshRouteGate
import cn.jaltavio.link.data.HomeUrlPicker
import cn.jaltavio.link.data.LegacyHclinkPolicy
import cn.jaltavio.link.data.Logout
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.NetTunnel
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.databinding.ActivityWebBinding
import cn.jaltavio.link.update.UpdateUi
import java.net.URI
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 浏览器型应用入口：WebView + 旧版 hclink 桥 + 内网 CA 验信。
 */
class WebActivity : AppCompatActivity() {

    /**
     * Assigned only after the mode checks in onCreate, so onDestroy and refreshLegacyBridge test
     * isInitialized: the launcher path can finish before inflating.
     */
    private lateinit var binding: ActivityWebBinding
    /**
     * Registered inside setupChrome during onCreate, because an activity-result launcher must be
     * registered before the activity is started.
     */
    private lateinit var filePicker: ActivityResultLauncher<Array<String>>
    /**
     * Pending page callback for a file chooser. It is cleared before delivery so each callback is
     * answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set in both modes. In direct mode it is a placeholder entry with id "direct".
     */
    private var app: AppInfo? = null
    /**
     * Assigned only in onCreate, so retry always returns to the start page rather than a later
     * page.
     */
    private var currentUrl: String? = null
    /** 首屏主机，供旧版 hclink 安装判定。 */
    private var bridgeHost: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 外链直开模式：url extra 给完整 http(s) 地址时直接在 WebView 中加载。
        val directUrl = intent.getStringExtra(EXTRA_URL)
        if (!directUrl.isNullOrBlank() && (directUrl.startsWith("http://") || directUrl.startsWith("https://"))) {
            val host = runCatching { URI(directUrl).host }.getOrNull().orEmpty()
            val label = host.ifBlank { directUrl }
            // Its id is never "pi", so maybeAutofill skips direct pages.
            app = AppInfo("direct", label, directUrl, "", null, host)
            binding = ActivityWebBinding.inflate(layoutInflater)
            setContentView(binding.root)
            setupChrome()
            setupWebView(app!!)
            // The host becomes the bridge host only if DshRoute.isBridgeHost accepts it; otherwise
            // the bridge host is null.
            setupBridge(host.takeIf { DshRoute.isBridgeHost(it) })
            currentUrl = directUrl
            binding.webView.loadUrl(directUrl)
            return
        }

        // 启动器模式：按会话挑选首页地址后加载
        val a = SessionStore.app(intent.getStringExtra(EXTRA_APP_ID)).also { app = it }
        // An unknown or missing app id closes the screen before inflating, leaving binding
        // uninitialized.
        if (a == null) { finish(); return }
        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupChrome()
        setupWebView(a)

        val ticketUrl = SessionStore.homeUrlFor(a)
        // The picker weighs the session URL, the app URL, tunnel state, gateway-direct state and
        // user. Its source and bypassProxy fields are only logged here.
        val pick = HomeUrlPicker.pick(
            home = SessionStore.session?.homeApp,
            homeUrl = ticketUrl,
            fallbackUrl = a.url,
            tunnelRunning = NetTunnel.running,
            gatewayDirect = DshRouteGate.gatewayDirect(),
            loginUser = SessionStore.session?.user,
        )
        // The bridge host is null when DshRoute.parse cannot parse the picked URL.
        setupBridge(DshRoute.parse(pick.url)?.host)
        // Token values are masked before logging: "a?token=abc&x=1" is logged as
        // "a?token=***&x=1".
        Log.i("HCLinkWeb", "load app=${a.id} ticket=${ticketUrl != null} user=${SessionStore.session?.user ?: "<无>"} source=${pick.source.wire} bypass=${pick.bypassProxy} url=${pick.url.replace(Regex("token=[^&]+"), "token=***")}")

        binding.webView.loadUrl(pick.url)
        currentUrl = pick.url
    }

    private fun setupChrome() {
        // Both a cancelled and an empty selection deliver null to the page, so it can open the
        // chooser again.
        filePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            val callback = fileCallback
            fileCallback = null
            callback?.onReceiveValue(if (uris.isNullOrEmpty()) null else uris.toTypedArray())
        }
        // Walks back through WebView history first and finishes only when none is left.
        onBackPressedDispatcher.addCallback(this) {
            if (binding.webView.canGoBack()) binding.webView.goBack() else finish()
        }
        // Does nothing when no start URL was recorded. Otherwise it restores visibility before
        // reloading.
        binding.retryButton.setOnClickListener {
            val url = currentUrl
            if (!url.isNullOrBlank()) {
                binding.errorView.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE
                binding.webView.loadUrl(url)
            }
        }
    }

    /**
     * Also hides the progress bar, which may be mid-load when the error arrives.
     */
    private fun showError() {
        binding.webView.visibility = View.GONE
        binding.errorView.visibility = View.VISIBLE
        binding.progress.visibility = View.GONE
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView(app: AppInfo) {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // With multiple windows off, target=_blank and window.open navigate in this same view.
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // A null default user agent is treated as empty before the suffix is appended.
            userAgentString = "${userAgentString ?: ""} JaltaVioLinkAndroid/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it names this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.setBackgroundColor(getColor(R.color.bg))

        binding.webView.webViewClient = object : WebViewClient() {
            // The bridge is refreshed before the new page's scripts run, then any error panel from
            // a previous load is cleared.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                refreshLegacyBridge(url)
                binding.errorView.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE
                binding.progress.visibility = View.VISIBLE
                binding.progress.progress = 0
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.visibility = View.GONE
                // Runs on every finished page, which restarts the auto-fill attempt budget.
                maybeAutofill()
            }

            // 任一主框架网络错误都切到错误页，用户可点"重试"重新加载当前 URL。
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Failed subresources such as images or scripts leave the page visible.
                if (request?.isForMainFrame == true) showError()
            }

            // Older overload with no frame information, so every error it reports shows the panel.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // 旧回调：一律切错误页。
                showError()
            }

            // 主文档 5xx 视为该次访问失败，显示错误页（带重试按钮）。
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // A missing response yields 0, which never passes the check. A 503 main document
                // shows the panel, while a 404 page stays visible.
                val code = errorResponse?.statusCode ?: 0
                if (request?.isForMainFrame == true && code >= 500) {
                    Log.w("HCLinkWeb", "主文档 HTTP $code，显示错误页")
                    showError()
                }
            }

            /**
             * 用户可用直连地址时，证书链有误直接拒绝放行。
             * 内网（dsh）主机：网关 CA 信任或链校验缓存命中时放行，否则在后台线程做 CA 链校验，
             * 通过则 proceed，失败 cancel。
             * 非内网主机除 CaPolicy 放行外一律 cancel。
             */
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Looks the app up again from the intent. In direct mode there is no app id, so
                // directBase is null.
                val a = SessionStore.app(intent.getStringExtra(EXTRA_APP_ID))
                val directBase = a?.let { SessionStore.homeUrlFor(it) }
                val userPrefersDirect = HomeUrlPicker.isDirectUsable(
                    directBase,
                    DshRouteGate.gatewayDirect(),
                    SessionStore.session?.user,
                )
                // When the direct route is usable, any certificate error is cancelled without
                // further checks.
                if (userPrefersDirect) {
                    val failHost = error?.url?.let { Uri.parse(it).host }
                    Log.w("HCLinkWeb", "直连地址的证书链有误，拒绝放行：host=${failHost ?: ""} err=${error?.primaryError}")
                    handler?.cancel()
                    return
                }
                // Gateway CA trust is checked only for internal hosts that have a leaf
                // certificate. Any exception counts as untrusted.
                val host = error?.url?.let { Uri.parse(it).host }.orEmpty()
                val dshHost = DshRoute.isInternalHost(host)
                val leaf = runCatching { error?.certificate?.x509Certificate }.getOrNull()
                val caTrusted = if (dshHost && leaf != null) {
                    runCatching { ManifestStore.isTrustedByGatewayCa(this@WebActivity, arrayOf(leaf)) }.getOrDefault(false)
                } else false
                // Branch order matters: CaPolicy is consulted first, non-internal hosts are then
                // cancelled, and the verification cache is only consulted for internal hosts.
                when {
                    CaPolicy.shouldProceedSslError(dshHost, caTrusted) -> handler?.proceed()
                    !dshHost -> handler?.cancel()
                    CaChainVerifier.isCached(host) -> {
                        Log.i("HCLinkWeb", "CA 链缓存命中，放行：host=$host")
                        handler?.proceed()
                    }
                    else -> {
                        // 阻塞的 TLS 校验放到后台线程，完成后切回 UI 线程调用 handler；
                        // tunnel 标记该主机是否只能经已运行的隧道访问。
                        val certUrl = error?.url
                        // Without a URL or a handler there is nothing to verify, so the error is
                        // cancelled. A null handler makes that a no-op.
                        if (!certUrl.isNullOrBlank() && handler != null) {
                            // True only for tunnel-only hosts while the tunnel is running.
                            val tunnelUp = DshRoute.isTunnelOnlyHost(host) && NetTunnel.running
                            Log.i("HCLinkWeb", "roots-only 校验：后台 TLS 握手 host=$host tunnel=$tunnelUp")
                            // verify performs a blocking TLS handshake, so it runs off the UI
                            // thread while the handler waits.
                            Thread({
                                val ok = runCatching {
                                    CaChainVerifier.verify(this@WebActivity, certUrl, tunnelUp)
                                }.getOrDefault(false)
                                val done = Runnable {
                                    if (ok) {
                                        Log.i("HCLinkWeb", "roots-only 校验通过，放行：host=$host")
                                        // Exceptions thrown by proceed or cancel are swallowed.
                                        runCatching { handler.proceed() }
                                    } else {
                                        Log.w("HCLinkWeb", "内网证书未被 CA 验证，拒绝放行：host=$host err=${error?.primaryError}")
                                        runCatching { handler.cancel() }
                                    }
                                }
                                // Posts through the view when there is one, otherwise through the
                                // activity's UI thread.
                                if (view != null) view.post(done) else runOnUiThread(done)
                            }, "ca-chain-verify").start()
                        } else {
                            handler?.cancel()
                        }
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme?.lowercase()
                // Schemes such as mailto:, tel: and intent: are handed to the system, and
                // returning true stops the WebView from loading them.
                if (scheme != "http" && scheme != "https") {
                    openExternal(uri)            // mailto:/tel:/intent: 交给系统处理
                    return true
                }
                // 桥主机留在 WebView 内，其他域名交给系统浏览器。
                if (DshRoute.isBridgeHost(uri.host)) {
                    // Interface changes apply from the next load on, so the bridge is decided
                    // before this navigation rather than only at its page start.
                    if (request.isForMainFrame) refreshLegacyBridge(uri.toString())
                    return false
                }
                openExternal(uri)
                return true
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Values of 100 or more hide the bar. Lower values show it with the current
                // percentage.
                if (newProgress >= 100) {
                    binding.progress.visibility = View.GONE
                } else {
                    binding.progress.visibility = View.VISIBLE
                    binding.progress.progress = newProgress
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // A chooser still waiting is answered with null before the new callback replaces
                // it.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                val types = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }?.toTypedArray()
                filePicker.launch(if (types.isNullOrEmpty()) arrayOf("*/*") else types)
                return true
            }
        }

        // Saves the file into public Downloads under a guessed file name. WebView cookies are
        // forwarded so session-bound downloads can succeed, and any exception falls back to
        // opening the URL externally.
        binding.webView.setDownloadListener { url, _, contentDisposition, mime, _ ->
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mime)
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mime)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) request.addRequestHeader("Cookie", cookie)
                getSystemService(DownloadManager::class.java).enqueue(request)
                Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                openExternal(Uri.parse(url))
            }
        }
    }

    /**
     * 记录首屏主机供 refreshLegacyBridge 判定；此处不注入 `hclink`。
     */
    private fun setupBridge(firstScreenHost: String?) {
        // Only stores the host. This must happen before the first loadUrl so onPageStarted sees
        // it, and installation happens in refreshLegacyBridge.
        bridgeHost = firstScreenHost
        Log.w("HCLinkWeb", "legacy hclink disabled by policy")
    }

    /**
     * 每次导航先移除旧版 `hclink`，再按 LegacyHclinkPolicy 决定是否重新暴露；改动自下一次加载起生效。
     */
    private fun refreshLegacyBridge(url: String?) {
        // Returns early if binding is not yet set.
        if (!::binding.isInitialized) return
        // Removing first means a page that no longer qualifies loses the interface.
        binding.webView.removeJavascriptInterface("hclink")
        if (LegacyHclinkPolicy.shouldInstall(url, bridgeHost)) {
            binding.webView.addJavascriptInterface(NativeBridge(), "hclink")
        }
    }

    /**
     * pi 应用页面加载完成后自动填入已保存的密码并提交登录。
     */
    private fun maybeAutofill() {
        val a = app ?: return
        val password = a.password ?: return
        // Needs a non-empty saved password and the app id "pi".
        if (a.id != "pi" || password.isEmpty()) return
        autofillTries = 0
        injectLogin(password)
    }

    private var autofillTries = 0
    private fun injectLogin(password: String) {
        // At most 6 attempts per finished page, and none once the activity is finishing or
        // destroyed.
        if (autofillTries >= 6 || isFinishing || isDestroyed) return
        autofillTries++
        val js = "(function(){\n" +
            "var i=document.querySelector('input[type=password]');if(!i)return 'no';\n" +
            "var setter=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set;\n" +
            "setter.call(i," + JSONObject.quote(password) + ");\n" +
            "i.dispatchEvent(new Event('input',{bubbles:true}));\n" +
            "i.dispatchEvent(new Event('change',{bubbles:true}));\n" +
            "var b=[...document.querySelectorAll('button')].find(function(x){return /登录|sign in|log in/i.test(x.textContent||'')});\n" +
            "if(b){b.click();return 'clicked'}\n" +
            "if(i.form){i.form.requestSubmit();return 'submitted'}\n" +
            "return 'no-button'})()"
        // The password goes through JSONObject.quote, so it becomes a JavaScript string literal.
        // The script sets the value through the prototype setter and fires input and change events
        // so page frameworks register it. It then clicks a login-labelled button or submits the
        // form.
        binding.webView.evaluateJavascript(js) { res ->
            // 表单未就绪（SPA 加载中）：稍后重试
            if (res != null && res.contains("\"no\"")) {
                binding.webView.postDelayed({ injectLogin(password) }, 1200)
            }
        }
    }

    /**
     * When no app handles the URI, a toast is shown instead.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "没有可打开该链接的应用", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Skipped when the launcher path finished before inflating.
        if (::binding.isInitialized) {
            binding.webView.stopLoading()
            binding.webView.destroy()    // 释放渲染进程与 DOM 缓存，防泄漏
        }
        super.onDestroy()
    }

    /** 旧版 `hclink` JS 接口。 */
    inner class NativeBridge {
        @JavascriptInterface
        fun currentUser(): String = SessionStore.session?.user ?: ""

        /** 网页请求退出登录：执行登出并关闭页面。 */
        @JavascriptInterface
        fun logout(reason: String?) {
            Log.i("HCLinkBridge", "应用请求退出登录: ${reason ?: "-"}")
            // Logs out first, then closes the page, both on the UI thread.
            runOnUiThread { Logout.perform(this@WebActivity); finish() }
        }

        @JavascriptInterface
        fun checkUpdate(): String {
            // With no pending update, a refresh starts and the string "null" is returned at once.
            // A later call may then see the update.
            val m = UpdateUi.pending ?: run {
                lifecycleScope.launch { UpdateUi.refresh(this@WebActivity) }
                return "null"
            }
            // Any failure while building the JSON also yields "null".
            return try {
                JSONObject().apply {
                    put("versionName", m.versionName)
                    put("url", m.url)
                    put("size", m.size)
                    put("sha256", m.sha256)
                    put("notes", JSONArray(m.notes))
                    put("currentVersion", BuildConfig.VERSION_NAME)
                }.toString()
            } catch (e: Exception) { "null" }
        }

        @Deprecated("legacy JS update disabled; use native installer")
        @JavascriptInterface
        fun installUpdate() {
            Log.w("HCLinkBridge", "legacy installUpdate denied: JS must not download/install")
        }
    }

    companion object {
        /**
         * Intent extra keys: the app id selects launcher mode, and a full http(s) url selects
         * direct mode.
         */
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_URL = "url"   // 外链模式：完整 http(s) 地址直开
    }
}
