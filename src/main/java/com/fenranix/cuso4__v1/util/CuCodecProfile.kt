/*
 * Packs and unpacks the header flags word: the low three bits hold a codec number, bit 7 marks
 * inter frames, bit 8 marks an I-frame, and any other set bit counts as unknown. expectedCodecFor
 * maps the first record's kind and sub-format to the codec those bits should carry, so a reader
 * can compare it with codecOf.
 */
package com.fenranix.cuso4__v1.util

/**
 * CuCodecProfile —— 帧编码身份的决策面（纯函数、零 Android 依赖）。
 *
 * flags 布局：bit0-2 codec、bit7 hasInter、bit8 hasIFrame；其余位为未知位。
 */
object CuCodecProfile {

    /** RGB565 / delta。 */
    const val CODEC_PLAIN_565 = 1

    /** Y-Cb-Cr 4:2:0。 */
    const val CODEC_YCBCR420 = 2

    /** 块压缩 V3（DCT）。 */
    const val CODEC_BLOCK_V3 = 4

    const val CODEC_UNSPECIFIED = 0

    private const val CODEC_MASK = 0b111

    private const val BIT_INTER = 1 shl 7
    private const val BIT_IFRAME = 1 shl 8

    /** codec 位 + 已定义的结构位。 */
    const val KNOWN_MASK = CODEC_MASK or BIT_INTER or BIT_IFRAME  // = 391

    fun codecName(codec: Int): String = when (codec) {
        CODEC_PLAIN_565 -> "565/DELTA"
        CODEC_YCBCR420 -> "YCbCr 4:2:0"
        CODEC_BLOCK_V3 -> "块压缩 V3（DCT, kind=4）"
        else -> "未指定($codec)"
    }

    /**
     * 由首条记录的 kind 与子格式推出应有的 codec；无法推出时返回 null。
     */
    fun expectedCodecFor(kindOfFirstRecord: Int, subFormatOfFirstRecord: Int): Int? = when (kindOfFirstRecord) {
        1, 2 -> CODEC_PLAIN_565
        3 -> if (subFormatOfFirstRecord == 1) CODEC_YCBCR420 else null
        4 -> if (subFormatOfFirstRecord == 1) CODEC_BLOCK_V3 else null
        else -> null
    }

    /** codec 与结构位 → flags。 */
    fun buildFlags(codec: Int, hasInter: Boolean): Int {
        // The I-frame bit is set on every result and the codec is cut to three bits, so codec 4
        // with hasInter gives 4 | 256 | 128 = 388.
        val base = (codec and CODEC_MASK) or BIT_IFRAME
        return if (hasInter) base or BIT_INTER else base
    }

    fun codecOf(flags: Int): Int = flags and CODEC_MASK
    fun hasIFrame(flags: Int): Boolean = flags and BIT_IFRAME != 0
    fun hasInter(flags: Int): Boolean = flags and BIT_INTER != 0

    /** 落出结构位定义之外的位。 */
    fun hasUnknownBits(flags: Int): Boolean = flags and KNOWN_MASK.inv() != 0
}
