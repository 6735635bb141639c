/*
 * Each request runs on one of four daemon threads through handle, which tags it with a hex request
 * id, strips PREFIX and dispatches it. GET on files/ and blob/ sends raw bytes with range support.
 * Every other call goes through route, which maps "METHOD path" to a ServerState function. All
 * ServerState work happens inside synchronized(state), the same lock its accessors hold. A
 * ServerState.Fail becomes its envelope with its HTTP status, and any other exception becomes a
 * 500 with code 1000. The finally block closes the exchange on every path.
 */
package standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for the app's HTTP server, for runs and tests: the endpoints the app calls under
 * `ServerClient.BASE_URL`'s path, served by the JDK's HTTP server on 127.0.0.1, state in memory
 * ([ServerState]).
 *
 * `val server = AppServer.start(0)` listens on a free port ([port]); the app is pointed at
 * [baseUrl] by its setting; [stop] ends it. Replies are the envelope `ApiEnvelope` reads:
 * `code` (0 = ok), `message`, `field`, `retry_after_sec`, `req_id`, with the payload fields next
 * to them. Rate limits answer HTTP 429 with `Retry-After`; gone blobs and files answer 404.
 * Blobs and release files (`files/…`) are served with `Range: bytes=a-b` / `bytes=a-` (206).
 */
class AppServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    val port: Int get() = http.address.port
    val baseUrl = "http://127.0.0.1:$port$PREFIX"
    val state = ServerState(baseUrl)
    private val lastReqId = AtomicLong()

    // What tests read (copies of the state).
    val outbox get() = state.outbox
    val users get() = state.users
    val groups get() = state.groups
    val blobs get() = state.blobs
    val feedback get() = state.feedback
    val commands get() = state.commands

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val reqId = "r%06x".format(lastReqId.incrementAndGet())
        ex.responseHeaders.add("X-Request-Id", reqId)
        try {
            val path = ex.requestURI.path
            if (!path.startsWith(PREFIX)) throw ServerState.Fail(404, "not found", status = 404)
            val p = path.removePrefix(PREFIX)
            val body = ex.requestBody.readBytes()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val range = ex.requestHeaders.getFirst("Range")
            val get = ex.requestMethod == "GET"
            when {
                get && p.startsWith("files/") -> sendBytes(ex, synchronized(state) { state.file(p) }, range)
                get && p.startsWith("blob/") ->
                    sendBytes(ex, synchronized(state) { state.blobBytes(state.userOf(token), p.removePrefix("blob/")) }, range, state.blobChunk)
                else -> {
                    val out = synchronized(state) { route(ex.requestMethod + " " + p, query(ex.requestURI.rawQuery), body, token) }
                    if (!out.has("code")) out.put("code", 0)
                    send(ex, 200, out.put("req_id", reqId))
                }
            }
        } catch (f: ServerState.Fail) {
            f.retryAfterSec?.let { ex.responseHeaders.add("Retry-After", it.toString()) }
            send(ex, f.status, JSONObject().put("code", f.code).put("message", f.message).put("field", f.field)
                .put("retry_after_sec", f.retryAfterSec).put("req_id", reqId).put("reason", f.message.takeIf { f.status != 200 }))
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("code", 1000).put("message", e.toString()).put("req_id", reqId))
        } finally {
            ex.close()
        }
    }

    private fun route(call: String, q: Map<String, String>, raw: ByteArray, token: String?): JSONObject = with(state) {
        val b by lazy { parse(raw) }
        val u by lazy { userOf(token) }
        when (call) {
            "POST handshake" -> handshake(b, runCatching { userOf(token) }.getOrNull())
            "POST auth/email_code" -> emailCode(b)
            "POST auth/register" -> register(b)
            "POST auth/login" -> login(b)
            "POST auth/logout" -> logout(u, token)
            "POST auth/password" -> password(b, token)
            "POST auth/email" -> changeEmail(u, b)
            "GET auth/profile" -> profile(u)
            "POST auth/profile" -> setNickname(u, b)
            "GET device/mine" -> myDevices(u)
            "POST device/claim" -> claim(u, b)
            "POST device/unbind" -> unbind(u, b)
            "POST warranty" -> warranty(u, b)
            "POST agent/presence" -> presence(b)
            "GET group/mine" -> groupMine(u)
            "GET group/search_sn" -> searchSn(u, q["sn"]?.toLongOrNull() ?: 0)
            "POST group/join_request" -> joinRequest(u, b)
            "POST group/requests/answer" -> answer(u, b)
            "POST group/leave" -> leave(u)
            "POST group/member_perm" -> memberPerm(u, b)
            "POST cmd" -> createCmd(u, b)
            "GET cmd/status" -> cmdStatus(u, q["cmd_id"]?.toLongOrNull() ?: 0)
            "GET cmd/pending" -> pending(u, q["client_id"].orEmpty(), q["since"]?.toLongOrNull() ?: 0)
            "POST cmd/result" -> cmdResult(u, b)
            "POST blob/init" -> blobInit(u, b)
            "POST blob/part" -> blobPart(u, q["blob_id"].orEmpty(), q["index"]?.toIntOrNull() ?: -1, raw)
            "POST blob/commit" -> blobCommit(u, b)
            "POST feedback" -> feedback(u, b)
            "GET release/latest" -> releaseLatest(q)
            else -> throw ServerState.Fail(404, "no endpoint $call", status = 404)
        }
    }

    /**
     * The whole body (200), or the asked range (206), at most [chunk] bytes of it (the rest is asked
     * for by range); a range starting past the end is 416.
     */
    private fun sendBytes(ex: HttpExchange, bytes: ByteArray, range: String?, chunk: Int = Int.MAX_VALUE) {
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        val m = range?.let { RANGE.matchEntire(it.trim()) }
        if (m == null && bytes.size <= chunk) return sendRaw(ex, 200, bytes)
        val from = m?.groupValues?.get(1)?.toLong() ?: 0L
        val to = (m?.groupValues?.get(2)?.toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
            .coerceAtMost(from + chunk - 1)
        if (from >= bytes.size || to < from) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return sendRaw(ex, 416, ByteArray(0))
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        sendRaw(ex, 206, bytes.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendRaw(ex, status, json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun sendRaw(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The API's path, as in the app's `BASE_URL`. */
        const val PREFIX = "/api/app/v1/"
        private val RANGE = Regex("bytes=(\\d+)-(\\d*)")

        /** Starts listening on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int = 0): AppServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "app-server").apply { isDaemon = true } }
            http.executor = pool
            return AppServer(http, pool).also { s ->
                http.createContext("/") { s.handle(it) }
                http.start()
            }
        }

        private fun parse(raw: ByteArray): JSONObject {
            val text = raw.toString(Charsets.UTF_8).trim()
            if (text.isEmpty()) return JSONObject()
            return runCatching { JSONObject(text) }.getOrElse { throw ServerState.Fail(1004, "body is not JSON", "body") }
        }

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}
