/*
 * Fetches a JSON manifest of host-to-IP mappings and CA certificate links from the gateway. The
 * parsed result is kept in a process-wide volatile field and a SharedPreferences copy, and that
 * copy is used whenever a fetch fails. refresh performs the HTTP call, passes the body to parse,
 * stores the result through cacheWrite and can then download the listed certificates.
 * refreshIfStale chooses between the stored copy and refresh using the saved timestamp and TTL.
 * Certificates are written as PEM files under filesDir/ca, which trustManagerFor later loads to
 * check certificate chains. current, source and lastError are shared by every path, so lastError
 * holds whatever the most recent failing step wrote.
 */
package cn.jaltavio.link.data

import android.content.Context
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * manifest 拉取与缓存：从 [GATEWAY_ORIGIN]/gw/v1/manifest 获取 hosts/caCerts，
 * 进程级缓存 + SharedPreferences 持久化；网关不可用 → 降级到上次成功的缓存。
 *
 * CA 证书：清单列出 caCerts 后，由 [ensureCaCerts]/[adopt]/[refresh] 下载到
 * 应用私有目录（Context.filesDir/ca）。
 */
object ManifestStore {

    private const val TAG = "HCLinkManifest"

    /** 支持的 schemaVersion。服务端 > 此值 → [parse] 返回 null，走缓存降级。 */
    private const val SUPPORTED_SCHEMA_VERSION = 1

    /** 网关入口（公网）。 */
    const val GATEWAY_ORIGIN = "https://gw.corp.example"

    /** 控制服在 manifest hosts 中的主机名。 */
    private const val CONTROL_HOST = "dsh.corp.example"

    /**
     * Applies when a Manifest is built without a TTL and when the stored TTL is missing or not
     * positive. parse never reads a TTL from the server, so fetched manifests always carry this
     * value.
     */
    private const val DEFAULT_TTL_SECONDS = 300

    /** 进程级缓存。 */
    @Volatile private var current: Manifest? = null

    /** 当前 manifest 的来源（网关 / 离线缓存 / 无）。 */
    @Volatile var source: Source = Source.NONE
        private set
    /** 最近一次错误描述（成功拉取时为空串）。 */
    @Volatile var lastError: String = ""
        private set

    /**
     * Built on first use and shared by the manifest fetch and every certificate download. The
     * 4-second connect and read timeouts limit how long each blocking call can stall its thread.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    /** 退出登录时把进程级缓存与持久化缓存一起清掉。 */
    fun clear(context: Context) {
        current = null
        source = Source.NONE
        lastError = ""
        // runCatching keeps a failing preferences edit from breaking logout, and apply writes to
        // disk asynchronously.
        runCatching { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply() }
            .onFailure { Log.w(TAG, "清 manifest 缓存失败: ${it.message}") }
        Log.i(TAG, "manifest 已清空（退出登录）")
    }

    /**
     * Reads only the in-memory value and never touches the network or preferences. It stays null
     * until adopt, refresh, refreshIfStale or a cache fallback sets it.
     */
    fun get(): Manifest? = current

    /**
     * 当前生效的 host=ip 映射串（逗号分隔）。
     * 有 manifest 且 hosts 非空：由 manifest 拼出；否则返回硬编码兜底串。
     */
    fun proxyHostsArg(): String =
        current?.hosts?.takeIf { it.isNotEmpty() }
            ?.joinToString(",") { "${it.host}=${it.ip}" }
            ?: "dsh.corp.example=100.64.0.15,chat.corp.example=100.64.0.23,sso.corp.example=100.64.0.23"

    /** 兜底映射串，当前恒为空串。 */
    fun proxyHostsFallbackArg(): String = ""

