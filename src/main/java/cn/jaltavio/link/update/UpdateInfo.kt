/*
 * One release as the gateway's upgrade endpoint describes it: the version to show, where the apk
 * lies, its size in bytes (0 when unknown), its sha256 and the release notes.
 */
package cn.jaltavio.link.update

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: List<String>,
)
