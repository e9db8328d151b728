package cn.jaltavio.link.update

/**
 * 版本检测结果
 */
sealed interface UpdateResult {

    /**
     * 有新版本可用
     */
    data class Available(
        val info: UpdateInfo,
    ) : UpdateResult

    /**
     * 当前已是最新版本
     */
    data object UpToDate : UpdateResult

    /**
     * 检测失败
     */
    data class Error(
        val message: String,
    ) : UpdateResult
}
