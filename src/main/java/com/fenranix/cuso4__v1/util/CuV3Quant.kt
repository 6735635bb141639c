package com.fenranix.cuso4__v1.util

/**
 * 块压缩 V3 的量化规则，编码端 [CuBlockEncoder] 与解码端 [CuBlockDecoder] 共用。
 *
 * 系数下标为自然序 v·8+u（v 纵向频率，u 横向频率）；[ZIGZAG] 把扫描序号映射到自然序。
 * 每块按能量分到 4 档之一，档的 q 由 [tierTable] 从 qscale 推出（非递减，写进帧头）；
 * 系数步长 = 基准矩阵 × q / 16，至少 1。
 */
internal object CuV3Quant {

    /** 扫描序号 → 自然序下标（8×8 之字形）。 */
    val ZIGZAG = intArrayOf(
        0, 1, 8, 16, 9, 2, 3, 10,
        17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34,
        27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36,
        29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46,
        53, 60, 61, 54, 47, 55, 62, 63,
    )

    // 亮度 / 色度基准矩阵（自然序）。
    private val LUMA = intArrayOf(
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99,
    )
    private val CHROMA = intArrayOf(
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
    )

    /** 4 档（能量由低到高）相对 qscale 的倍率，×4：平坦块量化更细，纹理块更粗。 */
    private val TIER_SCALE_X4 = intArrayOf(3, 4, 5, 6)

    /** qscale（1..255）→ 4 档 q，各在 1..255 且非递减。 */
    fun tierTable(qscaleBase: Int): IntArray =
        IntArray(4) { t -> ((qscaleBase * TIER_SCALE_X4[t] + 2) / 4).coerceIn(1, 255) }

    /** 自然序下标 [index] 在档 q 为 [q] 时的量化步长。 */
    fun stepOf(index: Int, q: Int, isLuma: Boolean): Int {
        val base = if (isLuma) LUMA[index] else CHROMA[index]
        return ((base * q + 8) / 16).coerceAtLeast(1)
    }

    /** 四舍五入到最近的级（正负对称）。 */
    fun quantize(coeff: Int, step: Int): Int =
        if (coeff >= 0) (coeff + step / 2) / step else -((-coeff + step / 2) / step)

    fun dequantize(level: Int, step: Int): Int = level * step
}
