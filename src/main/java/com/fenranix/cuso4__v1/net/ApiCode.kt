/*
 * Classifies the integer error codes carried in API envelopes, which are grouped by thousands:
 * 1xxx for service, 2xxx for account, 3xxx for device group and 4xxx for execution. kindOf reduces
 * a code to a coarse Kind for UI decisions, nameOf gives a lowercase name for logs, and
 * isRetryable flags the service codes worth retrying. All three functions are pure and share only
 * these constants, so they can be called in any order. ApiEnvelope uses OK, RATE_LIMITED and
 * SERVER_ERROR when deciding a response, and ApiFailure.describe prints nameOf beside the raw
 * code.
 */
package com.fenranix.cuso4__v1.net

/**
 * 错误码表 — 整数 code 驱动所有错误 UI（字符串 message 仅展示 / 日志）。
 *
 * 命名区间：2xxx 账号 / 3xxx 设备组 / 4xxx 执行反馈 / 1xxx 服务与通用。
 * 未知码归入 `Kind.UNKNOWN`；`nameOf()` 对未列出的码回退返回 `code_<n>`。
 */
object ApiCode {

    /**
     * This is the only member of ApiEnvelope.decide's default acceptCodes, so a 2xx envelope with
     * code 0 is returned as success.
     */
    const val OK = 0

    // —— 通用 / 服务（1xxx）——
    const val SERVER_ERROR = 1000
    const val MAINTENANCE = 1002
    /**
     * ApiEnvelope.decide raises this code for HTTP 429 unless the caller accepts it, and it is the
     * only code that kindOf maps to RETRY_LATER.
     */
    const val RATE_LIMITED = 1003
    /**
     * Like MAIL_FAILED, this code has no case of its own in kindOf, so it falls to the 1000..1999
     * range and reads as SERVER_SIDE, while isRetryable returns false for it.
     */
    const val BAD_PARAM = 1004
    const val MAIL_FAILED = 1005
    /** 客户端版本过旧 → 需要升级。 */
    const val CLIENT_TOO_OLD = 1001

    // —— 账号（2xxx）——
    const val TOKEN_INVALID = 2001
    const val BAD_CREDENTIALS = 2002
    const val USERNAME_TAKEN = 2003
    const val EMAIL_TAKEN = 2004
    const val BAD_AUTH_CODE = 2005
    const val AUTH_CODE_EXPIRED = 2006
    const val AUTH_CODE_COOLDOWN = 2007
    const val ACCOUNT_DISABLED = 2008
    /** 邮箱尚未验证；与一般 BAD_CREDENTIALS 区分。 */
    const val EMAIL_NOT_VERIFIED = 2010
    /** 账号被锁定 → 稍后重试。 */
    const val LOCKED = 2009

    // —— 设备组（3xxx）——
    const val DEVICE_TAKEN = 3001
    const val NO_PERMISSION = 3002
    const val SN_UNKNOWN = 3003
    const val CAPACITY_WRONG = 3004
    const val SN_NOT_OWNED = 3005
    const val ALREADY_IN_GROUP = 3010
    const val DEVICE_IN_GROUP = 3011
    /** 加组请求已过期。 */
    const val REQ_EXPIRED = 3012
    /** mask 越权。 */
    const val MASK_DENIED = 3013
    /** 目标组已不存在。 */
    const val GROUP_GONE = 3014
    /** 组成员已满。 */
    const val GROUP_FULL = 3015

    // —— 执行反馈（4xxx）——
    const val EXEC_DEVICE_OFFLINE = 4001
    const val EXEC_DEVICE_BUSY = 4002
    const val EXEC_LOW_BATTERY = 4003
    const val EXEC_ERASE_FAILED = 4004
    const val EXEC_TRANSFER_FAILED = 4005
    const val EXEC_BLOB_CHECKSUM = 4006
    const val EXEC_NO_LOCAL_SPACE = 4007
    /** 命令已过期。 */
    const val EXEC_CMD_EXPIRED = 4008
    /** 执行端开关关闭。 */
    const val EXEC_AGENT_OFF = 4009
    /** blob 超出大小限制。 */
    const val EXEC_BLOB_TOO_BIG = 4010