    /**
     * 当前生效的控制服 URL（如 "http://100.64.0.15:30190"）。
     *
     * 优先取 manifest hosts 中 [CONTROL_HOST] 的 ip，端口沿用默认 URL 的端口；
     * 无映射时退回默认 URL。
     */
    fun controlBase(): String {
        // Only the first entry whose host equals CONTROL_HOST exactly is used. parse lowercases
        // hosts, so a mixed-case entry from the server still matches.
        val dshIp = get()?.hosts?.firstOrNull { it.host == CONTROL_HOST }?.ip
        val defaultUrl = "http://100.64.0.15:30190"
        // 拆端口：http://100.64.0.15:30190 -> 30190；无端口则用 30190 默认
        val port = defaultUrl.substringAfterLast(':', "30190")
        return if (dshIp != null && dshIp.isNotBlank()) "http://$dshIp:$port"
        else defaultUrl
    }

    /**
     * 登录后把已解析好的 manifest 直接注入进程级缓存并持久化。
     *
     * @param manifest 已解析好的 [Manifest] 对象
     * @param downloadCa 为 true 时同步下载 manifest 列出的 CA 证书
     */
    @JvmOverloads
    suspend fun adopt(context: Context, manifest: Manifest, downloadCa: Boolean = true) {
        // The state is set before the cache write and the download, so get and controlBase already
        // see the new manifest while the download suspends or if it fails.
        current = manifest
        source = Source.GATEWAY
        lastError = ""
        Log.i(TAG, "adopt from login: ${manifest.hosts.size} hosts, ${manifest.caCerts.size} ca, downloadCa=$downloadCa")
        // Stamps saved_at with the current time, which restarts the TTL window that cacheIsFresh
        // measures.
        cacheWrite(context, manifest)
        if (downloadCa) {
            // The success count is not checked here; a failed download only leaves its reason in
            // lastError, even though source is GATEWAY.
            downloadCaCerts(context, manifest.caCerts)
        }
        // 清 CA 链校验缓存
        CaChainVerifier.clearCache()
    }

