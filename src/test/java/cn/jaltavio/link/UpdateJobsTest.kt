/*
 * Robolectric tests of the update flow. The first shows that a high minimum version code blocks
 * entry with a dialog that cannot be dismissed. The second starts a manual check from the login
 * screen and walks through the update offer, the install-permission request, the download and
 * install, a cancelled download and a checksum mismatch. Each test starts the gateway and resets
 * shared state. Teardown also sets the minimum version code back to 0, because that value lives in
 * the gateway's shared data and would otherwise force an upgrade in later tests.
 */
package cn.jaltavio.link

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import cn.jaltavio.link.ui.LoginActivity
import cn.jaltavio.link.ui.NetWaitActivity
import cn.jaltavio.link.update.UpdateUi
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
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
class UpdateJobsTest {
    @Before fun setUp() { Stands.startGateway(); Stands.reset() }
    @After fun tearDown() {
        Stands.gateway!!.data.setProperty("release.minVersionCode", "0")
        Stands.reset()
    }

    /** Waits for a dialog showing [text] and returns it. */
    private fun dialogWith(text: String): Dialog {
        // Polls until the latest dialog is both showing and contains the text, so an older or
        // hidden dialog with that text does not match.
        Stands.waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && Stands.texts(it.window!!.decorView).contains(text) } == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun positive(d: Dialog) = (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun startedAction(a: Activity): String? {
        var action: String? = null
        // Takes the first started activity it sees and keeps its action. Each read consumes that
        // start, so later starts stay queued for the next call.
        Stands.waitUntil { shadowOf(a).nextStartedActivity?.also { action = it.action } != null }
        return action
    }

    @Test
    fun forcedUpgradeBlocksEntry() {
        Stands.gateway!!.data.setProperty("release.minVersionCode", "200000")
        Stands.signIn()
        Stands.installBridge()
        val wait = Robolectric.buildActivity(NetWaitActivity::class.java).setup().get()
        val d = dialogWith("装上 0.101.0 就能继续啦")
        assertTrue(d.isShowing)
        // Back is pressed on the dialog itself. Because the dialog stays visible and no next
        // screen is started, the user cannot get past it.
        d.onBackPressed()
        assertTrue(d.isShowing)
        assertNull(shadowOf(wait).nextStartedActivity)
    }

    @Test
    fun manualCheckDownloadsVerifiesAndAsksForInstallPermission() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.checkUpdate).performClick()
        positive(dialogWith("发现新版本 0.101.0"))
        positive(dialogWith("需要安装权限"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedAction(login))

        // Once the permission is granted, a fresh download of the same pending release has to end
        // in an install intent carrying the package-archive type and a content URI.
        shadowOf(login.packageManager).setCanRequestPackageInstalls(true)
        UpdateUi.startDownloadFor(login, UpdateUi.pending!!)
        var install: Intent? = null
        Stands.waitUntil { shadowOf(login).nextStartedActivity?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content", install!!.data!!.scheme)

        // Cancel on the progress dialog ends the download: nothing is installed afterwards.
        UpdateUi.startDownloadFor(login, UpdateUi.pending!!)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Twenty rounds of looper idling and real sleeping give the cancelled download time to
        // post an install start, so the null check below means something.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        assertNull(shadowOf(login).nextStartedActivity)

        // Only the expected checksum differs from the release that installed above, so the failure
        // dialog comes from verification.
        UpdateUi.startDownloadFor(login, UpdateUi.pending!!.copy(sha256 = "0".repeat(64)))
        assertTrue(Stands.texts(dialogWith("更新失败").window!!.decorView).contains("安装包校验失败"))
    }
}
