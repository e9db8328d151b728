/*
 * Shows one legal page in a WebView, but only after the URL from the intent passes
 * LegalUrlPolicy.isAllowed; otherwise the activity closes at once. Links the user follows that
 * fail the same check are handed to an ACTION_VIEW intent instead of loading inside the WebView.
 * The mainFrameFailed flag is set by showError and cleared by load, which keeps the error view in
 * place when onPageFinished fires after a main-frame failure; the retry button calls load again
 * with the same URL. Back navigation walks the WebView history before closing, and onDestroy
 * destroys the WebView only when the layout was inflated.
 */
package cn.jaltavio.link.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import cn.jaltavio.link.R
import cn.jaltavio.link.data.LegalUrlPolicy
import cn.jaltavio.link.databinding.ActivityLegalBinding

/**
 * 法律页面展示。
 *
 * 只允许 [LegalUrlPolicy] 白名单内的 URL 进入内置 WebView；
 * 其它 URL 交给系统外部浏览器打开。JavaScript 关闭。
 */
class LegalActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLegalBinding

    /** 主框架是否加载失败；失败时保持错误态。 */
    private var mainFrameFailed = false

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        /**
         * Builds the launch intent with the same extra keys that onCreate reads back.
         */
        fun intent(context: Context, url: String, title: String): Intent =
            Intent(context, LegalActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 非白名单 URL 直接拒绝展示
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (!LegalUrlPolicy.isAllowed(url)) {
            // This path returns before binding is assigned, which is why onDestroy checks
            // isInitialized.
            finish()
            return
        }

        binding = ActivityLegalBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing title extra falls back to the privacy-policy title.
        binding.title.text = intent.getStringExtra(EXTRA_TITLE)
            ?: getString(R.string.legal_privacy_title)
        binding.back.setOnClickListener { finish() }

        binding.webView.settings.javaScriptEnabled = false
        binding.webView.settings.domStorageEnabled = false
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                // 主框架错误时 loadUrl 仍会回调 onPageFinished，此处绝不能清除错误态
                if (!mainFrameFailed) {
                    binding.progress.visibility = View.GONE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // 只有主框架加载失败才展示错误态；子资源失败不影响正文
                if (request?.isForMainFrame == true) showError()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the URL itself, and that includes the case
                // where the request or its URL is null.
                val target = request?.url ?: return false
                if (LegalUrlPolicy.isAllowed(target.toString())) return false
                // 白名单外一律交给系统浏览器
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, target)) }
                return true
            }
        }

        // Retry reloads the URL that was first checked, not the page the WebView last showed.
        binding.retry.setOnClickListener { load(url) }

        // 系统返回以 WebView 历史为优先，无历史再退出页面
        onBackPressedDispatcher.addCallback(this) {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                finish()
            }
        }

        load(url)
    }

    private fun load(url: String) {
        // The flag is cleared before loadUrl so that onPageFinished for this attempt can hide the
        // progress indicator.
        mainFrameFailed = false
        binding.errorGroup.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.progress.visibility = View.VISIBLE
        binding.webView.loadUrl(url)
    }

    private fun showError() {
        mainFrameFailed = true
        binding.progress.visibility = View.GONE
        binding.webView.visibility = View.GONE
        binding.errorGroup.visibility = View.VISIBLE
        binding.errorText.text = getString(R.string.panel_page_failed)
    }

    override fun onDestroy() {
        if (::binding.isInitialized) binding.webView.destroy()
        super.onDestroy()
    }
}
