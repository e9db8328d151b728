package cn.jaltavio.link

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.NetTunnel
import cn.jaltavio.link.data.Session
import cn.jaltavio.link.data.SessionStore
import gateway.Gateway
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test host: the stand-in gateway on port 443, the bridge in the app's native library folder. */
object Stands {
    val root: Path = Path.of(System.getProperty("user.dir"))
    var gateway: Gateway? = null

    fun startGateway(): Gateway = gateway ?: Gateway.start(443, root).also { gateway = it }

    fun stopGateway() {
        gateway?.stop()
        gateway = null
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Does what the package installer does: puts the bridge binary into nativeLibraryDir. */
    fun installBridge(present: Boolean = true, silent: Boolean = false) {
        val dir = Files.createTempDirectory("native").toFile()
        if (present) {
            val bin = File(dir, "libtsbridge.so")
            // A silent bridge starts but never opens its proxy port.
            if (silent) bin.writeText("#!/bin/sh\nexec sleep 300\n")
            else root.resolve("stubs/bridge/libtsbridge.so").toFile().copyTo(bin)
            bin.setExecutable(true)
        }
        app.applicationInfo.nativeLibraryDir = dir.absolutePath
    }

    /** Signs in through the gateway as LoginActivity does and stores the session. */
    fun signIn(user: String = "alice", password: String = "Jaltavio-2026"): Session {
        val ok = runBlocking { GatewayAuth.passwordLogin(user, password) } as GatewayAuth.Result.Ok
        runBlocking { ManifestStore.adopt(app, ok.manifest!!) }
        val apps = runBlocking { GatewayAuth.fetchApps(ok.accessToken) }.orEmpty()
        return Session(ok.userName, ok.userName, emptyList(), ok.accessToken, businessApps = apps).also {
            SessionStore.session = it
        }
    }

    fun reset() {
        NetTunnel.stop()
        SessionStore.session = null
        ManifestStore.clear(app)
        ManifestStore.caDir(app).deleteRecursively()
    }

    /** Runs the main looper (with its clock) and lets IO threads work until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            Thread.sleep(30)
        }
        fail("condition not reached in $timeoutMs ms")
    }

    /** The texts of the visible views under [v], a line each. */
    fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView && v.text.isNotBlank() -> "${v.text}\n"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    fun cert(path: String): X509Certificate = root.resolve(path).toFile().inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

    /** Waits for the activity to start another one and returns that intent. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }
}
