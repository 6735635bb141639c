/*
 * Two capture modes, each parsed back from a stored string id.
 */
package com.fenranix.cuso4__v1.glasses

enum class GlassesCaptureMode(val id: String) {
    SINGLE("single"),
    MULTI("multi");

    companion object {
        /**
         * Trims and lowercases first, so " Multi " gives MULTI; the Chinese labels also match, and
         * anything else, including null, gives null.
         */
        fun fromId(raw: String?): GlassesCaptureMode? =
            when (raw?.trim()?.lowercase()) {
                SINGLE.id, "单张" -> SINGLE
                MULTI.id, "多张" -> MULTI
                else -> null
            }
    }
}
