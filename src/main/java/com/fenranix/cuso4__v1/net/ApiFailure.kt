package com.fenranix.cuso4__v1.net

/**
 * 把"信封解析出来的失败"和"物理传输异常（网络断 / 超时）"分别表达，让上层用 sealed `when` 决策。
 *
 * `Business` case 直接携带原始整数 code，展示名可走 [ApiCode.nameOf]。
 *
 * **`retryAfterSec`**：限流（code 1003）等场景下的重试秒数，仅透给上层。
 */
sealed class ApiFailure {
    /** 业务失败 —— 来自信封 `code` 字段，或 429 / 500 状态。 */
    data class Business(
        val code: Int,
        val message: String? = null,
        val field: String? = null,
        val retryAfterSec: Int? = null,
        val reqId: String? = null,
    ) : ApiFailure()

    /** HTTP status 非 2xx（429 / 500 另行处理）。 */
    data class Http(val status: Int, val reqId: String? = null) : ApiFailure()

    /** 网络传输失败。 */
    data class Network(val detail: String? = null) : ApiFailure()

    /** 请求超时。 */
    data class Timeout(val detail: String? = null) : ApiFailure()

    /** 2xx 但 body 不是期望的 JSON 信封 / 缺关键字段。 */
    data class Malformed(val detail: String) : ApiFailure()

    /** 客户端配置缺失。 */
    object NotConfigured : ApiFailure()

    /**
     * This text becomes the ApiException message. Business leaves out message and reqId; e.g.
     * Business(1003, retryAfterSec = 30) gives "code_1003(rate_limited) retry_after=30s".
     */
    fun describe(): String = when (this) {
        is Business -> "code_${code}(${ApiCode.nameOf(code)})" +
            (field?.let { " field=$it" } ?: "") +
            (retryAfterSec?.let { " retry_after=${it}s" } ?: "")
        is Http -> "http_$status"
        is Network -> "network" + (detail?.let { "($it)" } ?: "")
        is Timeout -> "timeout" + (detail?.let { "($it)" } ?: "")
        is Malformed -> "malformed($detail)"
        /**
         * The when has no else branch, so adding a subclass without a branch here stops
         * compilation.
         */
        NotConfigured -> "not_configured"
    }
}
