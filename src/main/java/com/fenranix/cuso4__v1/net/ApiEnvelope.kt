package com.fenranix.cuso4__v1.net

import org.json.JSONObject

/**
 * 信封决策：把 HTTP 状态码与 response body 变成成功的 JSONObject 或 [ApiException]。
 *
 * **决策规则**（按顺序）：
 *  1. `status == 429` 且 acceptCodes 不含 1003：抛 Business(1003, retryAfterSec)。
 *  2. `status == 500` 且 acceptCodes 不含 1000：抛 Business(1000)。
 *  3. 非 2xx → Http(status)。
 *  4. `2xx`：解析 body → JSONObject。空 body / 解析失败 / 无 `code` → Malformed；`code` 在 `acceptCodes`
 *     里 → 返回 JSONObject（调用方再读 `data`）；其它 code → Business。
 */
object ApiEnvelope {

    /**
     * @param status HTTP 状态码
     * @param body response body 字符串；可空
     * @param retryAfterSec 调用方给出的重试秒数；为空时业务失败路径读 body 的 `retry_after_sec`
     * @param acceptCodes 成功码集合，默认 [ApiCode.OK] = {0}
     * @param requestId 透传给 429 / 500 的 Business 与 Http；可空
     * @return 解析后 JSONObject（仅 accept 路径返回）
     * @throws ApiException 任一失败路径
     */
    fun decide(
        status: Int,
        body: String?,
        retryAfterSec: Int? = null,
        acceptCodes: Set<Int> = setOf(ApiCode.OK),
        requestId: String? = null,
    ): JSONObject {
        // 429：服务端限流
        if (status == 429 && ApiCode.RATE_LIMITED !in acceptCodes) {
            // This is checked before the 2xx test, so a 429 becomes Business(1003), not Http(429).
            // Only the caller's retryAfterSec is used and the body is not read. If 1003 is
            // accepted, a 429 falls through to Http(429) instead.
            throw ApiException(ApiFailure.Business(
                code = ApiCode.RATE_LIMITED,
                message = null,
                retryAfterSec = retryAfterSec,
                reqId = requestId,
            ))
        }
        // 500：通用服务器错误；acceptCodes 接受 1000 时不在此处拦截。
        if (status == 500 && ApiCode.SERVER_ERROR !in acceptCodes) {
            // Likewise, if 1000 is accepted, a 500 ends up as Http(500).
            throw ApiException(ApiFailure.Business(
                code = ApiCode.SERVER_ERROR,
                message = null, retryAfterSec = null, reqId = requestId,
            ))
        }
        // 非 2xx 一律 Http
        if (status !in 200..299) {
            throw ApiException(ApiFailure.Http(status = status, reqId = requestId))
        }
        // 2xx —— 必须有 code 信封，无信封 → Malformed
        val text = body?.trim().orEmpty()
        if (text.isEmpty()) {
            throw ApiException(ApiFailure.Malformed(detail = "empty body"))
        }
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw ApiException(ApiFailure.Malformed(detail = "not json: ${e.message}"))
        }
        if (!json.has("code")) {
            throw ApiException(ApiFailure.Malformed(detail = "no code field"))
        }
        // A non-numeric or null code reads as -1. That is not in the default accept set, so it
        // surfaces as Business(-1).
        val code = json.optInt("code", -1)
        // The business path reports the body's req_id, not the requestId argument. A missing or
        // blank req_id becomes null.
        val finalReq = json.optString("req_id").takeIf { it.isNotBlank() }
        if (code in acceptCodes) return json
        // 业务失败——把 message / field / retry_after_sec 透给上层
        throw ApiException(ApiFailure.Business(
            code = code,
            message = json.optString("message").takeIf { it.isNotEmpty() },
            field = json.optString("field").takeIf { it.isNotEmpty() },
            retryAfterSec = retryAfterSec ?: json.optInt("retry_after_sec", 0).takeIf { it > 0 },
            reqId = finalReq,
        ))
    }
}
