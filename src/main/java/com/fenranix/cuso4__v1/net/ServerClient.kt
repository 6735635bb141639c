/*
 * Calls the app server's JSON and binary endpoints through an HttpTransport. It builds each URL
 * from baseUrl, a path and an encoded query, and adds Accept, Content-Type and optional Bearer
 * headers. Each request goes through buildHeaders, then execute, then (for envelope responses)
 * decideAndLog. Execute checks configuration, logs the call and runs the transport on the IO
 * dispatcher. decideAndLog passes status, body, Retry-After and request id to ApiEnvelope.decide,
 * then logs and rethrows any ApiException. The token and client id are read from their providers
 * on every call, and the companion can pick the base URL from a system-property override.
 */
package com.fenranix.cuso4__v1.net

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 服务器 HTTP 客户端。
 *
 * - 薄壳 JSON 接口经 [ApiEnvelope.decide] 判定，返回整个响应体（业务字段与 `code` 同级）；失败抛 [ApiException]。
 * - 失败时经 [debugLog] 记录路径、错误码与 req_id 后重抛。
 * - 需鉴权且 token 非空白时带 `Authorization: Bearer`（[buildHeaders]）。
 * - 可用 acceptCodes 指定可接受的业务码（[ApiEnvelope.decide]）。
 * - [baseUrl] 为空白时视为未配置，请求抛 [ApiFailure.NotConfigured]。
 */
