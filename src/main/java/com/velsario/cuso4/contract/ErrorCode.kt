/*
 * Maps each error to a stable integer code and a retryable flag. The range helpers classify an
 * error only by the numeric band its code falls in. The companion map turns a raw code back into
 * an entry.
 */
package com.velsario.cuso4.contract

import kotlin.jvm.JvmStatic

enum class ErrorCode(
    val code: Int,
    val retryable: Boolean = false,
) {
    // ===== command results
    OK(0),
    NOT_CONNECTED(1),
    DEVICE_BUSY(2, true),
    TRANSFERRING(3, true),
    REMOTE_BUSY(4, true),
    INVALID_ARGUMENT(5),
    NOT_ALLOWED(6),
    NO_LATEST_CU(7),
    FILE_CORRUPT(8),
    FILE_TOO_LARGE(9),
    LOW_BATTERY(10),
    ERASE_FAILED(11, true),
    TRANSFER_FAILED(12, true),
    TIMEOUT(13, true),
    OVER_TEMPERATURE(14, true),
    NOT_READY(15, true),
    INTERNAL(16, true),

    PROTOCOL_MISMATCH(100),
    EXT_TOO_OLD(101),
    EXT_TOO_NEW(102),
    HOST_TOO_OLD(103),
    CAPABILITY_MISSING(104),
    CALLER_REJECTED(105),
    SIGNATURE_MISMATCH(106),
    NOT_IMPLEMENTED(107),

    BUSY(108, true),
    RATE_LIMITED(109, true),
    BINDER_DEAD(110, true),
    REMOTE_EXCEPTION(111, true),
    NOT_ATTACHED(112, true),
    STALE_SEQ(113),
    DUPLICATE_REQUEST(114),
    HOST_LOST(115, true),
    EXT_LOST(116, true),
    EXT_UNRESPONSIVE(117, true),
    INVALID_STATE(118),
    UNKNOWN(119);

    /**
     * until excludes the upper bound, so this covers 100..108. BUSY (108) counts as an attach
     * error, but RATE_LIMITED (109) does not.
     */
    fun isAttachError() = code in 100 until 109

    /**
     * Covers 100..106, so NOT_IMPLEMENTED (107) is an attach error but not a negotiation error.
     */
    fun isNegotiationError() = code in 100 until 107

    /**
     * Covers 0..16, from OK through INTERNAL.
     */
    fun isCommandResult() = code in 0 until 17

    companion object {
        private val BY_CODE: Map<Int, ErrorCode> = entries.associateBy(ErrorCode::code)

        @JvmStatic
        fun fromCode(code: Int): ErrorCode = BY_CODE[code] ?: UNKNOWN

        @JvmStatic
        fun isKnown(code: Int) = code in BY_CODE

        @JvmStatic
        fun toCode(error: ErrorCode) = error.code

        @JvmStatic
        fun symbolOf(code: Int) = fromCode(code).name
    }
}
