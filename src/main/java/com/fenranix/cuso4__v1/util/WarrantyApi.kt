/*
 * Asks the server whether a device's serial number matches its total flash size and folds the
 * outcome into a Result. A blank base URL gives Skipped with no request. A parsed reply gives
 * Success. API errors and other exceptions become Failed with user-facing text, while coroutine
 * cancellation passes through.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.ApiException
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.ServerClient
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * 保修一致性校验。
 *
 * 未接服务器（空 URL）不发请求。
 */
object WarrantyApi {

    sealed class Result {
        /** 保修校验结果。 */
        data class Success(val matched: Boolean, val reason: String? = null) : Result()
        data class Failed(val reason: String) : Result()
        /** 未接服务器，未发请求。 */
        object Skipped : Result()
    }

    private const val PATH = "warranty"

    suspend fun verify(
        client: ServerClient,
        sn: Long,
        flashTotal: Long,
    ): Result {
        if (client.baseUrl.isBlank()) return Result.Skipped
        return try {
            val req = JSONObject().put("cmd", "verify").put("sn", sn)
                .put("flash_total", flashTotal)
            val resp = client.postJson(PATH, req)
            // 缺 match 字段时视为不一致
            val matched = resp.optBoolean("match", false)
            // An empty or missing reason is stored as null so callers test only for null.
            val reason = resp.optString("reason").let { if (it.isNotEmpty()) it else null }
            Result.Success(matched = matched, reason = reason)
        } catch (e: ApiException) {
            // API failures map to user-facing text. Other exceptions, except cancellation, fall back
            // to their message.
            Result.Failed(failureText(e.failure))
        } catch (e: CancellationException) {
            // This catch must come before the generic Exception catch, or a cancelled coroutine
            // would be reported as a failed check.
            throw e
        } catch (e: Exception) {
            Result.Failed(e.message ?: "校验请求异常")
        }
    }

    /**
     * Rate-limit and expired-token codes get fixed text, other business codes use the server
     * message if it is not blank, and each transport failure kind has its own text.
     */
    private fun failureText(f: ApiFailure): String = when (f) {
        is ApiFailure.Business -> when (f.code) {
            ApiCode.RATE_LIMITED -> "查询过于频繁，请稍后再试"
            ApiCode.TOKEN_INVALID -> "登录已过期，请重新登录后再校验"
            else -> f.message?.takeIf { it.isNotBlank() } ?: "校验请求异常"
        }
        is ApiFailure.Network -> "网络不可用"
        is ApiFailure.Timeout -> "网络超时"
        is ApiFailure.NotConfigured -> "服务器未接入"
        is ApiFailure.Http -> "服务器错误: HTTP ${f.status}"
        else -> "校验请求异常"
    }
}
