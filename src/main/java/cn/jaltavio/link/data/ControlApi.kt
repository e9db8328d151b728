/*
 * Sends HTTP requests to the base URL from ManifestStore.controlBase(), which is read again on
 * every call, and turns the replies into LoginResult values. passwordLogin and fetchApps read the
 * whole reply body and pass the status and text to handle. handle turns a 2xx JSON object into a
 * session through SessionParser and anything else into an Error message. An IOException becomes a
 * fixed network Error. probe only reports whether the status was successful.
 */
package cn.jaltavio.link.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin client for the control-plane endpoints the app needs: reachability
 * probing, password login, and the app listing. Blocking OkHttp calls run
 * on the IO dispatcher.
 */
object ControlApi {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * All three calls share this client, which gives up after 8 s when connecting or 20 s when
     * waiting on a read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** True when the control plane answers a health check. */
    suspend fun probe(): Boolean = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("${ManifestStore.controlBase()}/gw/v1/health").get().build()
        // A non-2xx status and an IOException both give false, and use closes the response.
        try { client.newCall(req).execute().use { it.isSuccessful } } catch (_: IOException) { false }
    }

    suspend fun passwordLogin(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        // JSONObject escapes the credentials into the JSON text.
        val body = JSONObject().put("username", username).put("password", password).toString()
        val req = Request.Builder()
            .url("${ManifestStore.controlBase()}/api/password")
            .post(body.toRequestBody(jsonMedia))
            .build()
        try {
            // The body is read inside use, before the response closes, and a null body becomes an
            // empty string.
            client.newCall(req).execute().use { handle(it.code, it.body?.string().orEmpty(), passwordFlow = true) }
        } catch (_: IOException) {
            LoginResult.Error("网络好像断了，检查一下再看看")
        }
    }

    /** Posts an empty body to the app listing with the bearer token; a 2xx body is parsed as a session. */
    suspend fun fetchApps(accessToken: String): LoginResult = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${ManifestStore.controlBase()}/api/apps")
            .header("Authorization", "Bearer $accessToken")
            .post("".toRequestBody(null))
            .build()
        try {
            client.newCall(req).execute().use { handle(it.code, it.body?.string().orEmpty(), passwordFlow = false) }
        } catch (_: IOException) {
            LoginResult.Error("网络好像断了，检查一下再看看")
        }
    }

    /** Maps an HTTP status and JSON body to a result with a user-facing message. */
    private fun handle(status: Int, body: String, passwordFlow: Boolean): LoginResult {
        // An empty or non-JSON body leaves json null, so code is empty.
        val json = runCatching { JSONObject(body) }.getOrNull()
        val code = json?.optString("error").orEmpty()
        return when {
            // A 2xx status with an unparseable body still gives an Error.
            status in 200..299 -> json?.let { LoginResult.Ok(SessionParser.parse(it)) }
                ?: LoginResult.Error("服务返回了无法解析的响应")
            status == 401 && passwordFlow -> LoginResult.Error("账号或密码不对，再看看？")
            status == 403 && code == "not_provisioned" -> LoginResult.Error("该账号尚未开通工作台环境，请联系管理员")
            status == 429 -> LoginResult.Error("试了好多次啦，休息一会儿再试")
            code.isNotBlank() -> LoginResult.Error(code)
            status == 401 -> LoginResult.Error("登录已失效，请重新登录")
            else -> LoginResult.Error("暂时有点忙，请稍后再试")
        }
    }
}
