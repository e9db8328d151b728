/*
 * Runs the login screen. If a session already exists it forwards straight to NetWaitActivity;
 * otherwise it builds the form and signs in by password or by a round trip through SsoActivity,
 * both resolved by GatewayAuth. For SSO, the gateway first supplies state and an authorize URL, a
 * pending SsoRequest is stored, and the result callback exchanges the returned code together with
 * that state. On success both paths adopt any returned manifest into ManifestStore, then
 * fromGateway builds a Session from it and enter stores that Session and switches screens. setBusy
 * locks input while a request runs, and showError reveals the message line.
 */
package cn.jaltavio.link.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.jaltavio.link.BuildConfig
import cn.jaltavio.link.R
import cn.jaltavio.link.auth.SsoRequest
import cn.jaltavio.link.data.AppInfo
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.data.LegalUrlPolicy
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.Session
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.databinding.ActivityLoginBinding
import cn.jaltavio.link.update.UpdateUi
import kotlinx.coroutines.launch

/**
 * 登录页：Web-SSO + 密码登录，认证经网关（{@link GatewayAuth}）。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Set in startSso just before SsoActivity is launched and cleared first thing in the result
     * callback, so each result is matched with at most one request; a result arriving with no
     * pending request is ignored.
     */
    private var pendingSso: SsoRequest? = null

    /**
     * AndroidX requires activity result launchers to be registered before the activity is started,
     * which is why this is a field initializer rather than being created inside startSso.
     */
    private val ssoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val req = pendingSso
        pendingSso = null
        if (req == null) return@registerForActivityResult
        // A non-OK result shows the "error" extra when SsoActivity supplied one, otherwise a
        // cancellation message; every exit path clears the busy state that startSso set.
        if (result.resultCode != Activity.RESULT_OK) {
            setBusy(false)
            showError(result.data?.getStringExtra("error") ?: "已取消登录")
            return@registerForActivityResult
        }
        val code = result.data?.getStringExtra("code")
        if (code.isNullOrBlank()) {
            setBusy(false)
            showError("这次没有收到登录结果，请再试一次")
            return@registerForActivityResult
        }
        // 拿到 code 后连同 state 向网关换取登录结果。
        lifecycleScope.launch {
            // The code returned by SsoActivity is sent together with the state from the same
            // pending request, so the gateway can pair the callback with the start call.
            val r = GatewayAuth.ssoComplete(req.state, code, NICKNAME)
            setBusy(false)
            // The manifest is adopted before fromGateway runs, because fromGateway reads
            // ManifestStore.get() to build the app list; reversing the two would build the session
            // from the previous manifest or none.
            when (r) {
                is GatewayAuth.Result.Ok -> { r.manifest?.let { ManifestStore.adopt(this@LoginActivity, it) }; enter(fromGateway(r)) }
                is GatewayAuth.Result.Error -> showError(r.message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 已有会话直接进网络等待页，不停留登录。
        if (SessionStore.session != null) {
            startActivity(Intent(this, NetWaitActivity::class.java))
            finish()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.title.text = "猎手派"
        binding.subtitle.text = "登录后即可开始使用"
        binding.usernameLayout.hint = "请输入账号"
        binding.passwordLayout.hint = "请输入密码"
        binding.passwordButton.text = "登录"
        // 展示版本号；点击版本号或「检查更新」手动检查新版。
        binding.version.text = getString(R.string.version_fmt, fullVersionText())
        binding.brandMark.setImageResource(
            if (isDarkTheme()) R.drawable.logo_plate_dark else R.drawable.logo_plate_light,
        )
        setupUpdateCheck()
        setupAgreement()
        wireButtons()
        setupModeTabs()
        restoreRememberedAccount()
    }

    /**
     * The full version appears in parentheses only when it is non-empty and differs from the name;
     * with the BuildConfig values they differ, so the text becomes v plus the version name, followed
     * by the build stamp in parentheses.
     */
    private fun fullVersionText(): String {
        val versionFull = BuildConfig.BUILD_STAMP
        val versionName = BuildConfig.VERSION_NAME
        return if (versionFull.isNotEmpty() && versionFull != versionName) {
            "v$versionName ($versionFull)"
        } else {
            "v$versionName"
        }
    }

    private fun isDarkTheme(): Boolean {
        // Masking with UI_MODE_NIGHT_MASK keeps only the night bits, so the check is true only in
        // night mode and picks the dark logo.
        val uiMode = resources.configuration.uiMode
        return (uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    private fun setupUpdateCheck() {
        binding.version.setText(getString(R.string.version_fmt, fullVersionText()))
        binding.version.setOnClickListener { startManualUpdateCheck() }
        binding.checkUpdate.setOnClickListener { startManualUpdateCheck() }
    }

    private fun setupAgreement() {
        val prefix = getString(R.string.login_agreement_prefix)
        val terms = getString(R.string.login_agreement_terms)
        val and = getString(R.string.login_agreement_and)
        val privacy = getString(R.string.login_agreement_privacy)
        // Span offsets come from the lengths of the pieces: for example, a prefix of 7 characters,
        // terms of 6 and a connector of 1 give terms 7 to 13 and privacy starting at 14, with each
        // end exclusive.
        val fullText = prefix + terms + and + privacy
        val span = SpannableString(fullText)
        val linkColor = ContextCompat.getColor(this, R.color.link)
        val termsStart = prefix.length
        val termsEnd = termsStart + terms.length
        setupAgreementLink(span, linkColor, termsStart, termsEnd,
            LegalUrlPolicy.TERMS_URL, getString(R.string.legal_terms_title))
        val privacyStart = termsEnd + and.length
        val privacyEnd = privacyStart + privacy.length
        setupAgreementLink(span, linkColor, privacyStart, privacyEnd,
            LegalUrlPolicy.PRIVACY_URL, getString(R.string.legal_privacy_title))
        binding.agreementText.text = span
        // LinkMovementMethod is needed for ClickableSpan to receive taps, and the transparent
        // highlight removes the tap background.
        binding.agreementText.movementMethod = LinkMovementMethod.getInstance()
        binding.agreementText.highlightColor = Color.TRANSPARENT
    }

    private fun setupAgreementLink(
        span: SpannableString,
        linkColor: Int,
        start: Int,
        end: Int,
        url: String,
        title: String,
    ) {
        // Colour and underline are set both as spans and in updateDrawState, so the link keeps its
        // look whatever the default ClickableSpan styling would apply; a tap opens LegalActivity
        // with this link's URL and title.
        span.setSpan(ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(LegalActivity.intent(this@LoginActivity, url, title))
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
                ds.color = linkColor
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * 手动检查更新（点击版本号 / 「检查更新」）。检查期间停用这两个入口，
     * 避免连点重复触发；检查结束后恢复。
     */
    private fun startManualUpdateCheck() {
        // Both entry points are disabled while the check runs, and finally restores them even when
        // the check throws or the coroutine is cancelled.
        binding.checkUpdate.isEnabled = false
        binding.version.setOnClickListener(null)
        lifecycleScope.launch {
            try {
                UpdateUi.checkManually(this@LoginActivity)
            } finally {
                binding.checkUpdate.isEnabled = true
                binding.version.setOnClickListener { startManualUpdateCheck() }
            }
        }
    }

    private fun setupModeTabs() {
        // The password tab only re-selects the password form; the SMS tab shows an unavailable
        // message instead of switching forms.
        binding.tabPassword.setOnClickListener { selectMode(false) }
        binding.tabSms.setOnClickListener {
            showError(getString(R.string.login_sms_unavailable))
        }
    }

    private fun selectMode(sms: Boolean) {
        // The sms flag mirrors across both tabs: one form visible, one tab with the selected
        // background and text colour, the other muted.
        binding.passwordForm.visibility = if (sms) View.GONE else View.VISIBLE
        binding.smsForm.visibility = if (sms) View.VISIBLE else View.GONE
        binding.tabPassword.background = if (sms) null
        else getDrawable(R.drawable.bg_login_tab_selected)
        binding.tabSms.background = if (sms) getDrawable(R.drawable.bg_login_tab_selected)
        else null
        binding.tabPassword.setTextColor(
            ContextCompat.getColor(this, if (sms) R.color.muted else R.color.text),
        )
        binding.tabSms.setTextColor(
            ContextCompat.getColor(this, if (sms) R.color.text else R.color.muted),
        )
    }

    /** 恢复上次勾选「记住」时保存的账号（只存账号，不存密码和 token）。 */
    private fun restoreRememberedAccount() {
        val p = getSharedPreferences(PREFS, MODE_PRIVATE)
        // An account is restored only when the flag is set and the stored account is non-empty; it
        // fills both the username and phone fields, checks both boxes, and moves focus to the
        // password.
        if (p.getBoolean(KEY_REMEMBER, false)) {
            val acc = p.getString(KEY_ACCOUNT, "").orEmpty()
            if (acc.isNotEmpty()) {
                binding.username.setText(acc)
                binding.rememberAccount.isChecked = true
                binding.phone.setText(acc)
                binding.rememberPhone.isChecked = true
                binding.password.requestFocus()
            }
        }
    }

    /** 登录成功后按勾选状态保存或清除账号，未勾选即完全清除。 */
    private fun persistRememberedAccount() {
        val p = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Either checkbox causes a save, and the trimmed username wins; if the username is blank
        // the phone field is used, so a blank username with phone "abc" saves "abc".
        if (binding.rememberAccount.isChecked || binding.rememberPhone.isChecked) {
            val account = binding.username.text?.toString()?.trim().orEmpty()
                .ifEmpty { binding.phone.text?.toString()?.trim().orEmpty() }
            p.edit()
                .putBoolean(KEY_REMEMBER, true)
                .putString(KEY_ACCOUNT, account)
                .apply()
        } else {
            p.edit().remove(KEY_REMEMBER).remove(KEY_ACCOUNT).apply()
        }
    }

    private fun wireButtons() {
        binding.ssoButton.setOnClickListener { startSso() }
        binding.passwordButton.setOnClickListener { passwordLogin() }
        // IME_ACTION_GO on the password field submits the same way as the button; returning true
        // consumes the action.
        binding.password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                passwordLogin()
                true
            } else {
                false
            }
        }
    }

    private fun passwordLogin() {
        val account = binding.username.text?.toString()?.trim().orEmpty()
        // The account is trimmed but the password is not, so leading or trailing spaces stay part
        // of the password.
        val password = binding.password.text?.toString().orEmpty()
        if (account.isEmpty() || password.isEmpty()) {
            showError("请输入账号和密码")
            return
        }
        hideKeyboard()
        setBusy(true)
        lifecycleScope.launch {
            val result = GatewayAuth.passwordLogin(account, password)
            setBusy(false)
            when (result) {
                is GatewayAuth.Result.Ok -> { persistRememberedAccount(); result.manifest?.let { ManifestStore.adopt(this@LoginActivity, it) }; enter(fromGateway(result)) }
                is GatewayAuth.Result.Error -> showError(result.message)
            }
        }
    }

    private fun startSso() {
        hideKeyboard()
        setBusy(true)
        lifecycleScope.launch {
            // 由网关创建 state 与授权地址；取不到时用默认入口与回跳。
            val start = GatewayAuth.ssoStart("gw.company.example", "/gw/v1/auth/sso/done")
            val url = start?.authorizeUrl ?: WEB_SSO_ENTRY
            val returnTo = start?.returnTo ?: WEB_SSO_RETURN
            val state = start?.state ?: ""
            // pendingSso is stored before the launch so the result callback can recover the state
            // for the code exchange.
            pendingSso = SsoRequest(url, "", state)
            ssoLauncher.launch(
                Intent(this@LoginActivity, SsoActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("state", state)
                    .putExtra("returnTo", returnTo),
            )
        }
    }

    /**
     * Busy disables both login buttons and both text fields and hides any earlier error; showError
     * leaves the busy state as it is.
     */
    private fun setBusy(busy: Boolean) {
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.ssoButton.isEnabled = !busy
        binding.passwordButton.isEnabled = !busy
        binding.username.isEnabled = !busy
        binding.password.isEnabled = !busy
        if (busy) binding.errorText.visibility = View.GONE
    }

    private fun showError(msg: String) {
        binding.errorText.text = msg
        binding.errorText.visibility = View.VISIBLE
    }

    private fun fromGateway(ok: GatewayAuth.Result.Ok): Session {
        // Each manifest host becomes an app whose id is the text before the first dot, so host
        // "mail.a.b" gives id "mail" and a proxy base path ending in "/mail/"; with no manifest
        // the list is empty.
        val m = ManifestStore.get()
        val apps = m?.hosts?.map { h ->
            val id = h.host.substringBefore('.')
            AppInfo(id, h.host, "https://gw.company.example/gw/v1/proxy/$id/", "", null, h.host)
        } ?: emptyList()
        return Session(ok.userName, ok.userName, apps, ok.accessToken)
    }

    private fun enter(session: Session) {
        // The session is stored before NetWaitActivity starts, and finish removes the login screen
        // from the back stack.
        SessionStore.session = session
        startActivity(Intent(this, NetWaitActivity::class.java))
        finish()
    }

    private fun hideKeyboard() {
        // The keyboard is hidden using the root view's window token, and the call is skipped if
        // the service is unavailable.
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    private companion object {
        const val NICKNAME = "猎手派用户"
        // 网关未返回授权地址 / 回跳时使用的默认 SSO 入口与回跳路径。
        const val WEB_SSO_ENTRY = "https://gw.company.example/gw/v1/auth/sso/start"
        const val WEB_SSO_RETURN = "/gw/v1/auth/sso/callback"

        // 「记住」本地持久化，只存账号。
        const val PREFS = "login_prefs"
        const val KEY_REMEMBER = "remember"
        const val KEY_ACCOUNT = "account"
    }
}