    /** 把 code 归到一个粗粒度类别。未知码回 [Kind.UNKNOWN]。 */
    enum class Kind { OK, SERVER_SIDE, RETRY_LATER, CLIENT_TOO_OLD, AUTH_EXPIRED, ACCOUNT, DEVICE_GROUP, EXEC, UNKNOWN }

    /**
     * The when takes the first matching branch, so the single-code cases must stay above the
     * ranges; for example, 2001 hits TOKEN_INVALID and yields AUTH_EXPIRED before 2001..2999 can
     * make it ACCOUNT. Codes in the gaps, such as 2000, 3000 and 4000, match no branch and give
     * UNKNOWN, as do negative codes like the -1 that ApiEnvelope reads when the code field cannot
     * be taken as a number.
     */
    fun kindOf(code: Int): Kind = when (code) {
        OK -> Kind.OK
        MAINTENANCE, SERVER_ERROR -> Kind.SERVER_SIDE
        RATE_LIMITED -> Kind.RETRY_LATER
        // 1001：CLIENT_TOO_OLD 单独归类，不与其他 1xxx 通用码混归。
        CLIENT_TOO_OLD -> Kind.CLIENT_TOO_OLD
        TOKEN_INVALID -> Kind.AUTH_EXPIRED
        in 2001..2999 -> Kind.ACCOUNT
        in 3001..3999 -> Kind.DEVICE_GROUP
        in 4001..4999 -> Kind.EXEC
        in 1000..1999 -> Kind.SERVER_SIDE
        else -> Kind.UNKNOWN
    }

    /** 日志 / 调试用的码名。 */
    fun nameOf(code: Int): String = when (code) {
        OK -> "ok"
        SERVER_ERROR -> "server_error"
        MAINTENANCE -> "maintenance"
        RATE_LIMITED -> "rate_limited"
        BAD_PARAM -> "bad_param"
        MAIL_FAILED -> "mail_failed"
        CLIENT_TOO_OLD -> "client_too_old"
        TOKEN_INVALID -> "token_invalid"
        BAD_CREDENTIALS -> "bad_credentials"
        USERNAME_TAKEN -> "username_taken"
        EMAIL_TAKEN -> "email_taken"
        BAD_AUTH_CODE -> "bad_auth_code"
        AUTH_CODE_EXPIRED -> "auth_code_expired"
        AUTH_CODE_COOLDOWN -> "auth_code_cooldown"
        ACCOUNT_DISABLED -> "account_disabled"
        LOCKED -> "locked"
        EMAIL_NOT_VERIFIED -> "email_not_verified"
        DEVICE_TAKEN -> "device_taken"
        NO_PERMISSION -> "no_permission"
        SN_UNKNOWN -> "sn_unknown"
        CAPACITY_WRONG -> "capacity_wrong"
        SN_NOT_OWNED -> "sn_not_owned"
        ALREADY_IN_GROUP -> "already_in_group"
        DEVICE_IN_GROUP -> "device_in_group"
        REQ_EXPIRED -> "req_expired"
        MASK_DENIED -> "mask_denied"
        GROUP_GONE -> "group_gone"
        GROUP_FULL -> "group_full"
        EXEC_DEVICE_OFFLINE -> "exec_device_offline"
        EXEC_DEVICE_BUSY -> "exec_device_busy"
        EXEC_LOW_BATTERY -> "exec_low_battery"
        EXEC_ERASE_FAILED -> "exec_erase_failed"
        EXEC_TRANSFER_FAILED -> "exec_transfer_failed"
        EXEC_BLOB_CHECKSUM -> "exec_blob_checksum"
        EXEC_NO_LOCAL_SPACE -> "exec_no_local_space"
        EXEC_CMD_EXPIRED -> "exec_cmd_expired"
        EXEC_AGENT_OFF -> "exec_agent_off"
        // An unlisted code such as 4011 is logged as "code_4011", so a new constant needs its own
        // branch here to get a readable name.
        EXEC_BLOB_TOO_BIG -> "exec_blob_too_big"
        else -> "code_$code"
    }

    /** 是否"该重试"（1000 / 1002 / 1003）。 */
    fun isRetryable(code: Int): Boolean = code == SERVER_ERROR || code == MAINTENANCE || code == RATE_LIMITED
}
