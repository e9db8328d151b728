/*
 * Runs a loopback HTTP proxy that rewrites each connection's request header with a Basic
 * Proxy-Authorization for user tsbridge and the stored token. It then relays bytes both ways to an
 * upstream proxy on loopback. start binds the listener and spawns an accept thread, and each
 * accepted socket is handled on a cached daemon pool. Only the first header of a connection is
 * rewritten; everything after it, including request bodies, is relayed untouched, so a plain HTTP
 * request is sent with Connection: close and the next one comes on a new connection. stop closes the
 * listener, which ends the accept loop, and clears the shared port and token.
 */
package cn.jaltavio.link.data

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.Executors

/**
 * 本地鉴权转发器（进程级单例）。
 *
 * 上游 mixed 代理要求 Proxy-Authorization（UserName=tsbridge），而 WebView 无法向 HTTP 代理
 * 发 Basic 鉴权。故起本地转发器：客户端免密连 `127.0.0.1:[port]`，转发器给每个请求注入
 * `Proxy-Authorization: Basic base64("tsbridge:[token]")` 后转给上游代理，
 * 再双向接力字节（CONNECT 后为透明 TCP 隧道）。非 CONNECT（明文 HTTP）也透传+注入。
 */
object ProxyForwarder {
    private const val TAG = "HCLinkProxyFwd"
    private const val LOOPBACK = "127.0.0.1"
    private const val MAX_HEADER = 64 * 1024

    /**
     * server, port and token are shared between the synchronized start/stop and the worker
     * threads, so they are volatile.
     */
    @Volatile private var server: ServerSocket? = null
    @Volatile private var port: Int = -1
    @Volatile private var token: String = ""

    /**
     * Daemon threads, so open tunnels do not keep the process alive.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "hclink-proxy-fwd").apply { isDaemon = true } }

    /** 启动转发 127.0.0.1:[port] -> 127.0.0.1:[upstreamPort]，注入 token。返回系统分配的本地口。幂等。 */
    @Synchronized
    fun start(upstreamPort: Int, authToken: String): Int {
        // A repeat call returns the existing port and ignores the new upstreamPort and authToken
        // until stop is called.
        if (server != null && port > 0) return port
        token = authToken
        val ss = ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))
        server = ss
        port = ss.localPort
        Thread({ acceptLoop(ss, upstreamPort) }, "hclink-proxy-fwd-accept").apply { isDaemon = true; start() }
        Log.i(TAG, "本地鉴权转发器 $LOOPBACK:$port -> $LOOPBACK:$upstreamPort")
        return port
    }

    @Synchronized
    fun stop() {
        runCatching { server?.close() }
        server = null
        port = -1
        token = ""
    }

    private fun acceptLoop(ss: ServerSocket, upstreamPort: Int) {
        while (!ss.isClosed) {
            val client = try {
                ss.accept()
            } catch (e: Exception) {
                // Closing the socket in stop makes accept throw; that case exits quietly, and only
                // unexpected failures are logged.
                if (!ss.isClosed) Log.w(TAG, "accept 失败: ${e.message}")
                return
            }
            pool.execute { handle(client, upstreamPort) }
        }
    }

    private fun handle(client: Socket, upstreamPort: Int) {
        client.use { c ->
            c.soTimeout = 30_000
            // A header that is over 64 KiB, cut off by EOF, timed out or reset closes the client
            // without sending any response.
            val header = runCatching { readHeader(c.getInputStream()) }.getOrNull() ?: return
            // The token is read per connection, so a later start with a new token only affects new
            // connections.
            val injected = injectProxyAuth(header, token)
            val upstream = Socket()
            try {
                upstream.connect(InetSocketAddress(LOOPBACK, upstreamPort), 5000)
                // No read timeout on the tunnel, since CONNECT sessions may stay idle for a long
                // time.
                upstream.soTimeout = 0
                upstream.getOutputStream().write(injected)
                upstream.getOutputStream().flush()
                c.soTimeout = 0
                // 双向接力；任一方向 EOF 即半关对端，等回程排空后收尾
                val back = Thread({
                    runCatching { pump(upstream.getInputStream(), c.getOutputStream()) }
                    closeOutput(c)
                }, "hclink-proxy-fwd-back").apply { isDaemon = true; start() }
                runCatching { pump(c.getInputStream(), upstream.getOutputStream()) }
                closeOutput(upstream)
                // Waits at most 30 seconds for the return direction; after that, finally closes
                // upstream and use closes the client.
                back.join(30_000)
            } catch (e: Exception) {
                Log.w(TAG, "转发失败: ${e.message}")
            } finally {
                runCatching { upstream.close() }
            }
        }
    }

    /** 读到 HTTP 头结束 CRLFCRLF 为止（含），返回原始头字节；超上限或半截返回 null。 */
    private fun readHeader(input: InputStream): ByteArray? {
        val buf = ByteArrayOutputStream(1024)
        var window = 0
        while (buf.size() < MAX_HEADER) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            // Keeps the last four bytes in an int, shifting older bytes out. After the bytes \r \n
            // \r \n it equals 0x0D0A0D0A.
            window = (window shl 8) or (b and 0xFF)
            if (window == 0x0D0A0D0A) return buf.toByteArray()   // \r\n\r\n
        }
        return null
    }

    /** 把 `Proxy-Authorization: Basic base64("tsbridge:token")` 插入请求头（先剔除客户端自带的）。 */
    internal fun injectProxyAuth(header: ByteArray, authToken: String): ByteArray {
        // ISO-8859-1 maps each byte to one char, so non-ASCII header bytes survive the round trip
        // unchanged.
        val text = String(header, Charsets.ISO_8859_1)
        val end = text.indexOf("\r\n\r\n")
        // Input without a blank-line terminator is returned unchanged.
        if (end < 0) return header
        val head = text.substring(0, end)
        val firstLineEnd = head.indexOf("\r\n")
        val requestLine = if (firstLineEnd >= 0) head.substring(0, firstLineEnd) else head
        // A header that is only a request line gets no fields, only the injected one.
        val fields = if (firstLineEnd >= 0) head.substring(firstLineEnd + 2) else ""
        // Plain HTTP (not CONNECT) asks upstream to close after one response, so no later request
        // reuses this connection without the credential.
        val plain = !requestLine.startsWith("CONNECT ", ignoreCase = true)
        val kept = fields.split("\r\n")
            .filter { it.isNotEmpty() && !it.startsWith("Proxy-Authorization:", ignoreCase = true) }
            .filter { !plain || !(it.startsWith("Connection:", true) || it.startsWith("Proxy-Connection:", true)) }
        val basic = "Proxy-Authorization: Basic " +
            Base64.getEncoder().encodeToString("tsbridge:$authToken".toByteArray(Charsets.UTF_8))
        val out = StringBuilder()
        out.append(requestLine).append("\r\n")
        for (k in kept) out.append(k).append("\r\n")
        // The injected credential follows the kept fields, before the blank line.
        out.append(basic).append("\r\n")
        if (plain) out.append("Connection: close\r\n")
        out.append("\r\n")   // 截取时已去掉原结尾空行，这里补上
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun pump(input: InputStream, output: OutputStream) {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            // Flushes every chunk so interactive traffic is not held in buffers.
            output.flush()
        }
    }

    private fun closeOutput(socket: Socket) {
        // Half-closes the output only, so the socket can still read the other direction.
        runCatching { socket.shutdownOutput() }
    }
}