    /**
     * 拉一次 manifest，更新缓存。任何失败（网络不通/HTTP 非 2xx/JSON 非法）→
     * 走 [useFallback] 回退到本地缓存。
     * 本方法会阻塞，调用方需放在后台线程。
     *
     * @param token 非空时带 Bearer 头；null/blank → 匿名拉取。
     */
    @JvmOverloads
    fun refresh(context: Context, token: String? = null, downloadCa: Boolean = true): Source {
        return try {
            // X-Tenant-Id is sent on every fetch, and the Bearer header only when token has
            // non-blank text.
            val b = Request.Builder().url("$GATEWAY_ORIGIN/gw/v1/manifest").get()
            b.header("X-Tenant-Id", "example-tenant")
            if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
            // execute blocks the calling thread. The early returns inside use are non-local
            // returns from refresh, and use still closes the response on each of them.
            http.newCall(b.build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // 400 and 422 are logged as errors with a client-error code. Other non-2xx
                    // statuses are logged as warnings with an http code, and both cases fall back
                    // to the stored copy.
                    if (resp.code == 400 || resp.code == 422) {
                        lastError = "client-error-${resp.code}"
                        Log.e(TAG, "BUG: manifest 请求被网关拒绝，检查请求头/参数 ${resp.code}")
                    } else {
                        lastError = "http-${resp.code}"
                        Log.w(TAG, "refresh fail: $lastError")
                    }
                    return useFallback(context)
                }

                // A missing body becomes an empty string, JSONObject then throws, and the outer
                // catch turns that into a fallback.
                val body = resp.body?.string().orEmpty()
                val json = JSONObject(body)
                val manifest = parse(json)
                if (manifest == null) {
                    // This overwrites any schema-too-new reason that parse has just recorded.
                    lastError = "invalid-manifest"
                    Log.w(TAG, "refresh fail: $lastError")
                    return useFallback(context)
                }

                // Shared state changes only after a successful parse, so a rejected body leaves it
                // to useFallback.
                current = manifest
                source = Source.GATEWAY
                lastError = ""
                Log.i(TAG, "refresh ok: ${manifest.hosts.size} hosts, " +
                        "${manifest.caCerts.size} ca, dsh=${manifest.hosts.firstOrNull { it.host.startsWith("dsh") }?.ip ?: "?"}")

                cacheWrite(context, manifest)
                // runBlocking bridges the suspending download into this blocking method, so
                // refresh returns only after every listed certificate has been attempted.
                if (downloadCa) runBlocking(Dispatchers.IO) { downloadCaCerts(context, manifest.caCerts) }
                // Also covers downloadCa=false, where downloadCaCerts, which clears the cache
                // itself, is never called.
                CaChainVerifier.clearCache()
                Source.GATEWAY
            }
        } catch (e: Exception) {
            // Any exception, such as a network failure or malformed JSON, records its message, or
            // the class name when there is none, and then falls back.
            lastError = e.message ?: e.javaClass.simpleName
            Log.e(TAG, "refresh error: $lastError", e)
            return useFallback(context)
        }
    }

    /**
     * 确保当前 manifest 列出的 CA 证书全部下载。返回 true=全部成功；
     * false=无 manifest/无 CA 或任一失败（lastError 记因）。
     */
    suspend fun ensureCaCerts(context: Context): Boolean {
        // Returns false without writing lastError when there is no manifest or its certificate
        // list is empty.
        val certs = current?.caCerts ?: return false
        if (certs.isEmpty()) return false
        val ok = downloadCaCerts(context, certs)
        if (ok == certs.size) Log.i(TAG, "内网 CA 已下载：$ok/${certs.size} 张")
        else Log.w(TAG, "内网 CA 下载不完整：$ok/${certs.size} 张 lastError=$lastError")
        // True only when every certificate succeeded; for example, 2 of 3 returns false.
        return ok == certs.size
    }

    // ===== 解析 =====

    fun parse(raw: JSONObject): Manifest? {
        // optInt yields -1 when the key is missing or not numeric, and that value is rejected on
        // the next line without setting lastError.
        val version = raw.optInt("schemaVersion", -1)
        if (version < 0) return null // 非 manifest
        if (version > SUPPORTED_SCHEMA_VERSION) {
            // 服务端升级，客户端跟不上——返回 null 走缓存
            lastError = "schema-too-new:$version"
            return null
        }

        val network = raw.optJSONObject("network")
        // A missing network object or hosts array simply produces an empty host list.
        val hostsArr = network?.optJSONArray("hosts")
        val hosts = mutableListOf<HostMapping>()
        if (hostsArr != null) {
            for (i in 0 until hostsArr.length()) {
                val o = hostsArr.optJSONObject(i) ?: continue
                val host = o.optString("host").trim().lowercase()
                val ip = o.optString("ip").trim()
                if (isValidHost(host) && isIpLiteral(ip)) hosts.add(HostMapping(host, ip))
            }
        }

        // 按 name 去重
        val caMap = linkedMapOf<String, CaCert>()
        val caArr = network?.optJSONArray("caCerts")
        if (caArr != null) {
            for (i in 0 until caArr.length()) {
                val o = caArr.optJSONObject(i) ?: continue
                val name = o.optString("name").trim()
                val url = o.optString("url").trim()
                // An entry needs a non-empty name and an https URL; anything else is skipped.
                if (name.isEmpty() || !url.startsWith("https://")) continue
                // An empty digest becomes null, which later skips the digest check during
                // download.
                val sha = o.optString("sha256").trim().lowercase().ifEmpty { null }
                // A repeated name replaces the earlier value but keeps the earlier position,
                // because LinkedHashMap preserves the original insertion order.
                caMap[name] = CaCert(name, url, sha)
            }
        }

        // 发现入口。缺字段 → 空串
        val ws = raw.optJSONObject("workspace")
        // optString returns an empty string for a missing key, and orEmpty covers a missing
        // workspace object.
        val discoveryEntry = ws?.optString("discoveryEntry")?.trim().orEmpty()
        val discoveryTitle = ws?.optString("discoveryTitle")?.trim().orEmpty()

        // ttlSeconds is not passed, so every parsed manifest uses DEFAULT_TTL_SECONDS.
        return Manifest(
            schemaVersion = version,
            hosts = hosts,
            caCerts = caMap.values.toList(),
            discoveryEntry = discoveryEntry,
            discoveryTitle = discoveryTitle,
        )
    }

    /** 粗校验 host：非空、含点、不含斜杠和空格。 */
    private fun isValidHost(host: String): Boolean =
        host.isNotEmpty() && !host.contains('/') && !host.contains(' ') && host.contains('.')

    private fun isIpLiteral(value: String): Boolean {
        if (value.isEmpty()) return false
        // IPv4 或 IPv6 简单粗校验：只含数字/点/冒号/hex
        if (!value.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }) return false
        return value.any { it.isDigit() } // 至少有一个数字
    }

    // ===== 缓存（SharedPreferences 存整包 JSON） =====
    // saved_at 记录写入缓存的时刻；TTL 基于它判定。

    private fun cacheAgeSeconds(context: Context): Long? {
        // 0 means the cache has never been written, and the next line turns it into null.
        val savedAt = prefs(context).getLong(KEY_SAVED_AT, 0)
        if (savedAt <= 0) return null
        // Integer division truncates, so 299,999 ms becomes 299 s. coerceAtLeast keeps a clock set
        // backwards from producing a negative age.
        return ((System.currentTimeMillis() - savedAt) / 1000).coerceAtLeast(0)
    }

    /** 缓存是否仍在 [Manifest.ttlSeconds] 内。 */
    fun cacheIsFresh(context: Context): Boolean {
        val age = cacheAgeSeconds(context) ?: return false
        // The whole cached JSON is parsed just to read the TTL, and an unreadable cache counts as
        // not fresh.
        val ttl = cacheRead(context)?.ttlSeconds ?: return false
        // Inclusive, so an age of 300 with a TTL of 300 is still fresh.
        return age <= ttl
    }

    /**
     * - 缓存在 TTL 之内 → 直接用缓存（current 填上），source=CACHE，`lastError` 清空；
     *   若传了 [onRevalidated]，起一个 daemon 线程后台 [refresh]，完成后回调结果。
     * - 否则 → 阻塞同步 [refresh]，返回拉取结果。
     */
    @JvmOverloads
    fun refreshIfStale(context: Context, token: String? = null, onRevalidated: ((Source) -> Unit)? = null): Source {
        if (cacheIsFresh(context)) {
            val cached = cacheRead(context)
            if (cached != null) {
                current = cached
                source = Source.CACHE
                lastError = ""
                Log.i(TAG, "cache fresh, using it; revalidating in background")
                // A background refresh starts only when a callback is given; otherwise the cached
                // copy is used and nothing is fetched.
                if (onRevalidated != null) {
                    // The daemon thread does not keep the process alive. refresh runs there with
                    // the default downloadCa=true, and the callback also runs on that thread.
                    Thread {
                        // This may overwrite current, source and lastError while the caller is
                        // still using the cached values it received.
                        val s = refresh(context, token)
                        onRevalidated(s)
                    }.apply { isDaemon = true; start() }
                }
                return Source.CACHE
            }
        }
        // A stale or missing cache leads to a blocking refresh, which still falls back to the
        // stale copy if the fetch fails.
        return refresh(context, token)
    }

    private fun useFallback(context: Context): Source {
        // 优先用上次成功的缓存
        val cached = cacheRead(context)
        // The stored copy is used whatever its age, and lastError keeps the reason for the
        // failure.
        if (cached != null) {
            current = cached
            source = Source.CACHE
            return Source.CACHE
        }
        // 完全无缓存：清空当前 manifest
        current = null
        source = Source.NONE
        return Source.NONE
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun cacheWrite(context: Context, m: Manifest) {
        try {
            val json = JSONObject()
                .put("schemaVersion", m.schemaVersion)
                .put("hosts", m.hosts.joinToString(",") { "${it.host}=${it.ip}" })
                .put("caCerts", m.caCerts.joinToString(",") { "${it.name}|${it.url}|${it.sha256.orEmpty()}" })
                .put("ttlSeconds", m.ttlSeconds)
                .put("discoveryEntry", m.discoveryEntry)
                .put("discoveryTitle", m.discoveryTitle)
            // The JSON and saved_at are written in a single edit, so the timestamp matches the
            // stored content.
            prefs(context).edit().putString(KEY_CACHE_JSON, json.toString())
                .putLong(KEY_SAVED_AT, System.currentTimeMillis()).apply()
        } catch (_: Exception) { /* 缓存写失败不影响主流程 */ }
    }

    private fun cacheRead(context: Context): Manifest? {
        return try {
            // A missing key returns null directly through the elvis operator inside the
            // constructor argument.
            val json = JSONObject(prefs(context).getString(KEY_CACHE_JSON, null) ?: return null)
            val version = json.optInt("schemaVersion", -1)
            // Uses the same version limits as parse, so a copy written under a newer schema is
            // ignored.
            if (version < 0 || version > SUPPORTED_SCHEMA_VERSION) return null

            // An empty string splits into a single blank item, whose missing '=' gives -1 and
            // drops it. eq<=0 also drops items that start with '='.
            val hosts = json.optString("hosts").split(',').mapNotNull {
                val eq = it.indexOf('=')
                if (eq <= 0) null
                else HostMapping(host = it.substring(0, eq).trim(), ip = it.substring(eq + 1).trim())
                    .takeIf { h -> isValidHost(h.host) && isIpLiteral(h.ip) }
            }
            val cas = json.optString("caCerts").split(',').mapNotNull {
                if (it.isBlank()) null else {
                    val parts = it.split('|')
                    if (parts.size >= 2 && parts[0].isNotBlank())
                        CaCert(parts[0], parts[1], parts.getOrNull(2)?.ifEmpty { null })
                    else null
                }
            }
            // The TTL is passed by position, and a zero or negative stored value falls back to the
            // default.
            Manifest(version, hosts, cas,
                json.optInt("ttlSeconds", DEFAULT_TTL_SECONDS).takeIf { it > 0 } ?: DEFAULT_TTL_SECONDS,
                discoveryEntry = json.optString("discoveryEntry").trim(),
                discoveryTitle = json.optString("discoveryTitle").trim())
        } catch (_: Exception) { null }
    }

    // ===== CA 证书下载 =====

    /** 依次下载 [certs]，返回成功写入的张数；失败原因记入 [lastError]。 */
    private suspend fun downloadCaCerts(context: Context, certs: List<CaCert>): Int = withContext(Dispatchers.IO) {
        if (certs.isEmpty()) return@withContext 0
        val dir = caDir(context)
        dir.mkdirs()
        var ok = 0
        for (ca in certs) {
            // For example, Root CA.v2 becomes Root_CA_v2.pem. Names that sanitize to the same
            // string share one file, and the later download replaces the earlier one.
            val f = File(dir, sanitize(ca.name) + ".pem")
            try {
                // A blocking execute is acceptable here because withContext has moved the work
                // onto the IO dispatcher.
                val error = http.newCall(Request.Builder().url(ca.url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) "ca-download-${resp.code}"
                    else {
                        val bytes = resp.body?.bytes()
                        if (bytes == null) "ca-empty-body" else verifyAndStore(ca, bytes, dir, f)
                    }
                }
                // Each failure overwrites lastError, so only the reason for the last failing
                // certificate remains, and the loop moves on to the next one.
                if (error != null) { lastError = "$error:${ca.name}"; continue }
                ok += 1
            } catch (e: Exception) {
                lastError = "ca-download-failed:${ca.name}:${e.javaClass.simpleName}:${e.message}"
            }
        }
        // Runs even when nothing succeeded, so any verifier state is rebuilt from whatever files
        // now exist.
        CaChainVerifier.clearCache()
        ok
    }

    /** 校验 sha256（若有）后经临时文件改名写入 [target]；返回错误码，成功为 null。 */
    private fun verifyAndStore(ca: CaCert, bytes: ByteArray, dir: File, target: File): String? {
        // The digest is checked only when the manifest supplies one, and the comparison ignores
        // case.
        if (!ca.sha256.isNullOrBlank() && !sha256Hex(bytes).equals(ca.sha256, ignoreCase = true)) {
            return "ca-sha256-mismatch"
        }
        // Writing to a .tmp file and then renaming keeps partially written bytes out of the .pem
        // file. The .pem.tmp suffix also keeps installedCaFiles from listing it.
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the temporary file is deleted and any existing target is left
        // unchanged.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            return "ca-rename-failed"
        }
        return null
    }

    /** 应用私有目录 files/ca。 */
    fun caDir(context: Context): File = File(context.filesDir, "ca")

    /** 已下载的 CA 证书（解析失败的跳过）。 */
    fun installedCaCerts(context: Context): List<X509Certificate> =
        installedCaFiles(context).mapNotNull { f ->
            runCatching {
                // A file that does not parse as X.509 yields null and is dropped.
                f.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
            }.getOrNull()
        }

    /** files/ca 下所有 *.pem 文件，按文件名排序。 */
    fun installedCaFiles(context: Context): List<File> {
        val d = caDir(context)
        if (!d.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, which becomes an empty list. Sorting by name
        // keeps the order stable from one call to the next.
        return d.listFiles { f -> f.isFile && f.name.endsWith(".pem") }?.sortedBy { it.name } ?: emptyList()
    }

    /**
     * 只含已安装网关 CA 的 TrustManager（不含系统默认库）。
     *
     * 返回 null 表示当前无可用 CA。
     */
    fun trustManagerFor(context: Context): X509TrustManager? {
        val files = installedCaFiles(context)
        if (files.isEmpty()) return null
        // load(null, null) initializes an empty keystore of the platform's default type.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        var n = 0
        for (f in files) {
            try {
                val cert = f.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
                // The alias is derived from the file name, so each file gets its own entry.
                ks.setCertificateEntry("gateway-ca-${f.nameWithoutExtension}", cert); n++
            } catch (e: Exception) {
                // A bad file only records its reason here, and the remaining files are still
                // loaded.
                lastError = "ca-load-failed:${f.name}:${e.message}"
            }
        }
        // No loadable certificate gives the same null result as having no files.
        if (n == 0) return null
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        // The resulting trust manager trusts only the keystore entries above and does not include
        // system roots.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    }

    /** 证书链是否被已安装的网关 CA 信任；无 CA、空链或校验失败均为 false。 */
    fun isTrustedByGatewayCa(context: Context, chain: Array<X509Certificate>?): Boolean {
        // A new trust manager is built on every call, which rereads all installed files.
        val tm = trustManagerFor(context) ?: return false
        if (chain.isNullOrEmpty()) return false
        return try {
            // The leaf key's algorithm, such as RSA or EC, is passed as the auth type, and any
            // thrown exception means not trusted.
            tm.checkServerTrusted(chain, chain[0].publicKey.algorithm)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, giving 64 characters for the digest.
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Every character other than a letter, digit, '-' or '_' becomes '_', which keeps the file
     * name inside caDir.
     */
    private fun sanitize(name: String): String =
        name.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")

    /** 测试辅助：不经网络，生产不调。 */
    internal fun resetForTest() {
        current = null
        source = Source.NONE
        lastError = ""
    }

    internal fun applyForTest(m: Manifest?) {
        current = m
        // Unlike resetForTest, this leaves lastError unchanged.
        source = if (m == null) Source.NONE else Source.GATEWAY
    }

    private const val KEY_CACHE_JSON = "cache_json"
    private const val KEY_CA_CACHE = "ca_cache"
    private const val KEY_SAVED_AT = "saved_at"
    /**
     * clear uses this name with the given context, while every other method goes through
     * applicationContext; both refer to the same preferences file.
     */
    private const val PREFS = "hclink_manifest"

    // ===== 模型 =====
    data class HostMapping(val host: String, val ip: String)
    data class CaCert(val name: String, val url: String, val sha256: String?)

    data class Manifest(
        val schemaVersion: Int,
        val hosts: List<HostMapping>,
        val caCerts: List<CaCert>,
        val ttlSeconds: Int = DEFAULT_TTL_SECONDS,
        /** 发现入口；未配置为空串。 */
        val discoveryEntry: String = "",
        val discoveryTitle: String = "",
    )

    /**
     * Returned by refresh, refreshIfStale and useFallback, and also kept in source.
     */
    enum class Source { GATEWAY, CACHE, NONE }
}
