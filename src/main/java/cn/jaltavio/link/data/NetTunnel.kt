/*
 * Runs a bundled bridge binary as a child process that serves an HTTP proxy on loopback, and
 * exposes it to the app through an authenticating forwarder. ensureUp checks the binary, enrolls
 * the device over HTTPS to get a pre-auth key, and launches the child with host mappings and a
 * token. It then polls the proxy port until it accepts connections. The process handle, lastError,
 * forwarderPort and the per-process token are shared across calls. proxy and proxyPort start the
 * forwarder lazily, and stop resets the process and forwarder so a later ensureUp starts over.
 */
package cn.jaltavio.link.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import cn.jaltavio.link.BuildConfig
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 随 App 进程托管 tsbridge 子进程(本地 HTTP 代理),并经鉴权转发器对外提供代理。
 *
 * tsbridge 以 -open=false 启动,仅监听 127.0.0.1:PROXY_PORT,代理令牌经环境变量传入。
 */
object NetTunnel {
    /** tsbridge 本地 HTTP 代理端口。 */
    const val PROXY_PORT = 18078
    /**
     * Loopback address used both as the child's listen address and as the probe target, so the
     * proxy is not reachable from other hosts.
     */
    private const val PROXY_HOST = "127.0.0.1"
    private const val TAG = "HCLinkTunnel"

