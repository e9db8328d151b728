/*
 * Runs the authorization-code flow with PKCE. createRequest builds the authorize URL and a fresh
 * verifier, and the caller opens the URL and captures the code from the loopback callback.
 * complete then exchanges code plus verifier for an access token and passes that token to the apps
 * fetch. The verifier must reach complete unchanged, since the token endpoint checks it against
 * the challenge sent earlier. Token calls use a client that adds the manifest's trust manager only
 * for internal hosts.
 */
package cn.jaltavio.link.auth

import android.content.Context
import android.util.Log
import cn.jaltavio.link.data.ControlApi
import cn.jaltavio.link.data.LoginResult
import cn.jaltavio.link.data.ManifestStore
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * SSO OAuth2 + PKCE（公共客户端）。
 * 流程：打开授权页 → 回调拿 code → 换 access_token → 用该 token 拉 apps 列表。
 */
object SsoAuth {

    internal fun buildClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
        // 仅内网目标叠加内网 CA；其余走系统信任。
        val host = runCatching { URI("https://sso.corp.example/application/o/token/").host }.getOrNull().orEmpty()
        if (isInternalHost(host)) {
            // With no trust manager available, the builder keeps platform default trust.
            ManifestStore.trustManagerFor(context)?.let { tm ->
                val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), SecureRandom()) }
                builder.sslSocketFactory(ssl.socketFactory, tm)
            }
        }
        return builder.build()
    }

    /** 内网域名或 100.64.0.0/10 地址。 */
    private fun isInternalHost(host: String): Boolean {
        if (host.isBlank()) return false
        if (host.endsWith(".ts.corp.example")) return true
        return Regex("""^100\.(6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\..*""").matches(host)
    }

    /** 构造授权 URL + 本轮 verifier/state（调用方打开浏览器、等回调、再 [complete]）。 */
    fun createRequest(): SsoRequest {
        // 48 random bytes encode to 64 unpadded base64url characters, within PKCE's 43–128 range;
        // the 32-byte SHA-256 digest becomes a 43-character challenge.
        val verifier = randomToken(48)
        val challenge = b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        val state = randomToken(16)
        // Each value is form-encoded, so the spaces in scope become plus signs.
        val url = "https://sso.corp.example/application/o/authorize/" + "?" + listOf(
            "client_id" to "YOUR_CLIENT_ID",
            "response_type" to "code",
            "scope" to "openid profile email",
            "redirect_uri" to "http://127.0.0.1:18190/callback",
            "state" to state,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
        ).joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return SsoRequest(url, verifier, state)
    }

    /** 拿回调 [code] + verifier 换 token，再拉 apps 列表。失败返回 Error。 */
    suspend fun complete(context: Context, code: String, verifier: String): LoginResult {
        val token = exchange(context, code, verifier) ?: return LoginResult.Error("换取登录凭证失败")
        return ControlApi.fetchApps(token)
    }

    /**
     * Returns null on a non-2xx status, a thrown exception (including unparseable JSON), or a
     * missing or blank access_token; complete maps every null to one error.
     */
    private suspend fun exchange(context: Context, code: String, verifier: String): String? = withContext(Dispatchers.IO) {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "http://127.0.0.1:18190/callback")
            .add("client_id", "YOUR_CLIENT_ID")
            .add("code_verifier", verifier)
            .build()
        val req = Request.Builder().url("https://sso.corp.example/application/o/token/").post(body).build()
        try {
            buildClient(context).newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.w("HCLinkSso", "token 换取失败 HTTP ${resp.code} : ${text.take(200)}")
                    return@withContext null
                }
                JSONObject(text).optString("access_token").takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            Log.w("HCLinkSso", "token 换取异常: ${e.javaClass.simpleName} ${e.message ?: ""}", e)
            null
        }
    }

    private fun randomToken(size: Int): String {
        val bytes = ByteArray(size).also { SecureRandom().nextBytes(it) }
        return b64url(bytes)
    }

    private fun b64url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
