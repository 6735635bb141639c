package com.fenranix.cuso4__v1.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * [ServerClient] 的默认传输：[HttpURLConnection]。
 * 连接超时 [ServerClient.CONNECT_TIMEOUT_MS]；读超时取请求的 readTimeoutMs，缺省 [ServerClient.READ_TIMEOUT_MS]。
 */
class UrlConnectionTransport : HttpTransport {

    override fun call(request: HttpRequest): HttpResponse {
        val conn = try {
            URL(request.url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw ApiException(ApiFailure.Network(e.message))
        }
        try {
            conn.requestMethod = request.method
            conn.connectTimeout = ServerClient.CONNECT_TIMEOUT_MS
            conn.readTimeout = request.readTimeoutMs ?: ServerClient.READ_TIMEOUT_MS
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            request.body?.let { body ->
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            // 非 2xx 的 body 在 errorStream 里（可能为 null）
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return HttpResponse(
                status = status,
                body = bytes,
                retryAfterSec = conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull(),
                requestId = conn.getHeaderField("X-Request-Id")?.takeIf { it.isNotBlank() },
            )
        } catch (e: SocketTimeoutException) {
            throw ApiException(ApiFailure.Timeout(e.message))
        } catch (e: IOException) {
            throw ApiException(ApiFailure.Network(e.message))
        } finally {
            conn.disconnect()
        }
    }
}
