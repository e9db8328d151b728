package cn.jaltavio.link.data

/**
 * Build info parsed from the bundled `build-info.json` asset.
 *
 * `build` is nullable: the JSON field may be null or the literal string "null".
 * `buildTime`, `arch`, `env` and `channel` are nullable for the same reason.
 */
data class BuildInfo(
    val schemaVersion: Int,
    val system: String,
    val version: String,
    val build: String?,
    val commit: String,
    val buildTime: String?,
    val arch: String?,
    val env: String?,
    val channel: String?,
    val unknown: Boolean,
)