    /** 32 字节随机令牌(base64url/无填充),进程内只生成一次。 */
    private val proxyToken: String by lazy {
        // Lazy, so the child's environment and the forwarder receive the same token for the life
        // of the app process; 32 bytes encode to 43 URL-safe characters.
        val b = ByteArray(32)
        SecureRandom().nextBytes(b)
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    /**
     * Only running reads isAlive on this handle; null means no child was started or stop() cleared
     * it.
     */
    @Volatile private var process: Process? = null
    /** 最近一次失败的可读原因。 */
    @Volatile
    var lastError: String? = null
        private set

    // 缓存 deviceId,避免重复读取 ANDROID_ID。
    @Volatile private var deviceIdCache: String? = null

    /**
     * Only enroll uses this client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** 鉴权转发器端口;转发器启动失败时退回 tsbridge 端口。 */
    val proxyPort: Int get() = ensureForwarder()

    /** 指向本地鉴权转发器的 HTTP 代理。 */
    val proxy: Proxy get() = Proxy(Proxy.Type.HTTP, InetSocketAddress(PROXY_HOST, proxyPort))

    /**
     * -1 means no forwarder is running; only a successful start or stop() changes it.
     */
    @Volatile private var forwarderPort = -1

    /** 惰性启动鉴权转发器(幂等)。失败返回 PROXY_PORT,下次调用会重试。 */
    @Synchronized
    private fun ensureForwarder(): Int {
        if (forwarderPort > 0) return forwarderPort
        var port = PROXY_PORT
        try {
            // If start throws, forwarderPort stays -1 and the bridge port is returned, so proxy
            // points straight at the bridge until a later call succeeds.
            port = ProxyForwarder.start(PROXY_PORT, proxyToken)
            forwarderPort = port
        } catch (e: Exception) {
            Log.e(TAG, "鉴权转发器启动失败: ${e.message}")
        }
        return port
    }

    val running: Boolean get() = process?.isAlive == true

    /**
     * 确保隧道就绪:二进制校验 → enroll 取 preauthKey → 拉起 tsbridge → 探测可达。
     * 已运行则直接返回 true。
     */
    suspend fun ensureUp(ctx: Context, accessToken: String, controlURL: String): Boolean =
        withContext(Dispatchers.IO) {
            // An already-running child is reused without enrolling again or probing.
            if (running) return@withContext true
            val appCtx = ctx.applicationContext
            val bin = File(appCtx.applicationInfo.nativeLibraryDir, "libtsbridge.so")
            if (!bin.canExecute()) {
                lastError = "隧道组件缺失或不可执行：${bin.absolutePath}"
                Log.e(TAG, lastError!!); return@withContext false
            }
            // Any Throwable from the blocking enroll call becomes lastError instead of propagating
            // to the coroutine.
            val key = try {
                enroll(accessToken, appCtx)
            } catch (e: Throwable) {
                lastError = "登记设备失败：${e.message}"; Log.e(TAG, lastError!!)
                return@withContext false
            }
            // State lives under filesDir, so it persists between launches.
            val stateDir = File(appCtx.filesDir, "tsnet").apply { mkdirs() }
            val args = mutableListOf(
                bin.absolutePath,
                "-hostname", key.nodeName,
                "-state", stateDir.absolutePath,
                "-control", controlURL,
                "-authkey", key.preauthKey,
                "-proxy-listen", "$PROXY_HOST:$PROXY_PORT",
                "-open=false",
            )
            // 内网域名→IP 映射,为空则不传该参数
            val proxyHosts = proxyHostsSpec()
            if (proxyHosts.isNotEmpty()) { args += "-proxy-hosts"; args += proxyHosts }
            // 诊断:打印最终 proxy-hosts 参数
            Log.i(TAG, "参数: proxy-hosts=${proxyHosts.ifEmpty { "<未传>" }}")
            try {
                // Merging stderr into stdout lets one reader thread drain all output, so the child
                // does not block on a full pipe.
                val pb = ProcessBuilder(args)
                    .directory(appCtx.filesDir)
                    .redirectErrorStream(true)
                // The token is passed through the environment rather than argv, and the no-auth
                // variable is removed so an inherited value cannot turn authentication off.
                pb.environment()["TSB_PROXY_TOKEN"] = proxyToken
                pb.environment().remove("TSB_PROXY_ALLOW_NOAUTH") // 代理必须鉴权
                val p = pb.start()
                process = p
                lastError = null
                // 隧道日志 → logcat
                Thread({
                    // runCatching absorbs the read error when the stream closes after destroy; the
                    // daemon flag keeps this thread from blocking exit.
                    runCatching {
                        p.inputStream.bufferedReader().useLines { lines ->
                            lines.forEach { Log.i(TAG, it) }
                        }
                    }
                }, "tsbridge-log").apply { isDaemon = true; start() }
                Log.i(TAG, "已启动隧道 ${key.nodeName}")
                // 拉起鉴权转发器
                ensureForwarder()
            } catch (e: Exception) {
                lastError = "启动隧道失败：${e.message}"; Log.e(TAG, lastError!!, e)
                return@withContext false
            }
            // 轮询 tsbridge 端口直到可达,最长 60s。
            val deadline = System.currentTimeMillis() + 60_000
            // Each pass takes up to 1.2 s of probing plus 800 ms of delay, so a hung port gets
            // roughly 30 attempts before the timeout.
            while (System.currentTimeMillis() < deadline) {
                if (!running) {
                    // exitValue throws while the process is alive, and runCatching turns that into
                    // a null code.
                    val code = runCatching { process?.exitValue() }.getOrNull()
                    lastError = "隧道进程已退出（exit=$code）"
                    Log.e(TAG, lastError!!); return@withContext false
                }
                if (probe()) {
                    Log.i(TAG, "隧道已就绪：$PROXY_HOST:$PROXY_PORT forwarder=$PROXY_HOST:$forwarderPort")
                    return@withContext true
                }
                delay(800)
            }
            // The child whose port never opened is ended, so the next ensureUp starts over.
            runCatching { process?.destroy() }; process = null
            lastError = "隧道连接超时"; Log.e(TAG, lastError!!); false
        }

    private fun probe(): Boolean = try {
        // Only checks that the TCP port accepts a connection, not that traffic passes through the
        // tunnel.
        Socket().use { it.connect(InetSocketAddress(PROXY_HOST, PROXY_PORT), 1200) }
        true
    } catch (e: Exception) {
        false
    }

    /**
     * 构造 `-proxy-hosts` 参数:"host=ip,host2=ip2,..."。
     *
     * 取 manifest.hosts 中 IP 非空的条目;若 home_app.entryUrl 的主机尚未在列表中,
     * 则按首段标签(相同,或以 "-标签" 结尾)在 manifest.hosts 中找对应 IP 补入。
     * 无 manifest 时返回空串。
     */
    private fun proxyHostsSpec(): String {
        // No manifest yields "", which makes ensureUp leave out -proxy-hosts.
        val manifest = ManifestStore.get() ?: return ""
        val pairs = mutableListOf<String>()
        for (m in manifest.hosts) {
            val ip = m.ip.takeIf { it.isNotBlank() } ?: continue
            pairs += "${m.host}=$ip"
        }
        val entryUrl = SessionStore.session?.homeApp?.entryUrl
        if (entryUrl != null) {
            // A malformed URL or one without a host gives "", which skips the lookup.
            val entryHost = runCatching { URI(entryUrl).host }.getOrNull() ?: ""
            if (entryHost.isNotEmpty() && pairs.none { it.startsWith("$entryHost=") }) {
                // Example: entry host "hr-portal.corp" has label "hr-portal", which matches
                // manifest host "portal.lan" because it ends with "-portal", so
                // "hr-portal.corp=<portal IP>" is added; the first match wins.
                val label = entryHost.substringBefore('.')
                val match = manifest.hosts.firstOrNull {
                    val hostLabel = it.host.substringBefore('.')
                    it.ip.isNotBlank() && (label == hostLabel || label.endsWith("-$hostLabel"))
                }
                if (match != null) pairs += "$entryHost=${match.ip}"
            }
        }
        return pairs.joinToString(",")
    }

    private fun enroll(accessToken: String, app: Context): Enrolled {
        val body = JSONObject().apply {
            put("deviceId", deviceId(app))
            put("platform", "android")
            put("appVersion", BuildConfig.VERSION_NAME)
            put("hostname", Build.MODEL ?: "")
            put("legacyNode", "")
        }
        val req = Request.Builder()
            .url("https://gw.vendor.example/gw/v1/device/enroll")
            .header("Authorization", "Bearer $accessToken")
            .header("X-Tenant-Id", "example-tenant")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx status throws, and ensureUp records that message in lastError.
            if (!resp.isSuccessful) throw IllegalStateException("enroll HTTP ${resp.code}")
            val j = JSONObject(text)
            val pk = j.optString("preauthKey").trim()
            if (pk.isEmpty()) throw IllegalStateException("服务端未返回 preauthKey")
            // A blank nodeName falls back to a fixed default, which becomes the child's -hostname.
            return Enrolled(pk, j.optString("nodeName").trim().ifBlank { "hcat-android" })
        }
    }

    /** 稳定设备 ID(Android ID 前 16 位,前缀 android-)。 */
    private fun deviceId(app: Context): String {
        deviceIdCache?.let { return it }
        // Settings.Secure.getString 可能返回 null,此时降级为 "unknown"。
        val aid = Settings.Secure.getString(
            app.contentResolver, Settings.Secure.ANDROID_ID
        ).orEmpty()
        // An empty or null ID gives "android-unknown"; a longer ID keeps only its first 16
        // characters.
        return ("android-" + aid.take(16).ifBlank { "unknown" }).also { deviceIdCache = it }
    }

    fun stop() {
        // destroy does not wait for the child to exit; clearing the handle makes running false
        // right away.
        runCatching { process?.destroy() }; process = null
        // Resetting the port makes the next proxyPort read start a new forwarder, which uses the
        // same lazily created token.
        ProxyForwarder.stop(); forwarderPort = -1
        lastError = null
    }

    private data class Enrolled(val preauthKey: String, val nodeName: String)
}
