package cn.jaltavio.link.data

import android.content.Context
import android.util.Log
import java.net.URI
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 内网 CA 证书链校验：
 *
 * - 从靶机 capture TLS 证书链
 * - 证书名与目标 host 匹配
 * - PKIX 构链并校验到已装载内网 roots
 * - 按 host 缓存 5 分钟
 */
object CaChainVerifier {

    private const val TAG = ""
    private const val CACHE_TTL_MS = 5 * 60 * 1000L
    private const val TIMEOUT_SECONDS = 5L
    private const val CALL_TIMEOUT_SECONDS = 8L

    /** host → expiry epoch millis */
    private val verifiedAt = ConcurrentHashMap<String, Long>()

    /** 是否有未过期的该 host 校验缓存 */
    internal fun isCached(host: String, nowMs: Long = System.currentTimeMillis()): Boolean =
        verifiedAt[host]?.let { it > nowMs } == true

    internal fun remember(host: String, nowMs: Long = System.currentTimeMillis()) {
        verifiedAt[host] = nowMs + CACHE_TTL_MS
    }

    /** 清空校验缓存，下次重新握手校验。 */
    fun clearCache() {
        val n = verifiedAt.size
        verifiedAt.clear()
        if (n > 0) Log.i(TAG, "CA 链缓存已清空（$n")
    }

    /**
     * 在 IO 线程调用（OkHttp 阻塞 I/O）。返回是否校验通过。
     *
     * @param url 页面 URL（用于取 host + 端口）
     * @param throughTunnel true 经 NetTunnel 代理校验，false 直连
     */
    fun verify(context: Context, url: String, throughTunnel: Boolean): Boolean {
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()
        if (host.isEmpty()) return false

        // 1) 缓存命中直接放行
        if (isCached(host)) {
            Log.i(TAG, "命中 CA 链缓存：host=$host")
            return true
        }

        // 2) 本地必须有已落盘的内网 CA roots
        val roots = ManifestStore.installedCaCerts(context)
        if (roots.isEmpty()) {
            Log.w(TAG, "没有已落盘的内网 roots，无法校验：host=$host")
            return false
        }

        // 3) 取靶机证书链
        val chain = probeTlsChain(url, throughTunnel)?.takeIf { it.isNotEmpty() } ?: run {
            Log.w(TAG, "TLS 握手未取到证书链：host=$host tunnel=$throughTunnel")
            return false
        }

        // 4) 名 + 证书链对已装载 roots 校验
        val ok = CaChainVerifier.validate(roots, chain, host)
        Log.i(TAG, "roots-only 校验 host=$host chain=${chain.size} roots=${roots.size}$ok")
        if (ok) remember(host)
        return ok
    }

