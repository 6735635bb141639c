package com.fenranix.cuso4__v1.net

/**
 * [ServerClient] 的传输层：同步执行一次 HTTP 请求（调用方已切到 IO 线程）。
 *
 * 网络断开抛 [ApiException]（[ApiFailure.Network]），超时抛 [ApiException]（[ApiFailure.Timeout]）；
 * 任何 HTTP 状态都作为 [HttpResponse] 返回，由 [ApiEnvelope] 判定。
 */
fun interface HttpTransport {
    fun call(request: HttpRequest): HttpResponse
}

/** 一次请求。[readTimeoutMs] 为 null 时用 [ServerClient.READ_TIMEOUT_MS]。 */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val readTimeoutMs: Int? = null,
)

/**
 * 一次响应。[retryAfterSec] 取自 `Retry-After` 头，[requestId] 取自 `X-Request-Id` 头。
 */
class HttpResponse(
    val status: Int,
    val body: ByteArray,
    val retryAfterSec: Int? = null,
    val requestId: String? = null,
) {
    /** body 按 UTF-8 解码。 */
    fun bodyText(): String = String(body, Charsets.UTF_8)
}
