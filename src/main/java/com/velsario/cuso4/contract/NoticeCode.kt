/*
 * Turns integer notice codes and error results into a fixed set of notices, each carrying a
 * fullScreen flag. Callers decode an integer with fromCode or convert an ErrorCode with fromError.
 */
package com.velsario.cuso4.contract

enum class NoticeCode(val code: Int, val fullScreen: Boolean) {
    SENT(1, false),
    SEND_FAILED(2, true),
    ERASE_FAILED(3, true),
    NO_FILE(4, true),
    FILE_BROKEN(5, true),
    FILE_TOO_BIG(6, true),
    LOW_BATTERY(7, true),
    NOT_CONNECTED(8, true),
    TRANSFERRING(9, false),
    REMOTE_OCCUPIED(10, false),
    DEVICE_BUSY(11, false),
    GENERATED(12, true),
    GENERATE_FAILED(13, true),
    QUEUE_FULL(14, true),
    OTHER_MATERIAL(15, true),
    IMPORTED_READ_ONLY(16, true),
    QUEUE_PORT_UNAVAILABLE(17, true),
    PHOTO_BAD(18, true),
    PHOTO_SAVED(19, false),
    PHOTO_ADDED(20, false);

    companion object {
        /**
         * The map is built once from entries. Each code is distinct, so fromCode returns a notice
         * for 1..20 and null for any other code.
         */
        private val BY_CODE = entries.associateBy { it.code }

        @JvmStatic
        fun fromCode(code: Int): NoticeCode? = BY_CODE[code]

        @JvmStatic
        fun fromError(error: ErrorCode): NoticeCode = when (error) {
            ErrorCode.OK -> SENT
            ErrorCode.NOT_CONNECTED -> NOT_CONNECTED
            ErrorCode.BUSY -> DEVICE_BUSY
            ErrorCode.NOT_READY -> DEVICE_BUSY
            ErrorCode.DEVICE_BUSY -> DEVICE_BUSY
            ErrorCode.TRANSFERRING -> TRANSFERRING
            ErrorCode.REMOTE_BUSY -> REMOTE_OCCUPIED
            ErrorCode.NO_LATEST_CU -> NO_FILE
            ErrorCode.FILE_CORRUPT -> FILE_BROKEN
            ErrorCode.FILE_TOO_LARGE -> FILE_TOO_BIG
            ErrorCode.LOW_BATTERY -> LOW_BATTERY
            ErrorCode.ERASE_FAILED -> ERASE_FAILED
            ErrorCode.TRANSFER_FAILED -> SEND_FAILED
            ErrorCode.OVER_TEMPERATURE -> GENERATE_FAILED
            else -> GENERATE_FAILED
        }
    }
}
