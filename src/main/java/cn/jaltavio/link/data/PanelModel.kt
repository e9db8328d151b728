/*
 * Builds the panel's card list from gateway data. The pinned DS assistant card comes first, with
 * its url taken from HomeApp.entryUrl. Business cards follow, taken from AppEntry items, with
 * disabled entries removed and an optional server-side order applied.
 */
package cn.jaltavio.link.data

/**
 * 面板卡片模型 —— 「DS 助手 + 业务卡片」。
 */
object PanelModel {
    /**
     * 卡片渲染模型。[isDsh] 标记最顶部那张常驻「DS 助手」卡（url 取自 gw 返回的
     * home_app）；[url] 为空表示未下发入口。
     */
    data class PanelApp(
        val id: String,
        val name: String,
        val desc: String,
        val url: String,
        val isDsh: Boolean,
        val status: String = "ready",
    )

    const val DSH_CARD_ID = "dsh"

    /**
     * 业务卡片（不含常驻 DS 助手卡）：按服务端下发列表生成。
     *   · order 行为：若任一条目下发 `order` → 按它排列，缺 order 的沉底；否则 **保留服务端
     *     下发顺序**。
     *   · 优先使用 ssoUrl 作为入口，缺省时用 url。
     */
    fun businessCards(entries: List<GatewayAuth.AppEntry>): List<PanelApp> {
        // A null enabled counts as enabled; only an explicit false drops the entry.
        val base = entries
            .filter { it.enabled != false }   // 过滤被禁用条目
            .map { PanelApp(it.id, it.name, "", it.ssoUrl ?: it.url, false, it.status) }
        // Example: A(order 2), B(no order), C(order 1) becomes C, A, B. sortedBy is stable, so
        // cards with equal or missing order keep their server order.
        return if (entries.any { it.order != null }) {
            // The map is built from all entries, disabled ones included. If ids repeat, the last
            // entry's order wins for every card with that id.
            val order = entries.associate { it.id to it.order }
            base.sortedBy { order[it.id] ?: Int.MAX_VALUE }   // 带序按序；无序(MAX)沉底
        } else base   // 全无 order → 保留服务端下发原序
    }

    /**
     * 完整卡片列表 = 常驻「DS 助手」卡（第一格）+ 业务卡片。
     * [homeApp] 为 null 时 DS 助手卡 url 为空。
     */
    fun panelCards(
        homeApp: GatewayAuth.HomeApp?,
        entries: List<GatewayAuth.AppEntry>,
    ): List<PanelApp> = buildList {
        add(
            PanelApp(
                id = DSH_CARD_ID,
                name = "DeepSeek 助手",
                desc = "写作、编程、提问，随叫随到的智能伙伴",
                url = homeApp?.entryUrl ?: "",
                isDsh = true,
            ),
        )
        // Business cards always follow the DS card, so the DS card's index stays 0.
        addAll(businessCards(entries))
    }
}
