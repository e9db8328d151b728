/*
 * Drives the sign-in screens through Robolectric against the gateway that Stands starts on port
 * 443. It checks the screen texts, password sign-in, remembered accounts, the SMS tab, the
 * legal-page links and the SSO round trip. Each test builds a fresh LoginActivity and reads or
 * types into its views by id. Sign-in success is judged by the next activity started, the
 * SessionStore session and what ManifestStore adopted. SessionStore and ManifestStore are
 * process-wide, so setUp and tearDown both call Stands.reset and no session, manifest or installed
 * CA carries over between tests.
 */
package cn.jaltavio.link

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import cn.jaltavio.link.data.LegalUrlPolicy
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.ui.LegalActivity
import cn.jaltavio.link.ui.LoginActivity
import cn.jaltavio.link.ui.NetWaitActivity
import cn.jaltavio.link.ui.SsoActivity
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * startGateway reuses a running gateway if one exists, so only the first test starts it. reset
     * then clears the tunnel, session and manifest cache left by any earlier test.
     */
    @Before fun setUp() { Stands.startGateway(); Stands.reset() }
    @After fun tearDown() = Stands.reset()

    /**
     * setup() takes the activity through create, start and resume, so its views exist and are
     * filled before a test touches them.
     */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LoginActivity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)

    @Test
    fun appStartOpensLoginScreenWithItsTexts() {
        // Confirms that Robolectric created the app's own Application class and not a plain
        // Application.
        assertTrue(Stands.app is App)
        val a = login()
        assertEquals("猎手派", a.text(R.id.title))
        assertEquals("登录后即可开始使用", a.text(R.id.subtitle))
        assertEquals("登录", a.text(R.id.passwordButton))
        assertEquals("版本 v0.100.12 (0.100.12-20261210.2332.2)", a.text(R.id.version))
        assertTrue(a.text(R.id.agreementText).contains("《用户协议》"))
    }

    @Test
    fun passwordSignInGoodWrongAndEmpty() {
        val a = login()
        // With both fields empty, the prompt is read without any waiting, so it must be set on the
        // click itself.
        a.findViewById<View>(R.id.passwordButton).performClick()
        assertEquals("请输入账号和密码", a.text(R.id.errorText))

        a.type(R.id.username, "alice"); a.type(R.id.password, "wrong")
        a.findViewById<View>(R.id.passwordButton).performClick()
        // The wrong-password answer arrives off the main thread, so the test polls for the error
        // text. The session stays null and the screen stays open.
        Stands.waitUntil { a.text(R.id.errorText) == "账号或密码不对，再看看？" }
        assertNull(SessionStore.session)
        assertFalse(a.isFinishing)

        a.type(R.id.password, "Jaltavio-2026")
        a.findViewById<View>(R.id.passwordButton).performClick()
        // nextStarted waits for the network-wait screen to be launched. The session and manifest
        // are checked after that, once the sign-in path has stored them.
        assertEquals(NetWaitActivity::class.java.name, Stands.nextStarted(a).component?.className)
        assertEquals("alice", SessionStore.session?.user)
        assertEquals(listOf("dsh", "pi"), SessionStore.session?.apps?.map { it.id })
        // The manifest's first host mapping and the single installed CA certificate show that
        // sign-in both adopted the manifest and installed its CA.
        assertEquals("127.0.0.1", ManifestStore.get()?.hosts?.first()?.ip)
        assertEquals(1, ManifestStore.installedCaCerts(Stands.app).size)
    }

    @Test
    fun rememberedAccountComesBackOnlyWhenChecked() {
        // Runs one full sign-in with both remember boxes set to the same value. The session is
        // cleared afterwards, so the next login screen starts signed out and only saved
        // preferences can fill its fields.
        fun signInWith(remember: Boolean) {
            val a = login()
            a.type(R.id.username, "alice"); a.type(R.id.password, "Jaltavio-2026")
            a.findViewById<android.widget.CheckBox>(R.id.rememberAccount).isChecked = remember
            a.findViewById<android.widget.CheckBox>(R.id.rememberPhone).isChecked = remember
            a.findViewById<View>(R.id.passwordButton).performClick()
            Stands.nextStarted(a)
            SessionStore.session = null
        }
        signInWith(true)
        var next = login()
        assertEquals("alice", next.text(R.id.username))
        // The phone field also comes back with the account name, although only the account field
        // was typed into.
        assertEquals("alice", next.text(R.id.phone))
        assertTrue(next.findViewById<android.widget.CheckBox>(R.id.rememberPhone).isChecked)
        // Signing in again with both boxes off must clear what the first run saved, not merely
        // skip saving.
        signInWith(false)
        next = login()
        assertEquals("", next.text(R.id.username))
        assertFalse(next.findViewById<android.widget.CheckBox>(R.id.rememberAccount).isChecked)
    }

    @Test
    fun smsTabShowsUnavailableAndKeepsPasswordForm() {
        val a = login()
        // Choosing the SMS tab leaves the password form visible and the SMS form hidden, and shows
        // an error text instead.
        a.findViewById<View>(R.id.tabSms).performClick()
        assertEquals("短信登录暂未开放，请使用账号密码登录", a.text(R.id.errorText))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.passwordForm).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.smsForm).visibility)
    }

    @Test
    fun agreementLinksOpenLegalPageAndForeignUrlCloses() {
        val a = login()
        val tv = a.findViewById<TextView>(R.id.agreementText)
        // The agreement text carries its links as ClickableSpans. The test expects index 0 to open
        // the terms URL and index 1 the privacy URL.
        val spans = (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java)
        spans[0].onClick(tv)
        val terms = shadowOf(a).nextStartedActivity
        assertEquals(LegalUrlPolicy.TERMS_URL, terms.getStringExtra(LegalActivity.EXTRA_URL))
        spans[1].onClick(tv)
        val privacy = shadowOf(a).nextStartedActivity
        assertEquals(LegalUrlPolicy.PRIVACY_URL, privacy.getStringExtra(LegalActivity.EXTRA_URL))

        // The privacy intent is fed into a real LegalActivity to check its title and that the
        // WebView loaded exactly the allowed URL.
        val page = Robolectric.buildActivity(LegalActivity::class.java, privacy).setup().get()
        assertFalse(page.isFinishing)
        assertEquals("隐私政策", page.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(LegalUrlPolicy.PRIVACY_URL,
            shadowOf(page.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        // A URL outside LegalUrlPolicy makes LegalActivity finish during setup instead of showing
        // the page.
        val foreign = LegalActivity.intent(Stands.app, "https://pi.company.example/terms.html", "x")
        assertTrue(Robolectric.buildActivity(LegalActivity::class.java, foreign).setup().get().isFinishing)
    }

    /** Does what the browser does on the authorize page: posts the form, returns the redirect. */
    private fun authorize(url: String, user: String, password: String): String {
        // The state is taken as everything after "state=", so the test assumes it is the last
        // query parameter of the authorize URL.
        val state = url.substringAfter("state=")
        val c = URL(url).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the 302 and its Location header, which carries the code
        // and state back, can be read directly.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.doOutput = true
        // The form values are sent without URL encoding, which works only for plain account names
        // and passwords like the ones used here.
        c.outputStream.use { it.write("state=$state&username=$user&password=$password".toByteArray()) }
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, c.responseCode)
        return c.getHeaderField("Location")
    }

    /**
     * Presses the SSO button, waits for the SsoActivity intent and builds that activity from it.
     * Both are returned so tests can read the url and state extras.
     */
    private fun ssoPage(a: LoginActivity): Pair<Intent, SsoActivity> {
        a.findViewById<View>(R.id.ssoButton).performClick()
        val intent = Stands.nextStarted(a)
        return intent to Robolectric.buildActivity(SsoActivity::class.java, intent).setup().get()
    }

    /**
     * Calls the WebView client's onPageStarted by hand, which is where SsoActivity inspects each
     * URL the page moves to.
     */
    private fun navigate(sso: SsoActivity, url: String) {
        val web = sso.findViewById<android.webkit.WebView>(R.id.webView)
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
    }

    @Test
    fun ssoReturnsCodeForStateAndSignsInAndCancelShowsMessage() {
        val a = login()
        val (intent, sso) = ssoPage(a)
        val authorizeUrl = intent.getStringExtra("url")!!
        assertEquals(authorizeUrl, shadowOf(sso.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        // A redirect carrying another state is refused.
        navigate(sso, "https://gw.company.example/gw/v1/auth/sso/done?code=x&state=forged")
        // A state that differs from the one SsoActivity was started with ends the page at once,
        // with an error result.
        assertTrue(sso.isFinishing)
        assertEquals("登录状态不一致，请重新登录", shadowOf(sso).resultIntent.getStringExtra("error"))

        // A fresh login screen and SSO page are needed because the first SsoActivity has already
        // finished.
        val (intent2, sso2) = ssoPage(login())
        val redirect = authorize(intent2.getStringExtra("url")!!, "alice", "Jaltavio-2026")
        navigate(sso2, redirect)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(sso2).resultCode)
        assertEquals(intent2.getStringExtra("state"), shadowOf(sso2).resultIntent.getStringExtra("state"))
        assertNotNull(shadowOf(sso2).resultIntent.getStringExtra("code"))

        // LoginActivity's result handler exchanges the code and enters.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val (i3, sso3) = ssoPage(login)
        navigate(sso3, authorize(i3.getStringExtra("url")!!, "alice", "Jaltavio-2026"))
        // receiveResult hands the SSO result to LoginActivity as if the launched activity had
        // returned. This triggers the code exchange and, on success, the network-wait screen.
        shadowOf(login).receiveResult(i3, shadowOf(sso3).resultCode, shadowOf(sso3).resultIntent)
        assertEquals(NetWaitActivity::class.java.name, Stands.nextStarted(login).component?.className)
        assertEquals("alice", SessionStore.session?.user)

        SessionStore.session = null
        val cancelling = login()
        val (i4, _) = ssoPage(cancelling)
        // A cancelled result with no data intent shows the cancel message on the login screen.
        shadowOf(cancelling).receiveResult(i4, android.app.Activity.RESULT_CANCELED, null)
        assertEquals("已取消登录", cancelling.text(R.id.errorText))
    }
}
