/*
 * Hosts the gateway's SSO authorize page for LoginActivity. It loads the "url" extra in a WebView
 * and watches every navigation: once the page reaches the "returnTo" path it finishes RESULT_OK
 * with the "code" and "state" from that URL. An "error" parameter, a missing code or a state
 * other than the "state" extra finishes with an "error" extra instead; back cancels.
 */
package cn.jaltavio.link.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import cn.jaltavio.link.R

class SsoActivity : AppCompatActivity() {

    private var expectedState = ""
    private var returnTo = ""
    private var done = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso)
        val url = intent.getStringExtra("url").orEmpty()
        expectedState = intent.getStringExtra("state").orEmpty()
        returnTo = intent.getStringExtra("returnTo").orEmpty()
        if (url.isBlank()) { finishWithError("没有拿到登录地址，请再试一次"); return }
        val web = findViewById<WebView>(R.id.webView)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean =
                handle(request.url)

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (url != null && handle(Uri.parse(url))) view?.stopLoading()
            }
        }
        web.loadUrl(url)
    }

    /** 到达回跳地址时结束并返回结果；返回 true 表示已拦截。 */
    private fun handle(uri: Uri): Boolean {
        if (done || !isReturn(uri)) return false
        val error = uri.getQueryParameter("error")
        val code = uri.getQueryParameter("code")
        val state = uri.getQueryParameter("state").orEmpty()
        when {
            !error.isNullOrBlank() -> finishWithError("登录没有成功：$error")
            state != expectedState -> finishWithError("登录状态不一致，请重新登录")
            code.isNullOrBlank() -> finishWithError("这次没有收到登录结果，请再试一次")
            else -> {
                done = true
                setResult(Activity.RESULT_OK, Intent().putExtra("code", code).putExtra("state", state))
                finish()
            }
        }
        return true
    }

    /** returnTo 可以是完整地址，也可以只是路径。 */
    private fun isReturn(uri: Uri): Boolean {
        if (returnTo.isBlank()) return false
        val target = Uri.parse(returnTo)
        if (target.host != null && !target.host.equals(uri.host, ignoreCase = true)) return false
        return uri.path == target.path
    }

    private fun finishWithError(message: String) {
        done = true
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("error", message))
        finish()
    }
}
