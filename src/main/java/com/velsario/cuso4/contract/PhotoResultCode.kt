/*
 * Lists photo outcomes by integer code. fromCode returns null and isKnown returns false for any
 * code outside 0..9, and both use one shared lookup map.
 */
package com.velsario.cuso4.contract

enum class PhotoResultCode(val code: Int) {
    SAVED_SINGLE(0),
    QUEUED(1),
    QUEUE_FULL(2),
    NON_IMAGE_MATERIAL(3),
    IMPORT_READ_ONLY(4),
    PORT_UNAVAILABLE(5),
    PHOTO_INVALID(6),
    PHOTO_IO_FAILED(7),
    BUSY(8),
    DUPLICATE(9);

    companion object {
        private val BY_CODE = entries.associateBy { it.code }

        @JvmStatic
        fun fromCode(code: Int): PhotoResultCode? = BY_CODE[code]

        @JvmStatic
        fun isKnown(code: Int): Boolean = code in BY_CODE
    }
}
