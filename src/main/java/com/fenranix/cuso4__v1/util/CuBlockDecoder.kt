package com.fenranix.cuso4__v1.util

/**
 * Decodes one v1 block payload into three planes (luma blocks k in [0,900),
 * chroma blocks [900,1350)) and validates it strictly: any wire violation
 * => whole frame rejected. Worst-case ops accounting is computed from the
 * parsed lastScan values via [CuDctOps.inverseBound].
 */
object CuBlockDecoder {

    class Frame(
        val isI: Boolean,
        val tierQ: IntArray,      // [4]
        val qscaleBase: Int,
        val refDelta: Int,
        val mask: ByteArray,      // [169] bit (k and 7) of byte k/8
        val lastScanOf: IntArray, // [1350]; -1 for non-coded blocks
        val codedBlocks: Int,
        val totalAc: Int,
        val opsBound: Long
    )

    /**
     * Worst ops of any single row of this frame: 30 rows of 45 blocks, each row
     * starting from a fixed base cost plus the inverse bound of every coded block.
     * Derived purely from the parsed lastScan values.
     */
    fun worstRowOps(frame: Frame): Long {
        var worst = 0L
        /**
         * 30 rows of 45 blocks cover all 1350 blocks, luma rows first, then chroma.
         */
        for (mbRow in 0..29) {
            var ops = 14600L
            for (c in 0..44) {
                val ls = frame.lastScanOf[mbRow * 45 + c]
                if (ls >= 0) ops += CuDctOps.inverseBound(ls)
            }
            if (ops > worst) worst = ops
        }
        return worst
    }

    fun parse(payload: ByteArray): Frame? {
        // 179 is a 10-byte header plus a 169-byte mask, so even a frame with no coded blocks needs
        // this length.
        if (payload.size < 179) return null
        if ((payload[0].toInt() and 0xFF) != 1) return null
        if ((payload[1].toInt() and 0xFE) != 0) return null // reserved flag bits
        val isI = (payload[1].toInt() and 0x01) != 0
        val tierQ = IntArray(4) { payload[2 + it].toInt() and 0xFF }
        for (i in 1 until 4) {
            if (tierQ[i] < tierQ[i - 1]) return null // non-decreasing
        }
        val qscaleBase = ((payload[6].toInt() and 0xFF) shl 8) or (payload[7].toInt() and 0xFF)
        // Only 1..255 is accepted, so the high byte must be zero.
        if (qscaleBase !in 1..255) return null
        val refDelta = ((payload[8].toInt() and 0xFF) shl 8) or (payload[9].toInt() and 0xFF)
        if (isI && refDelta != 0) return null
        if (!isI && refDelta != 1) return null

        val mask = payload.copyOfRange(10, 10 + 169)
        // Bits 6 and 7 of mask byte 168 would be blocks 1350 and 1351, which do not exist, so a
        // set pad bit rejects the frame.
        if ((mask[169 - 1].toInt() and 0xC0) != 0) return null // pad bits clear

        val lastScanOf = IntArray(1350) { -1 }
        var pos = 179
        var codedBlocks = 0
        var totalAc = 0
        var opsBound = 0L

        for (k in 0 until 1350) {
            // Block k's flag is bit (k and 7) of byte k/8, low bit first; for example, k = 9 is
            // bit 1 of byte 1.
            val coded = ((mask[k ushr 3].toInt() and 0xFF) ushr (k and 7)) and 1
            if (coded == 0) {
                if (isI) return null // I frame must code every block
                continue
            }
            if (pos + 3 > payload.size) return null
            val b0 = payload[pos].toInt() and 0xFF
            val lastScan = b0 and 0x3F
            if (lastScan > 63) return null
            pos += 1
            val dc = readI16(payload, pos); pos += 2
            if (dc !in -32768..32767) return null
            var ac = 0
            // Each coded block takes 3 + 2*lastScan bytes; lastScan 5 takes 13 bytes.
            while (ac < lastScan) {
                if (pos + 2 > payload.size) return null
                val q = readI16(payload, pos); pos += 2
                if (q !in -4095..4095) return null
                ac++
            }
            lastScanOf[k] = lastScan
            codedBlocks++
            totalAc += lastScan
            opsBound += CuDctOps.inverseBound(lastScan)
        }

        // Bytes must be used up exactly, so trailing data is rejected as well as short data.
        if (pos != payload.size) return null // trailing garbage => reject
        return Frame(isI, tierQ, qscaleBase, refDelta, mask, lastScanOf, codedBlocks, totalAc, opsBound)
    }

    private fun readI16(src: ByteArray, pos: Int): Int {
        val u = ((src[pos].toInt() and 0xFF) shl 8) or (src[pos + 1].toInt() and 0xFF)
        // Big-endian 16-bit values are sign-extended: 0xFFFF gives -1 and 0x8000 gives -32768.
        return if (u >= 0x8000) u - 0x10000 else u
    }

    /**
     * Dequantize + inverse-transform the coded blocks of a frame returned by [parse]
     * into the planes (geometry from [CuBlockGeometry]). Returns false on plane or
     * frame size mismatch or when the payload is too short; never reads past [payload].
     */
    fun decodeInto(
        frame: Frame,
        payload: ByteArray,
        y: ByteArray,
        cb: ByteArray,
        cr: ByteArray,
    ): Boolean {
        if (!CuBlockGeometry.planesUsable(y, cb, cr)) return false
        if (frame.mask.size != 169) return false
        if (frame.lastScanOf.size != 1350) return false
        if (payload.size < 179) return false

        val q = IntArray(64)
        val px = IntArray(64)
        var pos = 179
        for (k in 0 until 1350) {
            if (((frame.mask[k ushr 3].toInt() and 0xFF) ushr (k and 7) and 1) == 0) continue
            if (pos + 3 > payload.size) return false
            // The top two bits of the block header pick the tier; being 0..3, they always index
            // tierQ in range.
            val tier = (payload[pos].toInt() and 0xFF) ushr 6 and 3
            val lastScan = payload[pos].toInt() and 0x3F
            val isLuma = k < 900
            val baseQ = frame.tierQ[tier]
            // Coefficients past lastScan must read as zero, so the buffer is reset for each block.
            q.fill(0)
            q[0] = CuV3Quant.dequantize(readI16(payload, pos + 1), CuV3Quant.stepOf(0, baseQ, isLuma))
            pos += 3
            // AC values come in zigzag order at scan positions 1..lastScan; position 0 is the DC.
            for (ac in 1..lastScan) {
                if (pos + 2 > payload.size) return false
                val nat = CuV3Quant.ZIGZAG[ac]
                q[nat] = CuV3Quant.dequantize(readI16(payload, pos), CuV3Quant.stepOf(nat, baseQ, isLuma))
                pos += 2
            }
            CuDct.inverse(q, lastScan, px)
            writeBlock(y, cb, cr, k, px)
        }
        return true
    }

    private fun writeBlock(y: ByteArray, cb: ByteArray, cr: ByteArray, k: Int, px: IntArray) {
        // Plane, offset, stride and the block window check all come from CuBlockGeometry.
        val plane = CuBlockGeometry.planeOf(k)
        val dst = when (plane) {
            0 -> y; 1 -> cb; else -> cr
        }
        val off = CuBlockGeometry.offsetOf(k)
        val stride = CuBlockGeometry.strideOf(plane)
        CuBlockGeometry.requireBlockWindow(plane, off, stride, k, "decodeWrite", false)
        for (r in 0..7) {
            val row = off + r * stride
            val pr = r * 8
            for (c in 0..7) dst[row + c] = px[pr + c].toByte()
        }
    }

}
