/*
 * Main panel screen that, once a session exists, shows a fixed DSH card and a grid of read-only
 * business cards built from the session's app list. It keeps both in step with a periodic gateway
 * health probe. onCreate applies the saved theme, sends the user to login when there is no
 * session, then renders, wires clicks, starts the probe and fetches apps. The shared state is the
 * SessionStore session plus the online and dshBusy flags. renderPanel, renderNetwork and
 * renderDshPill redraw from that state whenever a probe result changes, the app list is refetched
 * or the activity resumes.
 */
package cn.jaltavio.link.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import cn.jaltavio.link.BuildConfig
import cn.jaltavio.link.R
import cn.jaltavio.link.data.BuildInfoStore
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.data.PanelModel
import cn.jaltavio.link.data.SessionStore
import cn.jaltavio.link.data.UxStrings
import cn.jaltavio.link.databinding.ActivityMainBinding
import cn.jaltavio.link.databinding.DialogPanelSettingsBinding
import cn.jaltavio.link.update.UpdateUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 主面板：DSH 固定区 + 例行只读业务区。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Client used only for health probes; 4-second connect and read timeouts make an unreachable
     * gateway fail in seconds instead of stalling the probe loop.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS) // 单次快失败
            .readTimeout(4, TimeUnit.SECONDS).build()
    }
    /**
     * Starts true, so the panel shows as online until a probe fails; only probeOnce changes it.
     */
    private var online: Boolean = true
    /**
     * Set when DSH is launched and cleared in onResume, so repeated taps cannot start a second
     * container while one is opening.
     */
    private var dshBusy: Boolean = false
    /**
     * Kept so startNetProbe and onDestroy can cancel the running probe loop.
     */
    private var netProbeJob: kotlinx.coroutines.Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the activity is created under the saved night mode rather
        // than being recreated right afterwards.
        applyThemePreference()
        super.onCreate(savedInstanceState)
        if (SessionStore.session == null) {
            // Returns before binding is assigned, which is why later methods check
            // binding.isInitialized before touching views.
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Rendering comes first because the probe and the app fetch started below may call
        // renderNetwork or renderPanel later.
        renderPanel()
        bindEvents()
        startNetProbe()
        refreshApps()
    }

    override fun onResume() {
        super.onResume()
        // 从 DSH 容器返回后复位 DSH 胶囊的"正在打开"状态
        dshBusy = false
        // Redraws the pill after the busy flag reset and refreshes the existing adapter without
        // rebuilding the grid.
        if (::binding.isInitialized) { renderDshPill(); binding.appsGrid.adapter?.notifyDataSetChanged() }
    }

    override fun onDestroy() {
        netProbeJob?.cancel()
        super.onDestroy()
    }

    // ───── 渲染 ─────
    private fun renderPanel() {
        val s = SessionStore.session ?: return
        // The cards include the DSH entry, which is filtered out below for the business grid.
        val cards = PanelModel.panelCards(s.homeApp, s.businessApps)
        binding.greeting.text = UxStrings.Panel.greeting(s.name)

        // 窄屏（<600dp）紧凑：DSH 与品牌标识更小
        val density = resources.displayMetrics.density
        // Width in dp; for example, 1080 px at density 2.75 is about 393 dp, so compact is true
        // and the brand mark becomes 28 × 2.75 = 77 px.
        val screenWdp = resources.displayMetrics.widthPixels / density
        val compact = screenWdp < 600
        binding.dshDesc.text = if (compact) "你的随身智能伙伴" else "写作、编程、提问，随叫随到的智能伙伴"
        // 暗色凹盘 / 浅色凸盘按当前主题切换
        val isDark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        binding.dshIcon.setImageResource(if (isDark) R.drawable.logo_plate_dark else R.drawable.logo_plate_light)
        binding.brandMark.layoutParams = binding.brandMark.layoutParams.apply { height = ((if (compact) 28 else 32) * density).toInt(); width = ((if (compact) 28 else 32) * density).toInt() }
        binding.dshIcon.layoutParams = binding.dshIcon.layoutParams.apply { height = ((if (compact) 44 else 48) * density).toInt(); width = ((if (compact) 44 else 48) * density).toInt() }
        // At density 2.75 the compact card height is 128 × 2.75 = 352 px, against 330 px
        // otherwise.
        binding.dshCard.layoutParams = binding.dshCard.layoutParams.apply { height = ((if (compact) 128 else 120) * density).toInt() }
        renderDshPill()

        renderNetwork()

        // 例行只读区：排除 dsh
        val business = cards.filterNot { it.isDsh }
        binding.sectionCount.text = UxStrings.Panel.sectionCount(business.size)
        val empty = business.isEmpty()
        binding.emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        // An empty list shows emptyView and hides the grid, and a non-empty list does the
        // opposite.
        binding.appsGrid.visibility = if (empty) View.GONE else View.VISIBLE

        // 横屏三列，其余两列
        val landscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        val span = if (landscape) 3 else 2
        binding.appsGrid.layoutManager = GridLayoutManager(this, span)
        // 例行区只放业务卡
        binding.appsGrid.adapter = AppAdapter(business) { card -> openBusinessCard(card) }
        binding.versionText.text = getString(R.string.panel_version_fmt, BuildConfig.VERSION_NAME, BuildConfig.BUILD_STAMP)
    }

    private fun renderNetwork() {
        binding.statusDot.setBackgroundResource(if (online) R.drawable.dot_status else R.drawable.dot_status_bad)
        // 离线时显示离线条并隐藏欢迎语
        binding.netbar.visibility = if (online) View.GONE else View.VISIBLE
        binding.greeting.visibility = if (online) View.VISIBLE else View.GONE
        // The pill depends on online through dshReady, so every network change must redraw it.
        renderDshPill()
    }

    /** DSH 打开胶囊：打开中或不可用时禁用 */
    private fun renderDshPill() {
        if (!::binding.isInitialized) return
        val ready = dshReady()
        // Branch order gives busy priority over unavailable, so an opening launch keeps its
        // opening label even when DSH is otherwise ready.
        when {
            dshBusy -> { binding.dshPill.text = getString(R.string.panel_opening); binding.dshPill.isEnabled = false }
            !ready -> { binding.dshPill.text = getString(R.string.panel_dsh_disabled); binding.dshPill.isEnabled = false }
            else -> { binding.dshPill.text = getString(R.string.open); binding.dshPill.isEnabled = true }
        }
    }

    /** DSH 是否可用：Gateway 可达 + 有 DSH 入口 + 非共享控制面 */
    private fun dshReady(): Boolean {
        if (!online) return false
        val s = SessionStore.session ?: return false
        val dsh = s.homeApp ?: return false
        // A null entryUrl yields null == true, which is false, so missing and blank entries both
        // disable DSH; a shared control-plane home disables it even when the gateway is reachable.
        return dsh.entryUrl?.isNotBlank() == true && !SessionStore.homeIsSharedControlPlane()
    }

    /**
     * DSH：跳进 app 自己的 DSH 容器，不打开系统浏览器。
     * 护栏：打开中 / 不可用 / 无会话或无 DSH 入口时不调起。
     */
    private fun openDsh() {
        if (dshBusy || !dshReady()) return
        val s = SessionStore.session ?: return
        val dsh = s.homeApp ?: return
        // The pill is disabled before startActivity so the state shows at once; onResume clears it
        // on return.
        dshBusy = true; renderDshPill()
        // Only the app id is passed here, not a URL.
        startActivity(Intent(this, WebActivity::class.java).putExtra("app_id", dsh.appId))
    }

    /**
     * 点击例行业务卡。等待态（pending/initializing）重刷；正常态在容器内打开卡片 URL（空则忽略）。
     */
    private fun openBusinessCard(card: PanelModel.PanelApp) {
        // Cards still in pending or initializing state trigger a refetch instead of opening.
        if (card.status == "pending" || card.status == "initializing") { refreshApps(); return }
        if (card.url.isBlank()) return
        startActivity(Intent(this, WebActivity::class.java).putExtra("url", card.url))
    }

    /** 独立拉 app 列表并局部刷新 */
    private fun refreshApps() {
        // Without a token no fetch is made.
        val token = SessionStore.session?.accessToken ?: return
        lifecycleScope.launch {
            // A null result from fetchApps leaves the session and the screen unchanged.
            val apps = withContext(Dispatchers.IO) { GatewayAuth.fetchApps(token) } ?: return@launch
            // Only businessApps is replaced; if the session was cleared in the meantime it stays
            // null, and renderPanel then returns early.
            SessionStore.session = SessionStore.session?.copy(businessApps = apps)
            runOnUiThread { if (::binding.isInitialized) renderPanel() }
        }
    }

    // ───── 设置（底部弹层）─────
    private fun openSettings() {
        val sb = DialogPanelSettingsBinding.inflate(layoutInflater)
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        dialog.setContentView(sb.root)
        // 主题三段
        val theme = prefs().getString(KEY_THEME, THEME_SYSTEM)
        // Any stored value other than light or dark, including system, checks the system option.
        when (theme) { "light" -> sb.themeLight.isChecked = true; "dark" -> sb.themeDark.isChecked = true; else -> sb.themeSystem.isChecked = true }
        sb.themeGroup.setOnCheckedChangeListener { _, id ->
            val v = when (id) { sb.themeLight.id -> "light"; sb.themeDark.id -> "dark"; else -> THEME_SYSTEM }
            // Saved before applyThemePreference so that it reads the new value; if the mode
            // actually changes, AppCompat recreates the activity.
            prefs().edit().putString(KEY_THEME, v).apply()
            applyThemePreference()
        }
        sb.btnUpdate.setOnClickListener { lifecycleScope.launch { UpdateUi.checkManually(this@MainActivity) } }
        // 状态诊断（默认隐藏）
        sb.statusText.visibility = View.GONE
        sb.btnStatus.setOnClickListener {
            sb.statusText.visibility = if (sb.statusText.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (sb.statusText.visibility == View.VISIBLE) {
                val s = SessionStore.session
                // Rebuilt each time the section opens, so it reflects the current online flag;
                // with no session the account name is empty.
                sb.statusText.text = buildString {
                    append(getString(R.string.panel_status_account_fmt, s?.name ?: "")).append('\n')
                    append(getString(R.string.panel_status_network_fmt, getString(if (online) R.string.connected_to else R.string.panel_network_unstable)))
                }
            }
        }
        // 版本详情
        val info = BuildInfoStore.load(this)
        if (info != null) {
            // A missing build or arch shows as unknown instead of null.
            sb.versionLine.text = getString(R.string.panel_version_fmt, info.version, info.build ?: "unknown")
            sb.buildInfoLine.text = getString(R.string.panel_build_commit_fmt, info.commit, info.arch ?: "unknown")
            sb.buildInfoLine.visibility = View.VISIBLE
        } else {
            // Without stored build info, the same BuildConfig version strings as the panel footer
            // are shown, and the build line is hidden.
            sb.versionLine.text = getString(R.string.panel_version_fmt, BuildConfig.VERSION_NAME, BuildConfig.BUILD_STAMP)
            sb.buildInfoLine.visibility = View.GONE
        }
        // The sheet is dismissed before opening the notices or the logout dialog, so the two never
        // stack.
        sb.btnThirdParty.setOnClickListener { dialog.dismiss(); showThirdPartyNotices() }
        sb.btnLogoutSheet.setOnClickListener { dialog.dismiss(); confirmLogout() }
        dialog.show()
    }

    /** 应用内开源与许可说明：读取 assets 中的 THIRD-PARTY-NOTICES.txt */
    private fun showThirdPartyNotices() {
        val text = try {
            // Any Throwable, such as a missing asset, falls back to the unavailable message
            // instead of crashing.
            assets.open("THIRD-PARTY-NOTICES.txt").bufferedReader().use { it.readText() }
        } catch (_: Throwable) { getString(R.string.third_party_unavailable) }
        val tv = android.widget.TextView(this).apply {
            this.text = text
            setTextIsSelectable(true)
            textSize = 11f
            // 16 dp of padding converted to pixels with the screen density.
            val pad = (16 * resources.displayMetrics.density).toInt(); setPadding(pad, pad, pad, pad)
        }
        val scroll = android.widget.ScrollView(this).apply { addView(tv) }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.third_party_title)
            .setView(scroll)
            .setPositiveButton(R.string.third_party_close, null)
            .setNeutralButton(R.string.third_party_open_web) { _, _ ->
                try { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://panel.example/licenses.html"))) }
                catch (_: Throwable) { /* 无浏览器则忽略 */ }
            }
            .show()
    }

    /** 点击版本号 → 手动检查更新 */
    private fun checkUpdate() {
        lifecycleScope.launch { UpdateUi.checkManually(this@MainActivity) }
    }

    /**
     * Nothing happens until the positive button is pressed; then Logout.perform runs and the panel
     * finishes, while cancel only closes the dialog.
     */
    private fun confirmLogout() {
        // 确认后执行登出并关闭面板
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.logout_confirm)
            .setMessage(R.string.logout_confirm_msg)
            .setPositiveButton(R.string.logout) { _, _ ->
                cn.jaltavio.link.data.Logout.perform(this); finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ───── 网络探测 ─────
    /** 周期轻量网络观察：Gateway 探测决定 DSH 可用 + 离线条 */
    private fun startNetProbe() {
        // Cancelling any earlier job first keeps at most one probe loop running.
        netProbeJob?.cancel()
        netProbeJob = lifecycleScope.launch {
            // Probes immediately, then every 30 seconds; isActive and delay let cancellation end
            // the loop.
            while (isActive) { probeOnce(); delay(30_000) }
        }
    }

    private suspend fun probeOnce() {
        val gw = "https://gateway.example/gw/v1/health"
        val ok = withContext(Dispatchers.IO) {
            // Any HTTP response counts as reachable, whatever its status code; only an exception,
            // such as a timeout, marks the panel offline.
            try { http.newCall(Request.Builder().url(gw).build()).execute().use { true } }
            catch (_: Exception) { false }
        }
        // Redraws only when the state flips, so repeated identical results cause no UI work.
        if (ok != online) { online = ok; runOnUiThread { if (::binding.isInitialized) renderNetwork() } }
    }

    // ───── 主题 ─────
    private fun prefs() = getSharedPreferences(PREFS_THEME, MODE_PRIVATE)

    private fun applyThemePreference() {
        val mode = when (prefs().getString(KEY_THEME, THEME_SYSTEM)) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // setDefaultNightMode is called only when the mode differs, because changing it recreates
        // activities.
        if (AppCompatDelegate.getDefaultNightMode() != mode) AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun bindEvents() {
        binding.dshCard.setOnClickListener { openDsh() }
        binding.dshPill.setOnClickListener { openDsh() }
        binding.btnSettings.setOnClickListener { openSettings() }
        binding.btnLogout.setOnClickListener { confirmLogout() }
        // "重试"按钮：立即重探网络 + 重拉业务卡片
        binding.retryButton.setOnClickListener { lifecycleScope.launch { probeOnce() }; refreshApps() }
        binding.versionText.setOnClickListener { checkUpdate() }
    }

    companion object {
        /**
         * SharedPreferences file that holds the theme choice; stored values are light, dark or
         * system.
         */
        private const val PREFS_THEME = "hclink_panel"
        private const val KEY_THEME = "theme"
        private const val THEME_SYSTEM = "system"
    }
}
