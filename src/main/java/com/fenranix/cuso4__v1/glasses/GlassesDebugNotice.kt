/*
 * Debug notices, each pairing a lowercase id with the string resource shown as its text.
 */
package com.fenranix.cuso4__v1.glasses

import androidx.annotation.StringRes
import com.fenranix.cuso4__v1.R

enum class GlassesDebugNotice(val id: String, @param:StringRes val textRes: Int) {
    LOW_BATTERY("low_battery", R.string.glasses_notice_low_battery),
    GENERATED("generated", R.string.glasses_notice_generated_ready),
    ERROR("error", R.string.glasses_error_generic),
    PHOTO("photo", R.string.glasses_photo_saved);

    companion object {
        /**
         * Input is trimmed and lowercased before comparing ids, so "PHOTO" finds PHOTO; null or
         * unknown input yields null.
         */
        fun fromId(raw: String?): GlassesDebugNotice? =
            entries.firstOrNull { it.id == raw?.trim()?.lowercase() }
    }
}
