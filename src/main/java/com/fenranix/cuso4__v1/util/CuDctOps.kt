/*
 * Process-wide counters for the arithmetic CuDct performs. Callers reset them, run transforms,
 * then read snapshot or total, and inverseBound predicts the most that one CuDct.inverse call can
 * add for a given scan length.
 */
package com.fenranix.cuso4__v1.util

/**
 * DCT 加减乘运算量统计: 乘、加减、移位、除、钳位、舍入各一个计数器。
 */
object CuDctOps {

    var mul: Long = 0
    var addSub: Long = 0
    var shift: Long = 0
    var div: Long = 0
    var clamp: Long = 0
    var round: Long = 0

    fun reset() { mul = 0; addSub = 0; shift = 0; div = 0; clamp = 0; round = 0 }
    fun snapshot() = longArrayOf(mul, addSub, shift, div, clamp, round)
    fun total(): Long = mul + addSub + shift + div + clamp + round

    /**
     * CuDct.inverse 在给定 lastScanIndex 下计入的运算量上界:
     * 系数累加与有效列累加的乘、加减各一份, 另加移位、舍入、钳位各 64 次。
     */
    fun inverseBound(lastScanIndex: Int): Long {
        val s = lastScanIndex.coerceAtMost(63)
        if (s < 0) return 0L
        var actiColMask = 0
        for (i in 0..s) actiColMask = actiColMask or (1 shl (CuV3Quant.ZIGZAG[i] and 7))
        // Example: lastScanIndex 0 reaches exactly one column, giving (8 + 64)·2 + 192 = 336.
        return ((s + 1) * 8L + Integer.bitCount(actiColMask) * 64L) * 2L + 192L
    }
}
