/*
 * Turns an ApiFailure into user-facing text without showing raw errors. messageOf picks a
 * NetMessage, which is a string resource id plus format arguments, and sends Business failures on
 * to businessMessage, which switches on the code. reasonOf turns that NetMessage into text through
 * a Context. reasonWithDetail adds the one-line diagnostic from devDetailOf, but only while
 * DeveloperMode is enabled. Because no Context is needed until reasonOf, the mapping itself can be
 * tested without Android resources.
 */
package com.fenranix.cuso4__v1.net

import android.content.Context
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.util.DeveloperMode

/**
 * 把"枚举化的失败"翻译成**人话**，不把原始错误展示给用户。UI 只认这里，不认 HTTP 码/业务码。
 *
 * 4001..4999 的业务码交给 [FailureCopy] 取文案；未知码给通用文案。
 *
 * 返 [NetMessage]（string 资源 id + 占位参数）而非直接返中文串——调用点再 `getString`。
 */
object NetText {

    /** 已本地化前的人话"意图"：string 资源 + 占位参数。 */
    data class NetMessage(val resId: Int, val args: List<Any> = emptyList())

    /**
     * The when has no else branch, so as an expression it must cover every ApiFailure subtype. A
     * new subtype needs a branch here and another in devDetailOf.
     */
    fun messageOf(failure: ApiFailure): NetMessage = when (failure) {
        is ApiFailure.Timeout -> NetMessage(R.string.net_timeout)
        is ApiFailure.Network -> NetMessage(R.string.net_network_unavailable)
        is ApiFailure.Malformed -> NetMessage(R.string.net_data_unreadable)
        is ApiFailure.NotConfigured -> NetMessage(R.string.net_not_configured)
        is ApiFailure.Http -> NetMessage(R.string.net_http_error)
        is ApiFailure.Business -> businessMessage(failure)
    }

    /**
     * Named ApiCode constants are matched first. Any other code in 4001..4999 takes its resource
     * from FailureCopy.normalRes. Everything else, for example a code of 5000, gets the generic
     * message.
     */
    fun businessMessage(failure: ApiFailure.Business): NetMessage = when (failure.code) {
        // 1xxx 系统级
        ApiCode.SERVER_ERROR -> NetMessage(R.string.net_server_error)
        ApiCode.CLIENT_TOO_OLD -> NetMessage(R.string.net_client_too_old)
        // When retryAfterSec is present it becomes the only format argument; for example, 30 gives
        // net_rate_limited_fmt with listOf(30). When it is null, the wording without a placeholder
        // is used.
        ApiCode.RATE_LIMITED -> {
            val sec = failure.retryAfterSec
            if (sec != null) NetMessage(R.string.net_rate_limited_fmt, listOf(sec))
            else NetMessage(R.string.net_rate_limited)
        }
        ApiCode.MAINTENANCE -> NetMessage(R.string.net_maintenance)
        ApiCode.BAD_PARAM -> NetMessage(R.string.net_bad_param)
        ApiCode.MAIL_FAILED -> NetMessage(R.string.net_mail_failed)
        // 2xxx 账号/登录
        ApiCode.TOKEN_INVALID -> NetMessage(R.string.net_login_expired)
        ApiCode.BAD_CREDENTIALS -> NetMessage(R.string.net_bad_credentials)
        ApiCode.USERNAME_TAKEN -> NetMessage(R.string.net_username_taken)
        ApiCode.EMAIL_TAKEN -> NetMessage(R.string.net_email_taken)
        ApiCode.BAD_AUTH_CODE -> NetMessage(R.string.net_bad_auth_code)
        ApiCode.AUTH_CODE_EXPIRED -> NetMessage(R.string.net_auth_code_expired)
        ApiCode.AUTH_CODE_COOLDOWN -> NetMessage(R.string.net_auth_code_cooldown)
        ApiCode.EMAIL_NOT_VERIFIED -> NetMessage(R.string.net_email_unverified)
        ApiCode.ACCOUNT_DISABLED -> NetMessage(R.string.net_account_disabled)
        ApiCode.LOCKED -> NetMessage(R.string.net_account_locked)
        // 3xxx 设备绑定/配额/群组
        ApiCode.DEVICE_TAKEN -> NetMessage(R.string.net_device_taken)
        ApiCode.NO_PERMISSION -> NetMessage(R.string.net_no_permission)
        ApiCode.SN_UNKNOWN -> NetMessage(R.string.net_sn_unknown)
        ApiCode.CAPACITY_WRONG -> NetMessage(R.string.net_capacity_wrong)
        ApiCode.SN_NOT_OWNED -> NetMessage(R.string.net_sn_not_owned)
        ApiCode.ALREADY_IN_GROUP -> NetMessage(R.string.net_already_in_group)
        ApiCode.DEVICE_IN_GROUP -> NetMessage(R.string.net_device_in_group)
        ApiCode.REQ_EXPIRED -> NetMessage(R.string.net_req_expired)
        ApiCode.MASK_DENIED -> NetMessage(R.string.net_mask_denied)
        ApiCode.GROUP_GONE -> NetMessage(R.string.net_group_gone)
        ApiCode.GROUP_FULL -> NetMessage(R.string.net_group_full)
        else -> if (failure.code in 4001..4999) NetMessage(FailureCopy.normalRes(failure.code))
                else NetMessage(R.string.net_error_generic)
    }

