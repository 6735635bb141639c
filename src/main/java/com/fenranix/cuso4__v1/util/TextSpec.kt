package com.fenranix.cuso4__v1.util

/**
 * A single text source with its styling and playback settings.
 *
 * [mode] selects the playback structure:
 *  - [TextTimeline.Mode.PAGE]   : page-by-page (default)
 *  - [TextTimeline.Mode.SCROLL] : scrolling marquee
 */
data class TextSpec(
    val text: String = "",
    val mode: TextTimeline.Mode = TextTimeline.Mode.PAGE,
    /** Glyph height in px. */
    val fontSizePx: Int = DEFAULT_PAGE_FONT_PX,
    val textColorArgb: Int = WHITE,
    val backgroundArgb: Int = BLACK,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val fontFamily: FontFamily = FontFamily.SANS,
    val align: TextAlign = TextAlign.CENTER,
    val direction: TextTimeline.Direction = TextTimeline.Direction.LEFT,
    /** Scroll speed in px per second. */
    val speedPxPerSec: Int = 40,
    val seamless: Boolean = true,
    val typing: Boolean = false,
    val stayDelayMs: Long = DEFAULT_STAY_DELAY_MS,
    val format: TextFormat = TextFormat.V3_COMPRESSED,
) {
    companion object {
        const val DEFAULT_PAGE_FONT_PX = 32
        const val DEFAULT_SCROLL_FONT_PX = 48
        /**
         * 0xFFFFFFFF does not fit in an Int and wraps to -1, so encode writes the colour as signed
         * decimal.
         */
        const val WHITE = 0xFFFFFFFF.toInt()
        const val BLACK = 0xFF000000.toInt()
        const val DEFAULT_STAY_DELAY_MS: Long = 1000L
        /** Maximum number of stored text presets. */
        const val MAX_TEXT_PRESETS = 8

        /** Replaces line breaks with spaces so the text scrolls as a single line. */
        fun scrollTextOf(raw: String): String = raw
            .replace("\r\n", " ")
            .replace('\n', ' ')
            .replace('\r', ' ')

        /**
         * Returns V3_COMPRESSED on every call.
         */
        fun autoFormat(): TextFormat = TextFormat.V3_COMPRESSED

        const val FIRMWARE_DECODES_V3_KIND4 = true

        /** Normalize the preset list: replace CR/LF with spaces, trim, drop
         *  empties, dedupe (preserving order), cap at [MAX_TEXT_PRESETS]. */
        fun sanitizePresets(presets: List<String>): List<String> = presets
            .asSequence()
            .map { it.replace('\n', ' ').replace('\r', ' ').trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_TEXT_PRESETS)
            .toList()

        private const val VERSION = 1
        private const val SEP = '\u0001'   // field separator (escaped inside text)
        /**
         * encodeEsc must replace ESC before the other characters. Otherwise the ESC it inserts for
         * SEP and CR/LF would be escaped a second time.
         */
        private const val ESC = '\u0002'   // escape char

        // Escape the escape char, the field separator and CR/LF inside the text.
        private fun encodeEsc(s: String) = s
            .replace("$ESC", "${ESC}e")
            .replace("$SEP", "${ESC}s")
            .replace("\n", "${ESC}n")
            .replace("\r", "${ESC}r")

        /**
         * Reverses encodeEsc. For example, ESC followed by 'n' becomes '\n'. An unknown letter
         * after ESC is kept without the ESC.
         */
        private fun decodeUnesc(s: String): String = buildString(s.length) {
            var i = 0
            while (i < s.length) {
                val c = s[i]
                // A lone ESC as the last character has no letter after it, so it is copied through
                // unchanged.
                if (c == ESC && i + 1 < s.length) {
                    when (s[i + 1]) {
                        'e' -> append(ESC)
                        's' -> append(SEP)
                        'n' -> append('\n')
                        'r' -> append('\r')
                        else -> append(s[i + 1])
                    }
                    // Consumes both the ESC and its letter, so an escaped ESC is never read as the
                    // start of another escape.
                    i += 2
                } else {
                    append(c); i++
                }
            }
        }

        /** Serializes as a version-prefixed list of fields joined by [SEP]. */
        fun encode(spec: TextSpec): String = listOf(
            VERSION.toString(),
            encodeEsc(spec.text),
            spec.mode.name,
            spec.fontSizePx.toString(),
            spec.textColorArgb.toString(),
            spec.backgroundArgb.toString(),
            if (spec.bold) "1" else "0",
            if (spec.italic) "1" else "0",
            spec.fontFamily.name,
            spec.align.name,
            spec.direction.name,
            spec.speedPxPerSec.toString(),
            if (spec.seamless) "1" else "0",
            if (spec.typing) "1" else "0",
            spec.stayDelayMs.toString(),
            spec.format.name,
        ).joinToString(SEP.toString())

        fun decode(encoded: String?): TextSpec? {
            if (encoded.isNullOrEmpty()) return null
            // Only the text field can contain SEP, and encodeEsc escapes it there, so encode's
            // output splits into exactly 16 parts. Any fields past the 16th are ignored.
            val parts = encoded.split(SEP)
            // Strings with fewer fields or another version are rejected.
            if (parts.size < 16 || parts[0].toIntOrNull() != VERSION) return null
            // A bad number or an unknown enum name makes the whole spec null. An unknown font
            // family is the one exception and falls back to SANS.
            return try {
                TextSpec(
                    text = decodeUnesc(parts[1]),
                    mode = TextTimeline.Mode.valueOf(parts[2]),
                    fontSizePx = parts[3].toInt(),
                    textColorArgb = parts[4].toInt(),
                    backgroundArgb = parts[5].toInt(),
                    bold = parts[6] == "1",
                    italic = parts[7] == "1",
                    fontFamily = runCatching { FontFamily.valueOf(parts[8]) }
                        .getOrDefault(FontFamily.SANS),
                    align = TextAlign.valueOf(parts[9]),
                    direction = TextTimeline.Direction.valueOf(parts[10]),
                    speedPxPerSec = parts[11].toInt(),
                    seamless = parts[12] == "1",
                    typing = parts[13] == "1",
                    stayDelayMs = parts[14].toLong(),
                    format = TextFormat.valueOf(parts[15]),
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
