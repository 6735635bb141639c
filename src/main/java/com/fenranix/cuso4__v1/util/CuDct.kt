/*
 * Fixed-point 8×8 DCT pair for the block codec. forward shifts samples to signed values and runs a
 * column pass, then a row pass, against the table T. inverse rebuilds pixels only from the
 * coefficients the zigzag scan reaches up to lastScanIndex. Both tally every multiply, add, shift,
 * rounding and clamp in the shared CuDctOps counters, and CuDctOps.inverseBound mirrors that
 * tally.
 */
package com.fenranix.cuso4__v1.util

/**
 * 块压缩 V3 的 8×8 定点 DCT：forward 为正变换，inverse 为反变换，运算量计入 CuDctOps。
 *
 * 正变换先减 128 去直流偏置，结果四舍五入右移 FORWARD_SHIFT 位；
 * 反变换四舍五入右移 INVERSE_SHIFT 位后加回 128，并钳到 [0, 255]。
 */
object CuDct {

    /**
     * Each pass multiplies by T scaled by 2^14, so forward holds 2^28 before its shift of 25,
     * which leaves coefficients eight times the unscaled transform; inverse's shift of 31 removes
     * that factor again. A flat block of 255 gives a DC of 8129.
     */
    const val FORWARD_SHIFT = 25
    const val INVERSE_SHIFT = 31

    // —— 8 点 DCT-II 系数（定点 i32, <<14）——
    // T[k] = round(0.5·c0(k)·cos((2n+1)kπ/16)·2^14), c0(0)=1/√2 。最大 8035。
    private val T = arrayOf(
        intArrayOf( 5793,  5793,  5793,  5793,  5793,  5793,  5793,  5793),
        intArrayOf( 8035,  6811,  4551,  1598, -1598, -4551, -6811, -8035),
        intArrayOf( 7568,  3135, -3135, -7568, -7568, -3135,  3135,  7568),
        intArrayOf( 6811, -1598, -8035, -4551,  4551,  8035,  1598, -6811),
        intArrayOf( 5793, -5793, -5793,  5793,  5793, -5793, -5793,  5793),
        intArrayOf( 4551, -8035,  1598,  6811, -6811, -1598,  8035, -4551),
        intArrayOf( 3135, -7568,  7568, -3135, -3135,  7568, -7568,  3135),
        intArrayOf( 1598, -4551,  6811, -8035,  8035, -6811,  4551, -1598)
    )

    fun forward(pixels: IntArray, out: IntArray) {
        // 读取时减 128; 先按列、再按行做一维变换, 每步运算计入 CuDctOps
        val ops = CuDctOps
        val tmp = IntArray(64)
        for (c in 0 until 8) for (k in 0 until 8) {
            val row = T[k]
            var acc = 0
            for (n in 0 until 8) {
                acc += (pixels[n * 8 + c] - 128) * row[n]
                ops.mul++
                ops.addSub++
            }
            tmp[k * 8 + c] = acc
        }
        for (r in 0 until 8) for (k in 0 until 8) {
            val row = T[k]
            var acc = 0L
            for (n in 0 until 8) {
                acc += tmp[r * 8 + n].toLong() * row[n]
                ops.mul++
                ops.addSub++
            }
            // Adding half of 2^25 before the arithmetic shift rounds to nearest, with ties going
            // up.
            out[r * 8 + k] = ((acc + (1L shl (FORWARD_SHIFT - 1))) shr FORWARD_SHIFT).toInt()
            ops.shift++
            ops.round++
        }
    }

    fun inverse(coeff: IntArray, lastScanIndex: Int, out: IntArray) {
        val ops = CuDctOps
        val tmp = IntArray(64)
        val lastScan = lastScanIndex.coerceAtMost(63)
        var colMask = 0
        // colMask records every column index (the low three bits of a zigzag position) that the
        // scan reaches; columns outside it stay zero in tmp, so the second pass skips them.
        for (i in 0..lastScan) colMask = colMask or (1 shl (CuV3Quant.ZIGZAG[i] and 7))
        // 第一遍只累加扫描范围内的非零系数; 第二遍跳过 colMask 中未出现的列
        if (lastScan >= 0) {
            for (i in 0..lastScan) {
                val r = CuV3Quant.ZIGZAG[i]
                val coef = coeff[r]
                // Zero coefficients add nothing and are skipped, so the counters can stay below
                // CuDctOps.inverseBound.
                if (coef == 0) continue
                val x = r shr 3; val v = r and 7
                val row = T[x]
                for (uu in 0 until 8) {
                    tmp[uu * 8 + v] += row[uu] * coef
                    ops.mul++
                    ops.addSub++
                }
            }
        }
        for (x in 0 until 8) {
            val base = x * 8
            for (y in 0 until 8) {
                var acc = 0L
                for (uu in 0 until 8) {
                    if (colMask and (1 shl uu) != 0) {
                        acc += tmp[base + uu].toLong() * T[uu][y]
                        ops.mul++
                        ops.addSub++
                    }
                }
                val shifted = ((acc + (1L shl (INVERSE_SHIFT - 1))) shr INVERSE_SHIFT).toInt() + 128
                out[base + y] = shifted.coerceIn(0, 255)
                ops.shift++
                ops.round++
                if (shifted < 0 || shifted > 255) ops.clamp++
            }
        }
    }
}
