/*
 * Holds the shell's user-facing Chinese copy, grouped by screen, with gateway paths and timing
 * values in Const. Every member is a compile-time constant except the two Panel helpers. Strings
 * that contain brace tokens such as {name}, {n}, {minutes}, {version} or {percent} are templates.
 * The caller has to fill them by text replacement before showing them, and only Panel has helpers
 * for that.
 */
package cn.jaltavio.link.data

/**
 * User-visible copy for the shell (登录页 / 设备页面板), plus a few stable constants.
 */
object UxStrings {

    /** Stable, non-copy constants. */
    object Const {
        /**
         * The paths below carry no origin, so a caller joins them with gatewayOrigin.
         * proxyPathPrefix is the only one ending in a slash, so a segment can be appended to it
         * directly.
         */
        const val gatewayOrigin = "https://gw.corp-portal.example"
        const val proxyPathPrefix = "/gw/v1/proxy/"
        const val loginPath = "/gw/v1/auth/login"
        const val manifestPath = "/gw/v1/manifest"
        const val appsPath = "/gw/v1/apps"
        const val deviceEnrollPath = "/gw/v1/device/enroll"
        const val netConnectPath = "/gw/v1/net/connect"
        const val netHeartbeatPath = "/gw/v1/net/heartbeat"
        const val netStatusPath = "/gw/v1/net/status"
        /**
         * Two entry paths sit side by side, one spelled with a slash and one with a hyphen.
         * Nothing in this object chooses between them.
         */
        const val dshEntryPath = "/gw/v1/dsh/entry"
        const val dshEntryPathV2 = "/gw/v1/dsh-entry"
        const val upgradePath = "/gw/v1/upgrade"

        /** Manifest cache TTL in seconds. */
        const val manifestTtlSeconds = 5 * 60

        /** Probe timeout. */
        const val probeTimeoutMs = 8_000L

        /** Heartbeat cadence. */
        const val heartbeatIntervalMs = 30_000L

        /** Upper bound for the total wait. */
        const val totalWaitCapMs = 30_000L

        const val defaultTenant = "jaltavio"
        const val manifestCacheName = "hclink_manifest"
        const val schemaVersion = 1
    }

    /** Login page (登录页). */
    object Login {
        const val title = "猎手派"
        const val subtitle = "登录后即可开始使用"
        const val usernameLabel = "账号"
        const val usernamePlaceholder = "请输入账号"
        const val passwordLabel = "密码"
        const val passwordPlaceholder = "请输入密码"
        const val submitIdle = "登录"
        const val submitBusy = "正在登录…"
        const val emptyCredentials = "请填写账号和密码"
    }

    /** Device page (设备页) chrome + state copy. */
    object Panel {
        /**
         * A const and a function with the same name can coexist here. Panel.greeting reads the raw
         * template, while Panel.greeting(x) returns it already filled.
         */
        const val greeting = "你好，{name} · 已就绪"
        const val sectionCount = "{n} 个应用"
        /**
         * These helpers repeat the template text instead of reading the constants, so rewording
         * means editing both places. For example, sectionCount(3) replaces {n} with 3.
         */
        fun greeting(name: String) = "你好，{name} · 已就绪".replace("{name}", name)
        fun sectionCount(n: Int) = "{n} 个应用".replace("{n}", n.toString())
        const val section = "常用应用"
        const val open = "打开"
        const val opening = "正在打开…"
        const val openFailed = "没打开成，点按再试"
        const val about = "关于猎手派"
        const val logout = "退出"
        const val preparing = "准备中"
        const val updateCheck = "检查更新"
        const val dshTitle = "DeepSeek 助手"
        const val dshDesc = "写作、编程、提问，随叫随到的智能伙伴"
        const val dshDescShort = "你的随身智能伙伴"
        const val networkUnstable = "网络有点不稳，正在重新连接…"
        const val pageFailed = "页面暂时打不开，请再试一次"
        const val dshDisabled = "暂时进不去"
        const val emptyTitle = "这里还空空的"
        const val emptySub = "等管理员帮你配上应用，这里就会热闹起来"
        const val retry = "再试一次"
        const val start = "点按开始"
        const val logoutConfirm = "退出后需要重新登录，网页里打开的也会一并关掉。"
        const val settings = "设置"
        const val appearance = "外观"
        const val themeSystem = "跟随系统"
        const val themeLight = "浅色"
        const val themeDark = "深色"
        const val runStatus = "运行状态"
    }

    /** Update flow (检查更新) copy. */
    object Update {
        const val title = "检查更新"
        const val checking = "正在检查更新…"
        const val upToDate = "已经是最新的啦"
        /**
         * {version} has no helper, so the caller replaces it. The same holds for {percent} below,
         * which expects a bare number because the percent sign already follows the token.
         */
        const val available = "有新版本可以试试（{version}）"
        const val install = "立即更新"
        const val later = "稍后"
        const val downloading = "正在下载 {percent}%"
        const val downloadFailed = "没下载成功，检查下网络再试一次"
        const val forceTitle = "装上这个小更新就能继续啦"
        const val forceHint = "点「立即更新」安装后就能继续使用"
    }

    /** Network enablement (网络开启) progress/terminal copy. */
    object Net {
        const val connecting = "正在为你准备…"
        const val connectingHint = "马上就好，你的工作台正在打开"
        const val failed = "暂时进不去"
        const val failedReasonUnreachable = "暂时连不上，请稍后再试"
        const val failedReasonTimeout = "等太久了，请稍后再试"
        const val failedReasonService = "服务暂时不可用，请稍后再试"
        const val failedRetry = "再试一次"
        const val cancel = "取消"
        const val cancelled = "已取消，你可以随时重新登录"
        const val noHomeApp = "还没有应用等着你"
        const val noHomeAppHint = "请联系管理员帮你配置"
    }

    /** One user-facing line per error code. */
    object Errors {
        const val badCredentials = "账号或密码不对，再看看？"
        /**
         * {minutes} has to be replaced by the caller before display, since no helper exists for
         * it.
         */
        const val accountLocked = "账号暂时锁住了，{minutes} 分钟后再试就好"
        const val tokenExpired = "登录已失效，请重新登录"
        const val forbidden = "这个账号暂时还登不进来，请联系管理员"
        const val tenantDisabled = "这个空间暂时停用了，请联系管理员"
        const val rateLimited = "试了好多次啦，休息一会儿再试"
        const val gatewayUnavailable = "暂时有点忙，请稍后再试"
        const val networkUnreachable = "网络好像断了，检查一下再看看"
        const val unknown = "登录没有成功，请稍后再试"
    }
}
