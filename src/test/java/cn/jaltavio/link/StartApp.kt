/*
 * Launches the package's launcher activity under Robolectric and prints what its screens show
 * until the output stops changing. Steps from the steps system property act only on that first
 * screen. After that, a polling loop does three things: it advances the main looper, opens any
 * activity the app starts within its own package, and adds the texts of the latest showing dialog.
 */
package cn.jaltavio.link

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command: the stand-ins up, the manifest's launcher activity opened, and the
 * texts of each screen and dialog printed as they change. -Dsteps="id=text;id" types into and
 * taps the views of the first screen, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Stands.startGateway()
        Stands.installBridge()
        var screen = open(Stands.app.packageManager.getLaunchIntentForPackage(Stands.app.packageName)!!)
        // Steps are split on ';' and blank ones are dropped. For example, "user=alice" sets the
        // text of the view with id user to alice, and a bare "login" clicks the view with id
        // login.
        for (step in System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }) {
            val id = screen.resources.getIdentifier(step.substringBefore('='), "id", screen.packageName)
            val view = screen.findViewById<View>(id)
            if ('=' in step) (view as TextView).text = step.substringAfter('=') else view.performClick()
        }
        var shown = ""
        var quiet = 0
        // Each pass advances 100 ms of looper time and sleeps 100 ms of real time. The loop ends
        // only after 100 passes in a row with unchanged output, about ten seconds of quiet.
        while (quiet < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            shadowOf(screen).nextStartedActivity?.let {
                // A start within the app's own package replaces the current screen, and later
                // passes watch that new screen. Any other intent is only printed.
                if (it.component?.packageName == screen.packageName) screen = open(it) else println("-> $it")
            }
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            val now = "== ${screen.javaClass.simpleName}\n" + Stands.texts(screen.window.decorView) +
                (dialog?.let { "-- dialog\n" + Stands.texts(it) } ?: "")
            // Output is printed only when the screen name, its texts or the dialog texts differ
            // from the last print, and any change restarts the quiet count.
            if (now != shown) { print(now); shown = now; quiet = 0 } else quiet++
        }
        Stands.stopGateway()
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

}
