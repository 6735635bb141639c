package com.fenranix.cuso4__v1.util

/**
 * 块几何: 块序号与平面、行列、字节偏移之间的换算, 编码与解码共用此处定义。
 *
 * 布局:
 *   · 三张整面连续平面: Y 240×240 | Cb 120×120 | Cr 120×120。
 *   · 块序号 [0, 900) 为亮度, 每行 30 块; 其后为色度, 每 30 块一行,
 *     前 15 块属 Cb、后 15 块属 Cr。
 *   · 块 k 占 8 行、起点 base = offsetOf(k)。
 */
object CuBlockGeometry {

    // ————————— 平面尺寸 —————————
    const val WIDTH = 240
    const val HEIGHT = 240
    const val BLOCKS_PER_ROW = 45
    const val ROW_COUNT = 30
    const val LUMA_BLOCKS = 900
    const val CHROMA_BLOCKS = 450                              // 两个色度平面合计
    const val BLOCK_COUNT = LUMA_BLOCKS + CHROMA_BLOCKS       // 1350

    // ————————— 协议常量 —————————
    const val HEADER_BYTES = 179
    const val BLOCKS_PER_SIDE = 30       // DCT 网格边长
    /**
     * 1350 bits need 168.75 bytes, so 169 are used; the last byte carries only 1350 − 168×8 = 6
     * bits.
     */
    const val MASK_BYTES = 169           // 每块 1 bit, 共 1350 bit
    /**
     * 63 is 0b111111, the six low bits. Any higher bit in the final mask byte has no block behind
     * it.
     */
    const val MASK_LAST_BYTE_ALLOWED = 63 // 末字节只用低 6 位

    // ————————— 每行运算量 —————————
    /** 每行的固定运算量 */
    const val ROW_FIXED_OPS = 14600L
    /** 每行运算量下限: 45 块各按 inverseBound(0) 计, 加固定运算量 */
    val ROW_OPS_FLOOR = BLOCKS_PER_ROW * CuDctOps.inverseBound(0) + ROW_FIXED_OPS

    /** 块在所属平面内的起始字节偏移 */
    fun offsetOf(block: Int): Int =
        if (block < LUMA_BLOCKS) {
            (block / BLOCKS_PER_SIDE) * (8 * WIDTH) + (block % BLOCKS_PER_SIDE) * 8
        } else {
            // Chroma blocks count from 0 again. Each grid row holds 15 Cb blocks, then 15 Cr
            // blocks, so col % 15 is the column inside either plane. Example: block 945 gives
            // c=45, row 1, col 15, which is Cr, and offset 1×8×120 + 0 = 960.
            val c = block - LUMA_BLOCKS
            val row = c / BLOCKS_PER_SIDE
            val col = c % BLOCKS_PER_SIDE
            // Cb and Cr share stride 120, so strideOf(1) also serves Cr.
            row * 8 * strideOf(1) + (col % 15) * 8
        }

    /** 块的网格行坐标 */
    fun gridRowOf(block: Int): Int =
        if (block < LUMA_BLOCKS) block / BLOCKS_PER_SIDE
        else (block - LUMA_BLOCKS) / BLOCKS_PER_SIDE

    /** 块的平面列坐标: 亮度 ∈ [0, 30), 色度 ∈ [0, 15) */
    fun planeColOf(block: Int): Int =
        if (block < LUMA_BLOCKS) block % BLOCKS_PER_SIDE else (block - LUMA_BLOCKS) % 15

    /** block 的平面索引(0=Y 1=Cb 2=Cr): 色度区每行前 15 块为 Cb、后 15 块为 Cr */
    fun planeOf(block: Int): Int = when {
        block < LUMA_BLOCKS -> 0
        (block - LUMA_BLOCKS) % BLOCKS_PER_SIDE < 15 -> 1
        else -> 2
    }

    /** 平面字节大小 */
    fun planeBytes(plane: Int): Int = if (plane == 0) WIDTH * HEIGHT else (WIDTH / 2) * (HEIGHT / 2)

    fun strideOf(plane: Int): Int = if (plane == 0) WIDTH else WIDTH / 2

    /**
     * 三个平面长度都不小于所需时返回 true, 否则返回 false。
     */
    fun planesUsable(y: ByteArray, cb: ByteArray, cr: ByteArray): Boolean =
        y.size >= WIDTH * HEIGHT && cb.size >= (WIDTH / 2) * (HEIGHT / 2) && cr.size >= (WIDTH / 2) * (HEIGHT / 2)

    /**
     * 检查块读取窗是否落在平面内: 下界为 base(若含上邻行且块不在第 0 行, 则为
     * base - stride), 上界为 base + stride*7 + 7; 越界时抛 IllegalArgumentException。
     * @param plane 平面索引 0=Y 1=Cb 2=Cr; k 与 where 仅供报错定位。
     * @param withNeighbours 是否把上一行也算进读取窗。
     */
    fun requireBlockWindow(plane: Int, base: Int, stride: Int, k: Int, where: String,
                           withNeighbours: Boolean) {
        val size = planeBytes(plane)
        // The row above is only counted when one exists. At grid row 0, base − stride would fall
        // before the plane.
        val lo = if (withNeighbours && gridRowOf(k) > 0) base - stride else base
        // This is the last byte of the 8×8 block: seven rows down plus seven columns. For luma
        // block 0 it is 0 + 240×7 + 7 = 1687, below 57600.
        val hi = base + stride * 7 + 7
        require(lo >= 0 && hi < size) {
            "block window outside plane: where=$where k=$k plane=$plane planeCol=${planeColOf(k)} " +
                "base=$base stride=$stride lo=$lo hi=$hi size=$size"
        }
    }
}
