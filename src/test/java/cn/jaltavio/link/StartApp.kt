package cn.jaltavio.link

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: the stand-ins up, the manifest's launcher activity opened, its texts printed. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Stands.startGateway()
        Stands.installBridge()
        val launch = Stands.app.packageManager.getLaunchIntentForPackage(Stands.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("== ${type.simpleName}")
        show(activity.window.decorView)
        Stands.stopGateway()
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
