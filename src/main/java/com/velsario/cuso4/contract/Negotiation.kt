/*
 * Pairs an ErrorCode with capability masks; ok holds only for OK, and supports tests
 * negotiatedCaps.
 */
package com.velsario.cuso4.contract

data class Negotiation(
    val code: ErrorCode,
    val negotiatedCaps: Int,
    val missingCaps: Int,
) {
    val ok: Boolean
        get() = code == ErrorCode.OK

    fun supports(cap: Int) = Contract.hasCap(negotiatedCaps, cap)
}