class ServerClient(
    val baseUrl: String = BASE_URL,
    private val transport: HttpTransport = UrlConnectionTransport(),
    /** 当前 Bearer token（缺省 null = 不带）。 */
    private val tokenProvider: () -> String? = { null },
    /** 客户端 id 提供者。 */
    private val clientIdProvider: () -> String? = { null },
    private val debugLog: (String) -> Unit = { Log.d(TAG, it) },
) {

    // A blank baseUrl makes execute throw NotConfigured before any URL is built or any transport
    // call is made.
    val configured: Boolean get() = baseUrl.isNotBlank()

    /** 当前 client_id。 */
    val clientId: String? get() = clientIdProvider()

    /** POST 一个薄壳 JSON 接口，返回响应体（成功 code==0）。 */
    suspend fun postJson(
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        query: Map<String, String> = emptyMap(),
        acceptCodes: Set<Int> = setOf(0),
    ): JSONObject = request("POST", path, query, (body ?: JSONObject()).toString(), auth, JSON_CONTENT_TYPE, acceptCodes)

    /** GET 一个薄壳 JSON 接口（无 body），返回响应体。 */
    suspend fun getJson(
        path: String,
        query: Map<String, String> = emptyMap(),
        auth: Boolean = true,
        acceptCodes: Set<Int> = setOf(0),
    ): JSONObject = request("GET", path, query, null, auth, JSON_CONTENT_TYPE, acceptCodes)

    /**
     * POST 原始字节，返回响应体。
     * 默认 `Content-Type: application/octet-stream`；读超时 [BLOB_TIMEOUT_MS]。
     */
    suspend fun postBytes(
        path: String,
        body: ByteArray,
        contentType: String = "application/octet-stream",
        query: Map<String, String> = emptyMap(),
        auth: Boolean = true,
    ): JSONObject {
        // postBytes always uses the default accept code set, so only code 0 counts as success
        // here.
        val headers = buildHeaders(auth, hasBody = true, contentType = contentType)
        val resp = execute("POST", path, query, body, headers, readTimeoutMs = BLOB_TIMEOUT_MS)
        return decideAndLog(resp, path)
    }

    /**
     * GET 二进制。
     * [rangeFrom]/[rangeTo] → `Range: bytes=from-to`（仅 from 时 `bytes=from-`）。非 2xx → 抛。
     * 返回响应 body。
     */
    suspend fun getBytes(
        path: String,
        query: Map<String, String> = emptyMap(),
        auth: Boolean = true,
        rangeFrom: Long? = null,
        rangeTo: Long? = null,
    ): ByteArray {
        // The map is copied to a mutable one so a Range header can be added. With rangeFrom=100
        // and rangeTo=199 the header is "bytes=100-199". A rangeTo without a rangeFrom is ignored.
        val headers = buildHeaders(auth, hasBody = false, contentType = null).toMutableMap()
        if (rangeFrom != null) {
            headers["Range"] = if (rangeTo != null) "bytes=$rangeFrom-$rangeTo" else "bytes=$rangeFrom-"
        }
        val resp = execute("GET", path, query, null, headers, readTimeoutMs = BLOB_TIMEOUT_MS)
        if (resp.status !in 200..299) {
            // 非 2xx：交由 decideAndLog 抛错
            decideAndLog(resp, "")
            // If decideAndLog returns instead of throwing, this raises IllegalStateException, so
            // bytes from a non-2xx response are never returned.
            error("unreachable")
        }
        // 响应体像 JSON 信封时按信封判定（业务错误码会抛出）
        val text = resp.bodyText().trimStart()
        // A 2xx body starting with "{" after leading whitespace is checked as an envelope so a
        // business error throws. Otherwise the raw bytes are returned untouched.
        if (text.startsWith("{")) decideAndLog(resp, "")
        return resp.body
    }

    private suspend fun request(
        method: String,
        path: String,
        query: Map<String, String>,
        body: String?,
        auth: Boolean,
        contentType: String,
        acceptCodes: Set<Int>,
    ): JSONObject {
        // getJson passes a content type but hasBody is false, so only POSTs get Content-Type.
        // postJson turns a null body into "{}", so a POST always carries a body.
        val headers = buildHeaders(auth, hasBody = body != null, contentType = contentType)
        val resp = execute(method, path, query, body?.toByteArray(Charsets.UTF_8), headers)
        return decideAndLog(resp, path, acceptCodes)
    }

    /**
     * [ApiEnvelope.decide]；失败时记录路径、错误码与 req_id 后重抛。
     */
    private fun decideAndLog(resp: HttpResponse, where: String, acceptCodes: Set<Int> = setOf(0)): JSONObject {
        return try {
            ApiEnvelope.decide(resp.status, resp.bodyText(), resp.retryAfterSec, acceptCodes, resp.requestId)
        } catch (e: ApiException) {
            // The request id carried by a Business or Http failure is preferred. Other failures
            // fall back to the response's own request id.
            val reqId = when (val f = e.failure) {
                is ApiFailure.Business -> f.reqId
                is ApiFailure.Http -> f.reqId
                else -> resp.requestId
            }
            // The logged code is the business code, the HTTP status, or -1 for other failures.
            // Example log: "items code=401 req_id=abc".
            val code = when (val f = e.failure) { is ApiFailure.Business -> f.code; is ApiFailure.Http -> f.status; else -> -1 }
            // 记录失败不影响重抛
            runCatching { debugLog("$where code=$code${reqId?.let { " req_id=$it" } ?: ""}") }
            throw e
        }
    }

    private fun buildHeaders(
        auth: Boolean,
        hasBody: Boolean,
        contentType: String?,
    ): Map<String, String> {
        val h = mutableMapOf("Accept" to "application/json")
        if (hasBody && contentType != null) h["Content-Type"] = contentType
        // A null or blank token adds no Authorization header, and neither does auth=false.
        if (auth) tokenProvider()?.takeIf { it.isNotBlank() }?.let { h["Authorization"] = "Bearer $it" }
        return h
    }

    private suspend fun execute(
        method: String,
        path: String,
        query: Map<String, String>,
        body: ByteArray?,
        headers: Map<String, String>,
        readTimeoutMs: Int? = null,
    ): HttpResponse {
        // The configuration check comes first, so an unconfigured client never logs or sends
        // anything.
        if (!configured) throw ApiException(ApiFailure.NotConfigured)
        val url = buildUrl(path, query)
        // 记录方法、url 与 body 长度
        runCatching { debugLog("$method $url${body?.let { " (${it.size}" } ?: ""}") }
        // The transport call runs on Dispatchers.IO so suspend callers on the main thread are not
        // blocked by network I/O.
        return withContext(Dispatchers.IO) {
            transport.call(HttpRequest(method, url, headers, body, readTimeoutMs))
        }
    }

    /** 拼完整 URL：`baseUrl` + `/` + `path`，跳过空值后编码 query。 */
    internal fun buildUrl(path: String, query: Map<String, String> = emptyMap()): String {
        var u = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val qs = query.filterValues { it != null }
            .entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        if (qs.isNotEmpty()) u += "?$qs"
        return u
    }

    // URLEncoder does form encoding, so {"q":"a b"} becomes "?q=a+b".
    private fun encode(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TAG = "ServerClient"
        const val JSON_CONTENT_TYPE = "application/json; charset=utf-8"

        /** 服务器地址。 */
        const val BASE_URL = "https://app-server.example/api/app/v1/"

        /** 二进制上传/下载读超时 30s。 */
        const val BLOB_TIMEOUT_MS = 30_000

        const val CONNECT_TIMEOUT_MS = 3_000
        const val READ_TIMEOUT_MS = 5_000

        /** 开发覆盖地址的系统属性名，如 `-Dcuso4.base_url=<服务器地址>`。 */
        const val BASE_URL_PROPERTY = "cuso4.base_url"

        /** 读开发覆盖地址（系统属性 [BASE_URL_PROPERTY]）；未设置为 null。交给 [resolveBaseUrl]。 */
        fun devOverride(): String? = System.getProperty(BASE_URL_PROPERTY)

        /** 决定实际 baseUrl：devOverride 非空白时用其 trim 值，否则用 [BASE_URL]。 */
        fun resolveBaseUrl(devOverride: String?): String {
            val o = devOverride?.trim()
            return if (!o.isNullOrBlank()) o else BASE_URL
        }
    }
}
