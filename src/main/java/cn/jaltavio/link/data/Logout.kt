/*
 * Signs the user out by stopping the tunnel, clearing SessionStore.session, clearing the stored
 * manifest and the WebView cookies and storage, then restarting at the login screen. Each clearing
 * step catches and logs its own failure, so one failure does not block the rest. perform runs
 * clearAll before toLogin.
 */
package cn.jaltavio.link.data

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import cn.jaltavio.link.ui.LoginActivity

object Logout {
    private const val TAG = "HCLinkLogout"

    fun clearAll(context: Context) {
        runCatching { NetTunnel.stop() }
            .onFailure { Log.w(TAG, "停隧道失败: ${it.message}") }
        Log.i(TAG, "隧道已停")
        // The session is cleared even if stopping the tunnel failed.
        SessionStore.session = null
        runCatching { ManifestStore.clear(context) }
            .onFailure { Log.w(TAG, "清 manifest 失败: ${it.message}") }
        clearWebViewState()
        Log.i(TAG, "退出登录清理完成")
    }

    private fun clearWebViewState() {
        runCatching {
            val cm = CookieManager.getInstance()
            // Cookie removal is asynchronous, so flush runs inside the callback, after the store
            // has been emptied.
            cm.removeAllCookies { ok -> if (!ok) Log.w(TAG, "部分 cookie 未能删除"); cm.flush() }
            WebStorage.getInstance().deleteAllData()
        }.onFailure { Log.w(TAG, "清 WebView 状态失败: ${it.message}") }
    }

    fun toLogin(context: Context) {
        val intent = Intent(context, LoginActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        context.startActivity(intent)
    }

    fun perform(context: Context) {
        clearAll(context)
        toLogin(context)
    }
}
