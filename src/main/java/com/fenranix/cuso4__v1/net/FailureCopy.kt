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
        4001 -> R.string.remote_fail_offline
        4002 -> R.string.remote_fail_busy
        4003 -> R.string.remote_fail_low_battery
        4004 -> R.string.remote_fail_storage
        4005 -> R.string.remote_fail_transfer
        4006 -> R.string.remote_fail_check
        4007 -> R.string.remote_fail_no_space
        4008 -> R.string.remote_fail_expired
        4009 -> R.string.remote_fail_agent_off
        4010 -> R.string.remote_fail_too_large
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