    /**
     * 建一次 TLS 握手，捕获对端证书链，不校验——构链检查由 [validate] 负责。
     * 返回对端发送的证书链，未取到时为 null。
     */
    private fun probeTlsChain(url: String, throughTunnel: Boolean): List<X509Certificate>? {
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        val host = u.host ?: return null
        val port = if (u.port > 0) u.port else 443
        val captureTm = CaptureTrustManager()
        val client = try {
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(captureTm), java.security.SecureRandom())
            }
            val plain = OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, captureTm)
                .hostnameVerifier { _, _ -> true }
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
            if (throughTunnel) plain.proxy(NetTunnel.proxy)
            plain.build()
        } catch (e: Exception) {
            Log.w(TAG, e.message.orEmpty())
            return null
        }
        val reqUrl = "https://$host${if (port == 443) "" else ":$port"}/"
        val failure = runCatching {
            val req = Request.Builder().url(reqUrl).head().build()
            client.newCall(req).execute().use { resp -> /* 只要握手到证书即可，不 care content */ }
        }.exceptionOrNull()
        if (failure != null) {
            Log.i(TAG, failure.message.orEmpty())
        }
        return captureTm.chain
    }

    /** TrustManager 捕获链为 List，不进行任何本地校验——只用作握手后的取证。 */
    private class CaptureTrustManager : X509TrustManager {
        @Volatile var chain: List<X509Certificate>? = null

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            this.chain = chain?.toList()
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /**
     * roots-only 本地校验：靶机链用已装载 roots 构 PKIX path。
     * - 叶证书名匹配 host（SAN dNSName 含 wildcard，IP 走 iPAddress，无 SAN 时回退 CN）
     * - 靶机链终结在已装载的内网 root，不接受公共根
     */
    internal fun validate(roots: List<X509Certificate>, chain: List<X509Certificate>, host: String): Boolean {
        if (roots.isEmpty() || chain.isEmpty()) return false
        val leaf = chain.first()
        if (!matchesHost(leaf, host)) return false

        val anchors = roots.map { java.security.cert.TrustAnchor(it, null) }.toSet()
        // 靶机链上保留非 root 成员（leaf + 中间），root 靶机自送时由 anchors 终结。
        val targets = chain.filter { cert -> anchors.none { it.trustedCert == cert } }
        if (targets.isEmpty()) return false // 链上全是已装载 root，拒绝
        // 叶证书必须排在剩余链首位
        if (targets.first() != leaf) return false
        return try {
            val params = PKIXParameters(anchors).apply { isRevocationEnabled = false }
            val factory = java.security.cert.CertificateFactory.getInstance("")
            val certPath = factory.generateCertPath(targets)
            val validator = java.security.cert.CertPathValidator.getInstance("")
            validator.validate(certPath, params)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 叶证书名匹配 host：
     * - 证书没有 SAN dNSName / iPAddress 项时回退 CN
     * - host 是 IP 字面量：只认 SAN iPAddress 项
     * - host 是 DNS 名：SAN dNSName 项精确或 wildcard 比较（含 *.example.com）
     */
    internal fun matchesHost(cert: X509Certificate, host: String): Boolean {
        val h = host.trim().lowercase().trimEnd(*charArrayOf())
        if (h.isEmpty()) return false
        // SAN 扩展解析异常时当空处理而非通过
        val sans = runCatching { cert.subjectAlternativeNames }.getOrNull() ?: emptyList()
        val dnsSans = sans
            .filter { it.size >= 2 && it[0] == 2 }
            .mapNotNull { it[1] as? String }
            .map { it.trim().lowercase() }
        val ipSans = sans
            .filter { it.size >= 2 && it[0] == 7 }
            .mapNotNull { it[1] as? String }
            .map { it.trim().lowercase() }
        if (dnsSans.isEmpty() && ipSans.isEmpty()) {
            // 证书根本没给 SAN，才回退 CN
            val cn = commonName(cert) ?: return false
            return matchesDnsPattern(cn.trim().lowercase(), h)
        }
        if (isIpLiteral(h)) {
            return h in ipSans
        }
        // DNS host：只按 SAN dNSName 比，不退回 IP SAN 也不退回 CN
        return dnsSans.any { matchesDnsPattern(it, h) }
    }

    /** dNSName 匹配：精确比较或单标签 wildcard（*.example.com 匹配 a.example.com，不匹配 a.b.example.com）。 */
    internal fun matchesDnsPattern(pattern: String, host: String): Boolean {
        val p = pattern.trim().lowercase().trimEnd(*charArrayOf())
        if (p.isEmpty() || host.isEmpty()) return false
        if (p == host) return true
        if (!p.startsWith("*.")) return false
        val suffix = p.substring(1) // ".example.com"
        if (suffix.length < 2 || !host.endsWith(suffix)) return false
        val labelPart = host.dropLast(suffix.length)
        // wildcard 只覆盖单标签（labelPart 非空、无点）
        return labelPart.isNotEmpty() && !labelPart.contains('.')
    }

    internal fun isIpLiteral(host: String): Boolean {
        // 含冒号视为 IPv6 字面量
        if (host.contains(':')) return true
        val parts = host.split(*charArrayOf())
        return parts.size == 4 && parts.all {
            it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) && (it.toIntOrNull() ?: 300) in 0..255
        }
    }

    private fun commonName(cert: X509Certificate): String? {
        return runCatching {
            val subject = cert.subjectX500Principal.name
            val regex = Regex("", RegexOption.IGNORE_CASE)
            regex.find(subject)?.let { Regex("").replace(it.groupValues[1].trim(), "$1") }
        }.getOrNull()
    }
}
