/*
 * Builds a cache key from the rendering fields of a TextSpec plus the generation tier. Each value
 * is written as key=length:value;, for example "text=3:a;b;" for the text "a;b", so values that
 * contain '=' or ';' cannot blur field boundaries.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants

/**
 * 生成 [TextSpec] 的稳定缓存 key；每个字段值带长度前缀。
 */
internal fun textProbeKey(spec: TextSpec, tier: BLEConstants.GenTier): String =
    buildString(96) {
        appendField("text", spec.text)
        appendField("mode", spec.mode.name)
        appendField("size", spec.fontSizePx)
        appendField("bold", spec.bold)
        appendField("italic", spec.italic)
        appendField("family", spec.fontFamily.name)
        appendField("", spec.textColorArgb)
        appendField("", spec.backgroundArgb)
        appendField("align", spec.align.name)
        appendField("typing", spec.typing)
        // Scroll-only fields join the key only in SCROLL mode, so they do not split cache entries
        // for other modes.
        if (spec.mode == TextTimeline.Mode.SCROLL) {
            appendField("dir", spec.direction.name)
            appendField("seamless", spec.seamless)
            appendField("speed", spec.speedPxPerSec)
        }
        appendField("tier", tier.code)
    }

private fun StringBuilder.appendField(key: String, value: Any) {
    val encoded = value.toString()
    append(key).append('=').append(encoded.length).append(':').append(encoded).append(';')
}
