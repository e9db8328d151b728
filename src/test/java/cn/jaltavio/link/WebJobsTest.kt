/*
 * Robolectric tests of WebActivity, driven by calling the shadow WebView's clients directly. They
 * cover page progress, the error view with its retry button, and which links stay in the view and
 * which leave as an ACTION_VIEW. They also cover downloads handed to DownloadManager, the hclink
 * bridge, and which TLS errors are allowed through. Each test starts the gateway and resets shared
 * state before and after it runs. The helpers build the activity from one intent extra and fake a
 * page request or a subresource request.
 */
package cn.jaltavio.link

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.ui.WebActivity
import java.security.cert.X509Certificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    @Before fun setUp() { Stands.startGateway(); Stands.reset() }
    @After fun tearDown() { Stands.reset() }

    /**
     * Builds and fully sets up WebActivity with a single string extra; the tests pass either url
     * or app_id.
     */
    private fun open(extra: String, value: String): WebActivity =
        Robolectric.buildActivity(WebActivity::class.java,
            Intent(Stands.app, WebActivity::class.java).putExtra(extra, value)).setup().get()

    /**
     * A minimal GET request with a gesture and no redirect. Setting mainFrame to false marks it as
     * a subresource, so its errors can be told apart from errors on the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webContainerLoadsShowsProgressRetriesAndHandsOnLinksAndDownloads() {
        val web = open("url", "https://pi.vault.example/")
        val view = web.findViewById<WebView>(R.id.webView)
        val bar = web.findViewById<ProgressBar>(R.id.progress)
        val shadow = shadowOf(view)
        assertEquals("https://pi.vault.example/", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageStarted(view, "https://pi.vault.example/", null)
        shadow.webChromeClient.onProgressChanged(view, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        shadow.webViewClient.onPageFinished(view, "https://pi.vault.example/")
        assertEquals(View.GONE, bar.visibility)

        // An error on a subresource image must leave the web view visible; only the main-frame
        // error after it shows the error view.
        shadow.webViewClient.onReceivedError(view, request("https://pi.vault.example/x.png", false), null)
        assertEquals(View.VISIBLE, view.visibility)
        shadow.webViewClient.onReceivedError(view, request("https://pi.vault.example/"), null)
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.errorView).visibility)
        // Loading a blank page first moves lastLoadedUrl away from the page. That way, the check
        // after retry proves the retry reloaded the original address.
        view.loadUrl("about:blank")
        web.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, web.findViewById<View>(R.id.errorView).visibility)
        assertEquals("https://pi.vault.example/", shadow.lastLoadedUrl)

        // Another host under the same internal domain stays in the view (false). An outside host
        // is handed off (true) and shows up as a started ACTION_VIEW with the same address.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(view, request("https://omp.vault.example/")))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(view, request("https://www.example.org/a")))
        val outside = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://www.example.org/a", outside.dataString)

        // A single download callback for a PDF must enqueue exactly one DownloadManager request.
        shadow.downloadListener.onDownloadStart("https://pi.vault.example/files/report.pdf", "ua",
            "attachment; filename=report.pdf", "application/pdf", 10)
        val dm = shadowOf(web.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun legacyHclinkBridgeStaysOffAndAnswersNothingDangerous() {
        Stands.signIn()
        val web = open("url", "https://pi.vault.example/")
        val view = web.findViewById<WebView>(R.id.webView)
        shadowOf(view).webViewClient.onPageStarted(view, "https://pi.vault.example/", null)
        // Even after a page has started, no hclink JavaScript interface is registered, so page
        // scripts cannot reach the bridge.
        assertNull(shadowOf(view).getJavascriptInterface("hclink"))

        // The bridge object is called directly instead. It returns the signed-in user, its update
        // check is polled until the release version appears, and the deprecated install call must
        // leave the updates cache empty.
        val bridge = web.NativeBridge()
        assertEquals("alice", bridge.currentUser())
        Stands.waitUntil { bridge.checkUpdate().contains("\"versionName\":\"0.101.0\"") }
        @Suppress("DEPRECATION") bridge.installUpdate()
        assertEquals(0, web.cacheDir.resolve("updates").listFiles()?.size ?: 0)
    }

    private fun tlsError(web: WebActivity, url: String, leaf: X509Certificate): String {
        val view = web.findViewById<WebView>(R.id.webView)
        var answer = "none"
        // The handler records whether the activity proceeded or cancelled. Waiting until the
        // answer is no longer none allows the decision to arrive asynchronously.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        shadowOf(view).webViewClient.onReceivedSslError(view, handler,
            SslError(SslError.SSL_UNTRUSTED, SslCertificate(leaf), url))
        Stands.waitUntil { answer != "none" }
        return answer
    }

    @Test
    fun tlsErrorsProceedOnlyForInternalHostsSignedByTheGatewayCa() {
        Stands.signIn()
        // The session's home app is set to dsh on an internal host, so that opening the activity
        // by app_id resolves to that host.
        SessionStore.session = SessionStore.session?.copy(homeApp = GatewayAuth.HomeApp("dsh", "/", "DSH", true,
            "dsh.vault.example", "https://dsh.vault.example/?token=t"))
        val web = open("app_id", "dsh")
        val server = Stands.cert("stubs/tls/server.pem")
        // The same host with a certificate from another file is cancelled, and the gateway's
        // server certificate on an outside host is cancelled too; only the pairing of an internal
        // host with the server certificate proceeds.
        assertEquals("proceed", tlsError(web, "https://dsh.vault.example/", server))
        assertEquals("cancel", tlsError(web, "https://dsh.vault.example/", Stands.cert("src/test/resources/rogue.pem")))
        assertEquals("cancel", tlsError(web, "https://www.example.org/", server))
    }
}
