/*
 * Exercises the screens after sign-in: the network wait that starts the tunnel bridge, the main
 * panel with its home card and app grid, the offline bar, the settings sheet and three logout
 * routes. Tests sign in through Stands.signIn. For the panel, they replace the session's home app
 * with a ready one, so MainActivity has an entry to open. Stands.installBridge sets the bridge
 * behaviour by pointing nativeLibraryDir at a fresh folder holding no bridge, a script that never
 * opens a port, or the working binary. tearDown restarts the gateway because one test stops it and
 * later tests need it running.
 */
package cn.jaltavio.link

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import cn.jaltavio.link.data.NetTunnel
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.ui.LoginActivity
import cn.jaltavio.link.ui.MainActivity
import cn.jaltavio.link.ui.NetWaitActivity
import cn.jaltavio.link.ui.WebActivity
import java.net.Socket
import java.net.URL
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {
    @Before fun setUp() { Stands.startGateway(); Stands.reset() }
    @After fun tearDown() { Stands.startGateway(); Stands.reset() }

    /**
     * A home app already marked ready, with a token-bearing entry URL. It has the same shape as
     * the HomeApp that readyProbe builds in RulesTest.
     */
    private fun readyHome() = GatewayAuth.HomeApp("dsh", "/", "DeepSeek 助手", true, "dsh.vault.example",
        "https://dsh.vault.example/?token=t")

    private fun panel(): MainActivity {
        // copy keeps the signed-in session and swaps only its home app. With no session, the
        // result stays null.
        SessionStore.session = SessionStore.session?.copy(homeApp = readyHome())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun networkWaitConnectsThroughBridgeAndRetryRecoversFromFailure() {
        Stands.signIn()
        // With no bridge binary present, the wait screen ends in its failed state and shows the
        // retry button.
        Stands.installBridge(present = false)
        val wait = Robolectric.buildActivity(NetWaitActivity::class.java).setup().get()
        val root = wait.window.decorView
        Stands.waitUntil { root.text(R.id.title) == "暂时进不去" }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.retry).visibility)

        // A bridge whose port never opens is ended when the wait for it times out.
        Stands.installBridge(silent = true)
        root.findViewById<View>(R.id.retry).performClick()
        // The wait is 75 seconds, well above the default 20, because the tunnel's own timeout for
        // the silent bridge's port must run out first. After it, the tunnel is not left running.
        Stands.waitUntil(75_000) { NetTunnel.lastError == "隧道连接超时" }
        assertFalse(NetTunnel.running)

        Stands.installBridge()
        root.findViewById<View>(R.id.retry).performClick()
        // With the working bridge, retry leads straight to MainActivity, and the session's home
        // app gets a token-bearing entry URL.
        assertEquals(MainActivity::class.java.name, Stands.nextStarted(wait).component?.className)
        assertTrue(NetTunnel.running)
        val entry = SessionStore.session?.homeApp?.entryUrl!!
        assertTrue(entry.startsWith("https://dsh.vault.example/?token="))
        // The internal page is reached through the forwarder and the bridge stand-in.
        val c = URL("https://dsh.vault.example/").openConnection(NetTunnel.proxy) as java.net.HttpURLConnection
        assertEquals(200, c.responseCode)

        // A client that resets its connection before sending a header leaves the app running.
        val uncaught = mutableListOf<Throwable>()
        // The default handler is swapped for one that records exceptions, so an exception escaping
        // a forwarder thread shows up in uncaught. finally restores the previous handler.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // SO_LINGER with a zero timeout makes close send a TCP reset instead of a normal
            // close. The half second gives the forwarder time to react.
            Socket("127.0.0.1", NetTunnel.proxyPort).apply { setSoLinger(true, 0) }.close()
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun panelShowsGreetingOpensDshAndTilesAndEmptyList() {
        Stands.signIn()
        val p = panel()
        val root = p.window.decorView
        // The greeting shows the ready status because panel() made the home app ready.
        assertEquals("你好，alice · 已就绪", root.text(R.id.greeting))
        assertEquals("3 个应用", root.text(R.id.sectionCount))
        root.findViewById<View>(R.id.dshCard).performClick()
        val dsh = shadowOf(p).nextStartedActivity
        assertEquals(WebActivity::class.java.name, dsh.component?.className)
        assertEquals("dsh", dsh.getStringExtra("app_id"))
        // Opening the home card switches its pill to the opening text at once, before anything
        // loads.
        assertEquals("正在打开…", root.text(R.id.dshPill))

        val grid = root.findViewById<RecyclerView>(R.id.appsGrid)
        // The grid binds its rows on a later layout pass, so the test waits until position 1 has a
        // view holder.
        Stands.waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        val pi = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Pi 工作台", pi.text(R.id.name))
        pi.performClick()
        // A business tile opens WebActivity with that app's own URL in the url extra.
        assertEquals("https://pi.vault.example/", shadowOf(p).nextStartedActivity.getStringExtra("url"))
        assertEquals("准备中", grid.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.statusText))

        // The second test account has no apps, so the panel shows its empty view and hides the
        // grid.
        Stands.signIn("bob", "Bob-2026")
        val empty = panel().window.decorView
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.appsGrid).visibility)
    }

    @Test
    fun failingHealthShowsOfflineBarAndRetryClearsIt() {
        Stands.signIn()
        val root = panel().window.decorView
        // With the gateway stopped, the check started by retry fails, and the offline bar appears
        // once that result reaches the main thread.
        Stands.stopGateway()
        root.findViewById<View>(R.id.retryButton).performClick()
        Stands.waitUntil { root.findViewById<View>(R.id.netbar).visibility == View.VISIBLE }
        assertEquals("暂时进不去", root.text(R.id.dshPill))
        Stands.startGateway()
        // After the gateway comes back, one more retry hides the bar, and the pill returns to its
        // open text.
        root.findViewById<View>(R.id.retryButton).performClick()
        Stands.waitUntil { root.findViewById<View>(R.id.netbar).visibility == View.GONE }
        assertEquals("打开", root.text(R.id.dshPill))
    }

    @Test
    fun settingsSheetThemeStatusVersionAndNotices() {
        Stands.signIn()
        val p = panel()
        p.findViewById<View>(R.id.btnSettings).performClick()
        // The sheet is found through the dialog holding themeGroup. Its rootView gives access to
        // every row of the sheet.
        val sheet = ShadowDialog.getLatestDialog().findViewById<View>(R.id.themeGroup).rootView
        assertEquals("版本 0.100.12（0.100.12-20261210.2332.2）", sheet.text(R.id.versionLine))
        assertEquals("提交 1d793b3 · arm64-v8a,x86_64", sheet.text(R.id.buildInfoLine))
        sheet.findViewById<View>(R.id.btnStatus).performClick()
        assertEquals("账号：alice\n网络：已连接", sheet.text(R.id.statusText))

        sheet.findViewById<View>(R.id.btnThirdParty).performClick()
        // The notices dialog appears asynchronously, so the test waits until the latest dialog is
        // an AlertDialog and then gathers all its visible texts.
        Stands.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val notices = ShadowDialog.getLatestDialog() as AlertDialog
        val text = Stands.texts(notices.window!!.decorView)
        assertTrue(text.contains("Material Components for Android"))
        p.findViewById<View>(R.id.btnSettings).performClick()
        val again = ShadowDialog.getLatestDialog().findViewById<View>(R.id.themeGroup).rootView
        // Choosing dark sets the app-wide night mode and saves it under theme in hclink_panel.
        // Choosing system sets the mode back to following the device.
        again.findViewById<View>(R.id.themeDark).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("dark", p.getSharedPreferences("hclink_panel", 0).getString("theme", null))
        again.findViewById<View>(R.id.themeSystem).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * Presses the positive button of the latest confirm dialog. It then checks that the login
     * screen started with CLEAR_TASK, dropping the back stack, and that the session is gone.
     */
    private fun confirmLogout(from: android.app.Activity) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val next: Intent = Stands.nextStarted(from)
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(SessionStore.session)
    }

    @Test
    fun logoutFromPanelSheetAndPageBridge() {
        // Each of the three routes needs a fresh sign-in because logout clears the session: the
        // panel button, the settings sheet button and the page bridge.
        Stands.signIn()
        var p = panel()
        p.findViewById<View>(R.id.btnLogout).performClick()
        confirmLogout(p)

        Stands.signIn()
        p = panel()
        p.findViewById<View>(R.id.btnSettings).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnLogoutSheet).performClick()
        confirmLogout(p)

        Stands.signIn()
        val web = Robolectric.buildActivity(WebActivity::class.java,
            Intent(Stands.app, WebActivity::class.java).putExtra("url", "https://dsh.vault.example/")).setup().get()
        // NativeBridge is the object WebActivity offers to page script. Calling logout on it
        // directly skips the WebView, and the activity finishes on its own, so the test waits for
        // that.
        web.NativeBridge().logout("page")
        Stands.waitUntil { web.isFinishing }
        assertNull(SessionStore.session)
        assertEquals(LoginActivity::class.java.name, shadowOf(web).nextStartedActivity.component?.className)
    }
}
