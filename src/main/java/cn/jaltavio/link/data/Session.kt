package cn.jaltavio.link.data

/** 登录后的会话：用户、应用列表及网关下发的主页与业务应用。 */
data class Session(
    val user: String,
    val name: String,
    val apps: List<AppInfo>,
    val accessToken: String? = null,
    val homeApp: GatewayAuth.HomeApp? = null,
    val businessApps: List<GatewayAuth.AppEntry> = emptyList(),
)
