/*
 * Encodes a 240x240 luma plane and two 120x120 chroma planes with the frame flag true at settings
 * 2 and 64, and expects 64 to yield fewer bytes. It then decodes the 2 version and bounds every
 * pixel's error at 3. Finally it feeds the same planes through the same encoder with the flag
 * false, as a P frame, and expects no coded block.
 */
package com.fenranix.cuso4__v1.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

/** A compressed (kind 4) frame decodes back to its planes within the quantisation error. */
class CuBlockCodecTest {

    /**
     * Fills the plane row by row, passing column then row. Every value used here stays within
     * 0..255, e.g. luma peaks at (239+239)/3+20 = 179, so toByte never wraps.
     */
    private fun plane(w: Int, h: Int, f: (Int, Int) -> Int) = ByteArray(w * h) { f(it % w, it / w).toByte() }

    @Test
    fun frameRoundTripsWithinQuantisationErrorAndCoarserIsSmaller() {
        val y = plane(240, 240) { x, r -> (x + r) / 3 + if ((x / 16 + r / 16) % 2 == 0) 20 else 0 }
        val cb = plane(120, 120) { x, _ -> 64 + x }
        val cr = plane(120, 120) { _, r -> 200 - r }
        val encoder = CuBlockEncoder(parallelism = 1)
        val fine = encoder.encodeFrame(y, cb, cr, true, 2, Int.MAX_VALUE)!!
        val coarse = CuBlockEncoder(parallelism = 1).encodeFrame(y, cb, cr, true, 64, Int.MAX_VALUE)!!
        assertTrue("${coarse.size} < ${fine.size}", coarse.size < fine.size)

        val frame = CuBlockDecoder.parse(fine)!!
        val outY = ByteArray(240 * 240); val outCb = ByteArray(120 * 120); val outCr = ByteArray(120 * 120)
        assertTrue(CuBlockDecoder.decodeInto(frame, fine, outY, outCb, outCr))
        for ((src, out) in listOf(y to outY, cb to outCb, cr to outCr)) {
            val worst = src.indices.maxOf { abs((src[it].toInt() and 0xFF) - (out[it].toInt() and 0xFF)) }
            assertTrue("worst pixel error $worst", worst <= 3)
        }
        // An unchanged P frame after it codes no block.
        assertEquals(true, CuEncoder.isZeroMaskPFrame(encoder.encodeFrame(y, cb, cr, false, 2, Int.MAX_VALUE)!!))
    }
}