    /**
     * 开发者模式详情：把故障结构里非用户向的细节摊平成一行，给开发者定位用。
     * [ApiFailure.NotConfigured] 返 null；否则"k=v · k=v"。
     * message/req_id 仅此处可见（不进用户 reason 串）。
     */
    fun devDetailOf(failure: ApiFailure): String? = when (failure) {
        is ApiFailure.NotConfigured -> null
        is ApiFailure.Timeout -> "timeout" + (failure.detail?.let { "($it)" }.orEmpty())
        is ApiFailure.Network -> "network" + (failure.detail?.let { "($it)" }.orEmpty())
        is ApiFailure.Http -> listOf(
            "HTTP ${failure.status}",
            failure.reqId?.takeIf { it.isNotBlank() }?.let { "req_id=$it" },
        ).filterNotNull().joinToString(" · ")
        is ApiFailure.Malformed -> "malformed(${failure.detail})"
        is ApiFailure.Business -> listOf(
            "code=${failure.code} (${ApiCode.nameOf(failure.code)})",
            failure.message?.takeIf { it.isNotBlank() }?.let { "message=$it" },
            failure.field?.takeIf { it.isNotBlank() }?.let { "field=$it" },
            failure.retryAfterSec?.let { "retry_after=${it}s" },
            failure.reqId?.takeIf { it.isNotBlank() }?.let { "req_id=$it" },
        ).filterNotNull().joinToString(" · ")
    }

    /**
     * 取本地化后的人话。[context] 用 applicationContext 亦可（无需 Activity）。
     */
    fun reasonOf(context: Context, failure: ApiFailure): String {
        // The args list is spread as varargs into getString. The list is empty for every case
        // except the rate-limited one, so most resources are read without formatting arguments.
        val m = messageOf(failure)
        return context.getString(m.resId, *m.args.toTypedArray())
    }

    /**
     * 失败原因 + **开发者模式**下附加 [devDetailOf] 的诊断，以 " [...]" 缀在串尾。
     *
     * 默认（非开发者模式或无诊断）与 [reasonOf] 相同；诊断只缀在尾，前缀不变。
     */
    fun reasonWithDetail(context: Context, failure: ApiFailure): String {
        // The user reason is always built first, so developer mode can only add text after it and
        // never change the start.
        val base = reasonOf(context, failure)
        if (!DeveloperMode.isEnabled()) return base
        // The plain reason is returned when devDetailOf gives null (NotConfigured) or a blank
        // string. Otherwise it becomes, for example, "<reason> [HTTP 503 · req_id=abc]".
        val detail = devDetailOf(failure)?.takeIf { it.isNotBlank() } ?: return base
        return "$base [$detail]"
    }
}
