package com.fenranix.cuso4__v1.net

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.util.DeveloperMode

/**
 * Maps [ApiCode] values to **normal-mode** localized copy. Developer mode
 * never changes these texts (it just appends the debug detail via
 * [devicePrefix] / [devDetail]).
 */
object FailureCopy {

    /**
     * A null code, or any code outside 4001–4010, maps to the generic failure text. A new server
     * code therefore shows generic copy until a branch for it is added here.
     */
    fun normalRes(code: Int?): Int = when (code) {
        ApiCode.EXEC_DEVICE_OFFLINE -> R.string.remote_fail_offline
        ApiCode.EXEC_DEVICE_BUSY -> R.string.remote_fail_busy
        ApiCode.EXEC_LOW_BATTERY -> R.string.remote_fail_low_battery
        ApiCode.EXEC_ERASE_FAILED -> R.string.remote_fail_storage
        ApiCode.EXEC_TRANSFER_FAILED -> R.string.remote_fail_transfer
        ApiCode.EXEC_BLOB_CHECKSUM -> R.string.remote_fail_check
        ApiCode.EXEC_NO_LOCAL_SPACE -> R.string.remote_fail_no_space
        ApiCode.EXEC_CMD_EXPIRED -> R.string.remote_fail_expired
        ApiCode.EXEC_AGENT_OFF -> R.string.remote_fail_agent_off
        ApiCode.EXEC_BLOB_TOO_BIG -> R.string.remote_fail_too_large
        else -> R.string.remote_fail_generic
    }

    /**
     * Developer-mode debug suffix for a failure: the server's text plus
     * `code=NNNN (name)`, blank parts left out.
     */
    fun devDetail(errorCode: Int?, errorText: String?): String =
        listOf(
            errorText?.trim().orEmpty(),
            errorCode?.let { "code=$it (${ApiCode.nameOf(it)})" }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" · ")

    /** Developer-mode device-identity prefix (SN only). */
    fun devicePrefix(sn: Long): String =
        if (DeveloperMode.isEnabled()) "$sn " else ""
}
