/*
 * Runs the in-app update flow from an activity. A non-cancelable dialog stays up while
 * UpdateManager.check runs in the activity's lifecycleScope, and the result then picks an info
 * dialog or an update offer. Accepting the offer shows a progress dialog, feeds percentage
 * callbacks to it during UpdateManager.download, and hands the downloaded file to
 * UpdateManager.install. Check errors, download failures and install exceptions all end in the
 * same info dialog.
 */
package cn.jaltavio.link.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.jaltavio.link.BuildConfig
import cn.jaltavio.link.R
import cn.jaltavio.link.update.UpdateInfo
import cn.jaltavio.link.update.UpdateManager
import cn.jaltavio.link.update.UpdateResult
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import java.util.Locale
import android.widget.ProgressBar
import android.widget.TextView

/** Show the “check for update” result UI from an activity. */
fun AppCompatActivity.checkForUpdates() {
    // Non-cancelable so the user cannot close it mid-check; it is closed only after check returns.
    val progressDialog = MaterialAlertDialogBuilder(this)
        .setTitle(R.string.check_update)
        .setMessage(R.string.checking_update)
        .setCancelable(false)
        .create()
    progressDialog.show()

    lifecycleScope.launch {
        val result = UpdateManager.check()
        progressDialog.dismiss()
        when (result) {
            is UpdateResult.UpToDate ->
                this@checkForUpdates.infoDialog(getString(R.string.up_to_date, BuildConfig.VERSION_NAME))
            is UpdateResult.Error ->
                this@checkForUpdates.infoDialog("更新检查失败：${result.message}")
            is UpdateResult.Available ->
                this@checkForUpdates.showUpdate(result.info)
        }
    }
}

private fun AppCompatActivity.infoDialog(message: String) {
    MaterialAlertDialogBuilder(this)
        .setTitle(R.string.check_update)
        .setMessage(message)
        .setPositiveButton("好", null)
        .show()
}

private fun AppCompatActivity.showUpdate(info: UpdateInfo) {
    // Example: 5,242,880 bytes / 1024 / 1024 gives "5.0 MB". Locale.CHINA fixes the decimal point.
    // A size of zero or less leaves an empty string, so the size line is left out.
    val size = if (info.size > 0) {
        "%.1f MB".format(Locale.CHINA, info.size / 1024.0 / 1024.0)
    } else ""
    val message = buildString {
        // Blank notes fall back to a default sentence.
        append(info.notes.ifBlank { "建议更新到最新版本。" })
        if (size.isNotEmpty()) append("\n\n安装包：").append(size)
    }
    MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.update_found, info.versionName))
        .setMessage(message)
        .setPositiveButton(R.string.download_install) { _, _ ->
            downloadUpdate(info)
        }
        .setNegativeButton(R.string.later, null)
        .show()
}

private fun AppCompatActivity.downloadUpdate(info: UpdateInfo) {
    // A null parent is passed because the dialog attaches the view through setView.
    val view = layoutInflater.inflate(R.layout.dialog_update_progress, null)
    val bar = view.findViewById<ProgressBar>(R.id.progressBar)
    val text = view.findViewById<TextView>(R.id.progressText)
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(R.string.downloading)
        .setView(view)
        .setCancelable(false)
        .create()
    dialog.show()

    lifecycleScope.launch {
        val result = UpdateManager.download(this@downloadUpdate, info) { p ->
            runOnUiThread {
                bar.progress = p
                text.text = "$p%"
            }
        }
        // Dismissed before the result is handled so any follow-up dialog replaces it.
        dialog.dismiss()
        result.onSuccess { file ->
            try {
                UpdateManager.install(this@downloadUpdate, file)
            } catch (e: Exception) {
                this@downloadUpdate.infoDialog(getString(R.string.install_failed, e.message ?: "未知错误"))
            }
        }.onFailure { e ->
            this@downloadUpdate.infoDialog(getString(R.string.update_failed, e.message ?: "未知错误"))
        }
    }
}
