/*
 * Checks for app updates through UpdateClient and shows the dialogs that follow: a blocking
 * upgrade prompt on entry, a result dialog for manual checks, then a progress dialog during
 * download and finally install or a permission prompt. Every check writes its latest result into
 * pending, so other callers can read it without checking again. The dialog builders return early
 * when the activity is finishing or destroyed. Both the forced and the optional prompt lead into
 * the same startDownload routine.
 */
package cn.jaltavio.link.update

import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import cn.jaltavio.link.BuildConfig
import cn.jaltavio.link.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 「检查更新」共用 UI：强制升级与手动检查共用同一套下载 / 安装流程。
 */
object UpdateUi {
    /** 最近一次检测到的可升级信息；无更新或检测失败时为 null */
    @Volatile
    var pending: UpdateInfo? = null
        /**
         * Only this object assigns the field, from coroutines, and Volatile makes the latest value
         * visible to reads on other threads.
         */
        private set

    /**
     * 进入时检测更新并缓存可升级信息；需强制升级时弹出不可关闭的升级对话框。
     * @return true 表示允许继续进入；false 表示需强制升级。
     */
    suspend fun checkOnEnter(activity: ComponentActivity): Boolean {
        // Only the Available branch returns directly, so UpToDate and Error clear pending and fall
        // through to the final return true.
        when (val r = UpdateClient.check(activity)) {
            is UpdateResult.Available -> {
                pending = r.info
                // The dialog is shown without waiting, so false comes back at once and the caller
                // must stop entering while the non-cancelable dialog stays up.
                return if (r.requiresUpgrade) {
                    showForce(activity, r.info)
                    false
                } else {
                    true
                }
            }
            is UpdateResult.UpToDate -> pending = null
            is UpdateResult.Error -> pending = null
        }
        return true
    }

    /** 静默检查一次，仅刷新 [pending]。 */
    suspend fun refresh(activity: ComponentActivity) {
        // The safe cast turns UpToDate and Error into null, and no dialog is shown here even when
        // requiresUpgrade is set.
        pending = (UpdateClient.check(activity) as? UpdateResult.Available)?.info
    }

    /**
     * 手动「检查更新」：展示检测结果（有更新、已是最新或检测失败）。
     */
    suspend fun checkManually(activity: ComponentActivity) {
        // alert and showDetails check the same condition again because the activity may finish
        // while the suspended check runs.
        if (activity.isFinishing || activity.isDestroyed) return
        when (val r = UpdateClient.check(activity)) {
            is UpdateResult.Available -> {
                pending = r.info
                showDetails(activity, r.info)
            }
            is UpdateResult.UpToDate -> {
                pending = null
                alert(activity, R.string.update_latest)
            }
            is UpdateResult.Error -> {
                pending = null
                alert(activity, R.string.update_check_failed)
            }
        }
    }

    private fun alert(activity: ComponentActivity, messageRes: Int) {
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_check_entry)
            .setMessage(activity.getString(messageRes))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showForce(activity: ComponentActivity, info: UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_title_force, info.versionName))
            .setMessage(buildMessage(activity, info))
            .setCancelable(false)
            .setPositiveButton(R.string.update_now) { _, _ -> startDownload(activity, info) }
            .show()
    }

    /** 供已拿到 [UpdateInfo] 的调用方直接发起下载。 */
    fun startDownloadFor(activity: ComponentActivity, info: UpdateInfo) = startDownload(activity, info)

    fun showDetails(activity: ComponentActivity, info: UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_title, info.versionName))
            .setMessage(buildMessage(activity, info))
            .setPositiveButton(R.string.update_now) { _, _ -> startDownload(activity, info) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun buildMessage(activity: ComponentActivity, info: UpdateInfo): String = buildString {
        // The current version shown is the installed build's own.
        append(activity.getString(R.string.update_current_version, BuildConfig.VERSION_NAME))
        if (info.size > 0) {
            append("  ")
            // Size is divided by 1024 twice and printed with one decimal, so 5242880 becomes
            // "5.0".
            append(activity.getString(R.string.update_size, "%.1f".format(info.size / 1024.0 / 1024.0)))
        }
        if (info.notes.isNotEmpty()) {
            append("\n\n")
            append(activity.getString(R.string.update_notes))
            // Only the first six notes are listed, each on its own bullet line.
            info.notes.take(6).forEach { append("\n• ").append(it) }
        }
    }

    private fun startDownload(activity: ComponentActivity, info: UpdateInfo) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        val bar = view.findViewById<ProgressBar>(R.id.update_progress_bar)
        val label = view.findViewById<TextView>(R.id.update_progress_label)
        var job: Job? = null
        // Cancel stops the download and skips everything after it.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_downloading, info.versionName))
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> job?.cancel() }
            .create()
        dialog.show()

        // The coroutine is tied to the activity lifecycle, so destroying the activity cancels the
        // wait and skips everything after the download.
        job = activity.lifecycleScope.launch {
            val result = UpdateClient.download(activity, info) { pct ->
                activity.runOnUiThread {
                    bar.progress = pct
                    label.text = activity.getString(R.string.update_progress_pct, pct)
                }
            }
            if (dialog.isShowing) dialog.dismiss()
            if (activity.isFinishing || activity.isDestroyed) return@launch
            result.onSuccess { apk ->
                if (!UpdateClient.canInstall(activity)) {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.update_need_install_permission_title)
                        .setMessage(R.string.update_need_install_permission_msg)
                        .setPositiveButton(R.string.update_go_settings) { _, _ ->
                            UpdateClient.openInstallSettings(activity)
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                    return@launch
                }
                UpdateClient.install(activity, apk)
            }
            // Only one of onSuccess and onFailure runs, and a null exception message falls back to
            // the generic text.
            result.onFailure { e ->
                Log.w("HCLinkUpdate", "下载或安装失败", e)
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.update_failed_title)
                    .setMessage(e.message ?: activity.getString(R.string.update_failed_generic))
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
        }
    }
}
