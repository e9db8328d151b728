/*
 * Gives pages on one authorised host a promise-based host API by pairing a document-start
 * JavaScript shim with a native web message listener, both registered for the same origin set. In
 * the page, each call gets an id counting up from 1 and is kept in a null-prototype pending map.
 * It settles once, on a matching reply, an abort, a failed post or a timeout (15000 ms by
 * default). Natively, each message passes frame, origin and size checks, then handle turns it into
 * a JSON result or error string that goes back through the reply proxy.
 */
package cn.jaltavio.link.hostbridge

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import cn.jaltavio.link.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把 window.dshHostBridge 注入 DSH 域 WebView，转发到宿主能力。
 *
 * 实现走 androidx.webkit：
 *  - addDocumentStartJavaScript：document-start 注入一段 JS shim，造出 dshHostBridge
 *    （Object.freeze + configurable:false）；它把 (method,params,opts) 经 dshHostBridgeNative 发给原生。
 *  - addWebMessageListener(JS_OBJECT_NAME)：原生只接授权 origin 的主框架桥消息，校验
 *    载荷 ≤1MB，回 {id,result|error}，经 replyProxy 投递。
 */
object DshHostBridge {

    /** 由期望 host 推出授权 origin 集，非空集且 WebView 支持所需特性才安装。 */
    fun install(webView: WebView, expectedHost: String): Boolean {
        val origins = DshHostBridgePolicy.allowedOriginsFor(expectedHost)
        // An empty set means the host failed the policy pattern, so nothing is registered and the
        // caller gets false.
        if (origins.isEmpty()) return false
        val docStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        val msgListener = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        // Both features are required because the shim and the listener only work as a pair.
        if (!docStart || !msgListener) return false
        return try {
            WebViewCompat.addDocumentStartJavaScript(webView, JS_SHIM, origins)
            WebViewCompat.addWebMessageListener(
                webView, DshHostBridgePolicy.JS_OBJECT_NAME, origins
            ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
                // 按运行时 origin 重做 scheme/host/端口/userinfo 校验。
                if (!isMainFrame || !originAllowed(expectedHost, sourceOrigin)) return@addWebMessageListener
                val raw = message.data ?: return@addWebMessageListener
                // Size is counted in UTF-8 bytes, not characters. For example, 400,000 three-byte
                // CJK characters come to 1,200,000 bytes and are refused.
                if (!DshHostBridgePolicy.payloadAllowed(raw.toByteArray(Charsets.UTF_8).size)) {
                    return@addWebMessageListener  // 超过 1MB 拒收
                }
                replyProxy.postMessage(handle(raw))
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** 运行时 origin 校验：https + host 精确匹配 + 443/默认端口 + 无 userinfo。 */
    private fun originAllowed(expectedHost: String, sourceOrigin: Uri): Boolean {
        // A port of -1 means the origin names no port, and the policy treats that as the default
        // port.
        return DshHostBridgePolicy.originAllowed(
            expectedHost,
            sourceOrigin.scheme,
            sourceOrigin.host,
            sourceOrigin.port,
            !sourceOrigin.userInfo.isNullOrEmpty(),
        )
    }

    private fun handle(raw: String): String {
        return try {
            val req = JSONObject(raw)
            // optInt yields -1 for a missing or unreadable id. The error reply then carries -1,
            // which matches no pending call, since shim ids start at 1.
            val id = req.optInt("id", -1)
            val method = req.optString("method", "")
            if (id < 0) return error(id, "E_INVALID_ARG", "invalid id")
            // getCapabilities is answered before the method gate because it is not in
            // capabilityNames. Its timeoutMs of 15000 matches the shim's default.
            if (method == "getCapabilities") {
                return JSONObject().put("id", id).put("result", JSONObject()
                    .put("protocolVersion", DshHostBridgePolicy.PROTOCOL_VERSION)
                    .put("host", "android")
                    .put("capabilities", JSONArray(DshHostBridgePolicy.capabilityNames()))
                    .put(
                        "limits", JSONObject()
                            .put("maxPayloadBytes", DshHostBridgePolicy.MAX_PAYLOAD_BYTES)
                            .put("maxConcurrent", 8)
                            .put("timeoutMs", 15_000),
                    )
                ).toString()
            }
            if (!DshHostBridgePolicy.methodAllowed(method)) return error(id, "E_UNSUPPORTED", "method not supported")
            when (method) {
                "clipboard.writeText" -> {
                    // Allowed methods get fixed replies built here, and the request's params are
                    // never read.
                    JSONObject().put("id", id).put("result", JSONObject()).toString()
                }
                "app.openExternal" -> JSONObject().put("id", id)
                    .put("result", JSONObject().put("opened", false)).toString()
                "app.info" -> JSONObject().put("id", id).put("result",
                    JSONObject().put("version", BuildConfig.VERSION_NAME)
                        .put("build", "unknown")
                        .put("platform", "android")).toString()
                else -> error(id, "E_UNSUPPORTED", "method not supported")
            }
        } catch (_: Throwable) {
            // Malformed JSON lands here, and because no id could be read, the error carries -1.
            error(-1, "E_INVALID_ARG", "invalid payload")
        }
    }

    /**
     * retryable is always false here, unlike the shim's own timeout error, which sets it to true.
     */
    private fun error(id: Int, code: String, message: String): String =
        JSONObject().put("id", id)
            .put("error", JSONObject().put("code", code).put("message", message).put("retryable", false))
            .toString()

    /** 桥 shim：document-start 执行，造出冻结的 configurable:false dshHostBridge。 */
    private const val JS_SHIM = """
(function(){
  if (window.dshHostBridge) return;
  var pending = Object.create(null);
  var nextId = 1;
  function call(method, params, opts) {
    return new Promise(function(resolve, reject) {
      var id = nextId++;
      var timer = null, aborted = false;
      function done(fn, value) {
        if (!pending[id]) return;
        delete pending[id];
        if (timer) clearTimeout(timer);
        if (opts && opts.signal && opts.signal.removeEventListener) opts.signal.removeEventListener('abort', onAbort);
        fn(value);
      }
      function onAbort() { aborted = true; done(reject, {code:'E_CANCELLED', message:'cancelled', retryable:false}); }
      pending[id] = { resolve: function(v){ done(resolve, v); }, reject: function(e){ done(reject, e); } };
      if (opts && opts.signal) {
        if (opts.signal.aborted) { aborted = true; delete pending[id]; reject({code:'E_CANCELLED', message:'cancelled', retryable:false}); return; }
        opts.signal.addEventListener('abort', onAbort);
      }
      var timeoutMs = (opts && typeof opts.timeoutMs === 'number' && opts.timeoutMs > 0) ? opts.timeoutMs : 15000;
      timer = setTimeout(function(){ done(reject, {code:'E_TIMEOUT', message:'timeout', retryable:true}); }, timeoutMs);
      if (aborted) return;
      try {
        window.dshHostBridgeNative.postMessage(JSON.stringify({id:id,method:method,params:params||{}}));
      } catch (e) { done(reject, {code:'E_UNSUPPORTED', message:'bridge unavailable', retryable:false}); }
    });
  }
  var bridge = {
    protocolVersion: 1,
    host: 'android',
    getCapabilities: function(){ return call('getCapabilities', {}); },
    invoke: function(method, params, opts){ return call(method, params, opts); },
    subscribe: function(){ return function(){}; }
  };
  Object.defineProperty(window, 'dshHostBridge', { value: Object.freeze(bridge), configurable: false, writable: false });
  window.dshHostBridgeNative.addEventListener('message', function(ev){
    var d; try { d = JSON.parse(ev && ev.data); } catch (e) { return; }
    if (!d || typeof d !== 'object' || !d.id || !pending[d.id]) return;
    var p = pending[d.id];
    if (d.error) p.reject(d.error); else p.resolve(d.result);
    delete pending[d.id];
  });
})();
"""
}
