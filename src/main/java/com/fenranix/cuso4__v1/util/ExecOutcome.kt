package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.CmdApi

/**
 * Result of one command execution: the report state plus an optional error
 * code and error text.
 */
data class ExecOutcome(
    val state: CmdApi.ReportState,
    val errorCode: Int? = null,
    val errorText: String? = null,
) {
    /**
     * Only OK counts as success; every other state is not ok.
     */
    val ok: Boolean get() = state == CmdApi.ReportState.OK
}
