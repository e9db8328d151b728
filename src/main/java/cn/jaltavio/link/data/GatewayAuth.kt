/*
 * Talks to the gateway over HTTP for sign-in, network connection and app discovery, turning JSON
 * replies into small result types. Password and SSO sign-in both end in parseLogin, which builds
 * an Ok or Error result. SSO is a two-step flow: ssoStart returns an authorize URL and its state,
 * and that state plus the code from the redirect then go to ssoComplete. connectNet first fetches
 * a DSH entry URL, retrying an alternate path on 404 or 405, then calls net/connect and merges
 * that URL into the home app through readyProbe. Every request goes through one shared
 * OkHttpClient, and the suspend functions run their blocking calls on Dispatchers.IO.
 */
package cn.jaltavio.link.data

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object GatewayAuth {

    private const val BASE = "https://gw.portal.example"
    /**
     * Used as the X-Tenant-Id value when a sign-in caller passes no tenant; the connect,
     * disconnect, DSH entry and apps requests always send this value.
     */
    const val DEFAULT_TENANT = "jaltavio"
    private const val TENANT_HEADER = "X-Tenant-Id"
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Shared by every request in this object, with a 10 s connect timeout and a 20 s read timeout.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Outcome of a sign-in: Ok carries the bearer token the later calls need, and Error carries a
     * message ready to show the user.
     */
    sealed interface Result {
        // manifest is null when the reply has no manifest object or ManifestStore.parse fails on
        // it; tenantId and userName are already resolved from fallbacks.
        data class Ok(
            val accessToken: String,
            val tenantId: String,
            val userName: String,
            val manifest: ManifestStore.Manifest?
        ) : Result

        data class Error(val message: String) : Result
    }

    /**
     * Posts the credentials as JSON with the tenant header. A 2xx reply goes to parseLogin, any
     * other status is mapped by messageFor, and an IOException becomes a fixed network message.
     */
    suspend fun passwordLogin(username: String, password: String, tenantId: String = DEFAULT_TENANT): Result =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
                .toString()
            val req = Request.Builder()
                .url("$BASE/gw/v1/auth/login")
                .header(TENANT_HEADER, tenantId)
                .post(body.toRequestBody(jsonMedia))
                .build()
            try {
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (resp.code !in 200..299) {
                        return@withContext Result.Error(messageFor(resp.code, text))
                    }
                    // The typed username serves as the display name when the reply names no user.
                    parseLogin(text, username, tenantId)
                }
            } catch (_: IOException) {
                // Only IOException is turned into an Error here; any other exception thrown by the
                // call reaches the caller.
                Result.Error("网络好像断了，检查一下再看看")
            }
        }

    /**
     * state is an empty string when authorizeUrl carries no state query parameter or cannot be
     * parsed as a URI.
     */
    data class SsoStart(
        val authorizeUrl: String,
        val returnTo: String,
        val state: String
    )

    /**
     * Returns null rather than an error message for every failure: a non-2xx status, a body that
     * is not JSON, a missing field, or an IOException.
     */
    suspend fun ssoStart(host: String, returnTo: String, tenantId: String = DEFAULT_TENANT): SsoStart? =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("host", host)
                .put("returnTo", returnTo)
                .toString()
            val req = Request.Builder()
                .url("$BASE/gw/v1/auth/sso/start")
                .header(TENANT_HEADER, tenantId)
                .post(body.toRequestBody(jsonMedia))
                .build()
            try {
                client.newCall(req).execute().use { resp ->
                    if (resp.code !in 200..299) {
                        android.util.Log.w("HCLinkSso", "sso/start 失败 HTTP ${resp.code}")
                        return@withContext null
                    }
                    val obj = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull() ?: return@withContext null
                    val authorizeUrl = obj.optString("authorizeUrl").trim()
                    val returnToOut = obj.optString("returnTo").trim()
                    // Both fields are required, and a blank value counts as missing.
                    if (authorizeUrl.isEmpty() || returnToOut.isEmpty()) return@withContext null
                    // For a query "a=1&state=xyz", splitting on & yields "state=xyz", and the text
                    // after "state=" gives "xyz". URI.query returns the decoded form, so an
                    // encoded & inside a value would also split there.
                    val state = runCatching { URI(authorizeUrl).query }.getOrNull()
                        ?.split("&")
                        ?.firstOrNull { it.startsWith("state=") }
                        ?.substringAfter("state=")
                        .orEmpty()
                    SsoStart(authorizeUrl, returnToOut, state)
                }
            } catch (e: IOException) {
                android.util.Log.w("HCLinkSso", "sso/start 网络异常: ${e.message}")
                null
            }
        }

    /**
     * Second SSO step. Besides state, it takes the code from the authorize redirect. fallbackName
     * is used as the display name only when the reply names no user.
     */
    suspend fun ssoComplete(
        state: String,
        code: String,
        fallbackName: String,
        tenantId: String = DEFAULT_TENANT
    ): Result = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("state", state)
            .put("code", code)
            .toString()
        val req = Request.Builder()
            .url("$BASE/gw/v1/auth/sso/complete")
            .header(TENANT_HEADER, tenantId)
            .post(body.toRequestBody(jsonMedia))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.code !in 200..299) {
                    // Only the first 200 characters of the error body are logged.
                    android.util.Log.w("HCLinkSso", "sso/complete 失败 HTTP ${resp.code} : ${text.take(200)}")
                    return@withContext Result.Error(ssoMessageFor(resp.code, text))
                }
                parseLogin(text, fallbackName, tenantId)
            }
        } catch (_: IOException) {
            Result.Error("网络好像断了，检查一下再看看")
        }
    }

    /**
     * Branch order matters: 403 with TENANT_DISABLED must be tested before plain 403, and 501
     * before the general 500-and-up case. A body that is not JSON yields an empty err, so it falls
     * to the status-only branches.
     */
    private fun ssoMessageFor(status: Int, body: String): String {
        val err = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
        return when {
            status == 403 && err == "TENANT_DISABLED" -> "这个空间暂时停用了，请联系管理员"
            status == 403 -> "这个账号还没有开通权限，请联系管理员"
            status == 401 -> "登录已失效，请重新登录"
            status == 429 -> "试了好多次啦，休息一会儿再试"
            status == 501 -> "这里暂时不支持示例平台账号登录，请用账号密码登录"
            status >= 500 -> "暂时有点忙，请稍后再试"
            else -> "登录没有成功，请稍后再试"
        }
    }

    /**
     * A body that is not JSON or has a blank accessToken gives Error; any other 2xx body gives Ok,
     * even without a manifest or a user name.
     */
    private fun parseLogin(text: String, fallbackName: String, tenantId: String): Result {
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return Result.Error("回应有点奇怪，请再试一次")
        val token = obj.optString("accessToken").trim()
        if (token.isEmpty()) return Result.Error("登录没有完成，请再试一次")
        // A manifest that fails to parse is dropped to null instead of failing the sign-in.
        val manifest = runCatching { obj.optJSONObject("manifest")?.let { ManifestStore.parse(it) } }.getOrNull()
        // The tenant from the reply wins; a blank or missing value keeps the tenant the request
        // was sent with.
        val tid = obj.optString("tenantId").ifBlank { tenantId }
        val name = userNameFrom(obj, fallbackName)
        return Result.Ok(token, tid, name, manifest)
    }

    /**
     * Tries "user", then "username", then manifest.user.username, and finally the fallback name;
     * values are trimmed, and a blank value moves on to the next source.
     */
    private fun userNameFrom(obj: JSONObject, fallbackName: String): String {
        obj.optString("user").trim().takeIf { it.isNotBlank() }?.let { return it }
        obj.optString("username").trim().takeIf { it.isNotBlank() }?.let { return it }
        val fromManifest = obj.optJSONObject("manifest")
            ?.optJSONObject("user")
            ?.optString("username")
            ?.trim()
        if (!fromManifest.isNullOrBlank()) return fromManifest
        return fallbackName
    }

    internal fun parseLoginForTest(body: String, fallbackName: String, tenantId: String): Result =
        parseLogin(body, fallbackName, tenantId)

    /**
     * Password-login wording: unlike ssoMessageFor, 401 means wrong credentials here and there is
     * no 501 case. 403 with TENANT_DISABLED is still checked before plain 403.
     */
    private fun messageFor(status: Int, body: String): String {
        val err = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
        return when {
            status == 403 && err == "TENANT_DISABLED" -> "这个空间暂时停用了，请联系管理员"
            status == 403 -> "这个账号暂时还登不进来，请联系管理员"
            status == 429 -> "试了好多次啦，休息一会儿再试"
            status == 401 -> "账号或密码不对，再看看？"
            status >= 500 -> "暂时有点忙，请稍后再试"
            else -> "登录没有成功，请稍后再试"
        }
    }

    /**
     * ready and entryUrl come from the server's homeApp object, or are overwritten by
     * withDshTicket once a DSH entry URL is known.
     */
    data class HomeApp(
        val appId: String,
        val path: String,
        val title: String,
        val ready: Boolean,
        val host: String = "",
        val entryUrl: String? = null
    )

    // 503 视为仍在连接，其他 5xx 报告服务不可用。
    suspend fun connectNet(accessToken: String): NetWait.Probe = withContext(Dispatchers.IO) {
        /**
         * A DSH entry failure with status 0 (an exception), 503 or a 4xx does not stop the
         * connect. Only other 5xx statuses end the call early as Unavailable.
         */
        val entry = fetchDshEntry(accessToken)
        if (isServiceUnavailableStatus(entry.status)) {
            return@withContext NetWait.Probe.Unavailable("service", entry.status)
        }
        /**
         * Null unless the entry request returned 2xx with a non-blank entryUrl.
         */
        val dshEntryUrl = entry.entryUrl
        val req = Request.Builder()
            .url("$BASE/gw/v1/net/connect")
            .header("Authorization", "Bearer $accessToken")
            .header(TENANT_HEADER, DEFAULT_TENANT)
            .post("".toRequestBody(null))
            .build()
        /**
         * 404, 503, CONNECTING and any unrecognised state all map to Connecting, so the caller
         * keeps waiting. A 2xx body that is not JSON throws JSONException out of this function.
         */
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return@withContext NetWait.Probe.Connecting
            if (resp.code in 200..299) {
                val body = resp.body?.string().orEmpty()
                val obj = JSONObject(body)
                return@withContext when (obj.optString("state")) {
                    "READY" -> readyProbe(parseHomeApp(obj.optJSONObject("homeApp")), dshEntryUrl)
                    "CONNECTING" -> NetWait.Probe.Connecting
                    "FAILED" -> NetWait.Probe.Failed()
                    else -> NetWait.Probe.Connecting
                }
            }
            if (resp.code == 503) return@withContext NetWait.Probe.Connecting
            if (isServiceUnavailableStatus(resp.code)) return@withContext NetWait.Probe.Unavailable("service", resp.code)
            // Any other status, such as 400 or 401, is raised as an IOException for the caller to
            // handle.
            throw IOException("net/connect HTTP ${resp.code}")
        }
    }

    /**
     * A home app without a DSH entry URL is reported as Connecting rather than Ready, so Ready
     * never carries a home app that lacks its entry. A null home app gives Ready(null).
     */
    internal fun readyProbe(home: HomeApp?, dshEntryUrl: String?): NetWait.Probe {
        if (home != null && dshEntryUrl.isNullOrBlank()) {
            return NetWait.Probe.Connecting
        }
        return NetWait.Probe.Ready(withDshTicket(home, dshEntryUrl))
    }

    /**
     * For an entry URL with host h and path /x, the home app gets host h, path /x, ready true and
     * that URL. An empty path becomes "/". A URL with no host leaves the home app unchanged.
     */
    private fun withDshTicket(home: HomeApp?, dshEntryUrl: String?): HomeApp? {
        if (home == null || dshEntryUrl.isNullOrBlank()) {
            return home
        }
        val host = runCatching { URI(dshEntryUrl).host }.getOrNull() ?: return home
        val path = runCatching { URI(dshEntryUrl).path }.getOrNull().orEmpty().ifBlank { "/" }
        android.util.Log.i("HCLinkDshEntry", "DSH 入口已注入 ticket=true host=$host path=$path")
        return home.copy(path = path, ready = true, host = host, entryUrl = dshEntryUrl)
    }

    internal fun mergeHomeAppForTest(home: HomeApp?, dshEntryUrl: String?): HomeApp? =
        withDshTicket(home, dshEntryUrl)

    internal fun parseHomeAppForTest(o: JSONObject?): HomeApp? = parseHomeApp(o)

    /**
     * Sends a DELETE and closes the response without checking its status. Only a thrown exception
     * makes the returned Result a failure, so a non-2xx reply still counts as success.
     */
    suspend fun disconnectNet(accessToken: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$BASE/gw/v1/net/connect")
            .header("Authorization", "Bearer $accessToken")
            .header(TENANT_HEADER, DEFAULT_TENANT)
            .delete()
            .build()
        runCatching { client.newCall(req).execute().close() }
    }

    /**
     * status is the HTTP code, or 0 when the request threw. entryUrl is set only on a 2xx reply
     * with a non-blank entryUrl.
     */
    data class DshEntryAttempt(val status: Int, val entryUrl: String?)

    /**
     * Tries the new path first and falls back only when dshEntryFallbackPath allows it. Otherwise,
     * as with status 0, the first attempt is returned. When the fallback runs, its result is
     * returned whatever it is.
     */
    internal suspend fun fetchDshEntry(accessToken: String): DshEntryAttempt = withContext(Dispatchers.IO) {
        val newPath = "/gw/v1/dsh/entry"
        val first = requestDshEntry(accessToken, newPath)
        if (first.status in 200..299) return@withContext first
        android.util.Log.w("HCLinkDshEntry", "HTTP ${first.status} path=$newPath")
        val oldPath = dshEntryFallbackPath(newPath, first.status) ?: return@withContext first
        android.util.Log.i("HCLinkDshEntry", "旧路径 ${first.status}，回退新路径 $oldPath")
        val second = requestDshEntry(accessToken, oldPath)
        if (second.status !in 200..299) {
            android.util.Log.w("HCLinkDshEntry", "HTTP ${second.status} path=$oldPath")
        }
        second
    }

    /**
     * Only a 404 or 405 from the new path has a fallback; for example, a 500 or 0 returns null,
     * and so does any other path.
     */
    internal fun dshEntryFallbackPath(failedPath: String, status: Int): String? {
        if (failedPath != "/gw/v1/dsh/entry") return null
        if (status != 404 && status != 405) return null
        return "/gw/v1/dsh-entry"
    }

    /**
     * Catches every exception, including a 2xx body that is not JSON, and reports it as status 0
     * with no URL.
     */
    private fun requestDshEntry(accessToken: String, path: String): DshEntryAttempt {
        val req = Request.Builder()
            .url("$BASE$path")
            .header("Authorization", "Bearer $accessToken")
            .header(TENANT_HEADER, DEFAULT_TENANT)
            .get()
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    val obj = JSONObject(body)
                    val entryUrl = obj.optString("entryUrl").takeIf { it.isNotBlank() }
                    return DshEntryAttempt(resp.code, entryUrl)
                }
                DshEntryAttempt(resp.code, null)
            }
        } catch (e: Exception) {
            android.util.Log.w("HCLinkDshEntry", "异常：${e.message.orEmpty()}")
            DshEntryAttempt(0, null)
        }
    }

    /**
     * Returns null when the object is missing or its appId is blank. path defaults to "/", title
     * defaults to appId, and ready defaults to false. host comes from entryUrl and is empty when
     * entryUrl is absent or has no host.
     */
    private fun parseHomeApp(o: JSONObject?): HomeApp? {
        if (o == null) return null
        val appId = o.optString("appId").trim()
        if (appId.isEmpty()) return null
        val entryUrl = o.optString("entryUrl").takeIf { it.isNotBlank() }
        val host = entryUrl?.let { runCatching { URI(it).host }.getOrNull() }.orEmpty()
        return HomeApp(
            appId = appId,
            path = o.optString("path").ifBlank { "/" },
            title = o.optString("title").ifBlank { appId },
            ready = o.optBoolean("ready", false),
            host = host,
            entryUrl = entryUrl
        )
    }

    /**
     * 500 and 599 give true. 503 gives false because callers treat it as still connecting, and 600
     * gives false because it is out of range.
     */
    internal fun isServiceUnavailableStatus(status: Int): Boolean = status in 500..599 && status != 503

    // ---- app discovery ----
    data class AppEntry(
        val id: String,
        val name: String,
        val url: String,
        val status: String,
        val ssoUrl: String?,
        val enabled: Boolean? = null,
        val order: Int? = null,
        val source: String? = null
    )

    /**
     * POST with an empty body and no content type. The visibility header lets the server include
     * the enabled, order and source fields.
     */
    internal fun buildAppsRequest(accessToken: String): Request =
        Request.Builder()
            .url("$BASE/gw/v1/apps")
            .header("Authorization", "Bearer $accessToken")
            .header(TENANT_HEADER, DEFAULT_TENANT)
            .header("X-Client-Supports-App-Visibility", "1")
            .post(ByteArray(0).toRequestBody(null))
            .build()

    // Returns null on network/HTTP failure;
    // empty list on a valid response with no apps.
    suspend fun fetchApps(accessToken: String): List<AppEntry>? =
        withContext(Dispatchers.IO) {
            /**
             * A body that is not JSON makes parseApps throw, and the catch below turns that into
             * null, just like a failed request.
             */
            val req = buildAppsRequest(accessToken)
            try {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        android.util.Log.w("HCLinkApps", "HTTP ${resp.code}")
                        return@withContext null
                    }
                    val body = resp.body?.string().orEmpty()
                    parseApps(body)
                }
            } catch (e: Exception) {
                android.util.Log.w("HCLinkApps", "异常：${e.message.orEmpty()}")
                null
            }
        }

    internal fun parseAppsForTest(body: String): List<AppEntry> = parseApps(body)

    /**
     * A reply without an "apps" array yields an empty list. Non-object items, blank ids and the
     * "dsh" id are skipped, and order is kept.
     */
    private fun parseApps(body: String): List<AppEntry> {
        val arr = JSONObject(body).optJSONArray("apps") ?: return emptyList()
        val out = ArrayList<AppEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            if (id.isEmpty()) continue
            if (id == "dsh") continue
            val ssoUrl = o.optString("sso_url").trim().ifBlank { null }
            // has() guards keep missing fields null rather than false/0.
            val enabled: Boolean? = if (o.has("enabled")) o.optBoolean("enabled", true) else null
            // A negative or non-numeric order becomes null; optInt falls back to -1 there, and the
            // filter rejects it.
            val order: Int? = if (o.has("order")) o.optInt("order", -1).takeIf { it >= 0 } else null
            val source = o.optString("source").trim().ifBlank { null }
            // The name defaults to the id and the status to "ready"; the url may be an empty
            // string.
            out.add(AppEntry(id, o.optString("name").ifBlank { id }, o.optString("url").trim(), o.optString("status").trim().ifBlank { "ready" }, ssoUrl, enabled, order, source))
        }
        return out
    }
}
