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
        /** 当前版本低于服务端要求的最低版本，必须升级后才能继续 */
        val requiresUpgrade: Boolean = false,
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
