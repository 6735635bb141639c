/*
 * Writes the cu byte stream: a 16-byte header followed by records that each start with a 10-byte
 * record header, streamed straight into a RandomAccessFile. Writer fills the header area with
 * zeros when it is created. Each add call then either appends a record or, when the content
 * repeats, rewrites the duration field of the previous record at lastDelayOffset. finish seeks
 * back and patches in the real header. The row-mask helpers find which 480-byte rows differ
 * between two frames, and addFrame uses that to choose FULL, DELTA or a merge. lastKind stops one
 * Writer from mixing record families.
 */
package com.fenranix.cuso4__v1.util

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * cu 字节编码器
 *
 * cu 字节结构:
 * - Header 16B: [0..3] 魔数, [4..5] u16 BE 记录数, [6..7] u16 BE 宽 240, [8..9] u16 BE 高 240,
 *   [10..11] u16 BE flags, [12..15] u32 BE 总时长 ms
 * - Records:
 *   - [0..3]  u32 BE 时长 ms
 *   - [4]     u8  类型: 1=FULL, 2=DELTA(差量), 3=YCbCr 4:2:0 帧, 4=压缩帧 (I/P 帧)
 *   - [5]     u8  保留 0
 *   - [6..9]  u32 BE 数据长度
 * - FULL: 240 行 × 480 字节 = 115200 字节帧数据
 * - DELTA: 30B 行掩码 (240 行位图) + 变化行数据
 */
object CuEncoder {
    const val ROWS = 240
    /**
     * Each 240-pixel row takes 480 bytes, which is two bytes per pixel.
     */
    const val ROW_BYTES = 480
    const val FRAME_BYTES = ROWS * ROW_BYTES     // 115200
    const val HEADER_SIZE = 16

    // record header layout
    const val RECORD_HEADER_SIZE = 10
    const val KIND_FULL: Int = 1
    const val KIND_DELTA: Int = 2
    private const val KIND4_HEAD = 10       // kind=4 payload 帧头字节数
    private const val KIND4_SUB_FORMAT: Int = 1

    /** 行掩码字节数 (240 行, 每行 1 bit) */
    const val ROW_MASK_BYTES = ROWS / 8   // 30

    /** 最小帧延时 (ms) */
    const val MIN_DELAY_MS = 50L

    /** kind=4 帧合并上限(ms) */
    const val MAX_MERGED_RECORD_DELAY_MS = 60_000L

    /** 判断 kind=4 payload 是否为块掩码全零的 P 帧 */
    fun isZeroMaskPFrame(payload: ByteArray): Boolean {
        // A payload too short to hold the 10-byte frame head plus the 169 mask bytes is never
        // reported as a zero-mask P frame.
        if (payload.size < KIND4_HEAD + 169) return false
        if (payload[1].toInt() and 0x01 != 0) return false       // I帧
        // Every mask byte in the range [10, 179) must be zero.
        for (i in KIND4_HEAD until KIND4_HEAD + 169) if (payload[i].toInt() != 0) return false
        return true
    }

    /**
     * Sets all 240 bits; diffRowMask returns this when there is no usable previous frame, so every
     * row counts as changed.
     */
    fun fullMask(): ByteArray = ByteArray(ROW_MASK_BYTES) { 0xFF.toByte() }
    fun emptyMask(): ByteArray = ByteArray(ROW_MASK_BYTES)
    /**
     * Row r maps to bit r&7 of byte r/8, least significant bit first, so row 9 is bit 1 of byte 1;
     * rows outside 0..239 read as unchanged.
     */
    fun isRowChanged(mask: ByteArray, row: Int): Boolean =
        row in 0 until ROWS && (mask[row shr 3].toInt() and (1 shl (row and 7))) != 0
    fun setRowChanged(mask: ByteArray, row: Int) {
        // Out-of-range rows are ignored instead of throwing.
        if (row !in 0 until ROWS) return
        val i = row shr 3
        mask[i] = (mask[i].toInt() or (1 shl (row and 7))).toByte()
    }
    /**
     * Counts set bits by shifting each unsigned byte; a full mask gives 30 × 8 = 240.
     */
    fun countChangedRows(mask: ByteArray): Int {
        var n = 0
        for (b in mask) {
            var v = b.toInt() and 0xFF
            while (v != 0) {
                n += v and 1
                v = v shr 1
            }
        }
        return n
    }
    /**
     * Compares frames row by row and returns a 30-byte mask of the rows that differ.
     */
    fun diffRowMask(prev: ByteArray?, cur: ByteArray): ByteArray {
        require(cur.size == FRAME_BYTES) { "帧长度必须是 $FRAME_BYTES, 实际 ${cur.size}" }
        val p = prev
        // A null or wrong-sized previous frame marks every row as changed, which makes addFrame
        // write a FULL record.
        if (p == null || p.size != FRAME_BYTES) return fullMask()
        val mask = emptyMask()
        for (y in 0 until ROWS) {
            val base = y * ROW_BYTES
            for (x in 0 until ROW_BYTES) {
                if (p[base + x] != cur[base + x]) {
                    setRowChanged(mask, y)
                    // One differing byte is enough to mark the row, so the rest of the row is
                    // skipped.
                    break
                }
            }
        }
        return mask
    }

    // kind=4 帧头 [1] 的 bit0: I 帧标志
    private const val F8_IS_I = 1

    /** 构建 16B header */
    fun buildHeader(recordCount: Int, flags: Int, totalDurationMs: Long): ByteArray {
        val h = ByteArray(HEADER_SIZE)
        putInt(h, 0, 0x43555F03)  // 魔数
        // Only the low 16 bits of the record count are stored, so 65536 records would be written
        // as 0.
        h[4] = ((recordCount ushr 8) and 0xFF).toByte()
        h[5] = (recordCount and 0xFF).toByte()
        h[6] = 0; h[7] = 0xF0.toByte()  // width u16 BE = 240
        h[8] = 0; h[9] = 0xF0.toByte()  // height u16 BE = 240
        h[10] = ((flags ushr 8) and 0xFF).toByte()
        h[11] = (flags and 0xFF).toByte()
        // The duration is saturated to the u32 range; toInt keeps the bit pattern, so the file
        // holds the unsigned value.
        putInt(h, 12, totalDurationMs.coerceIn(0L, 0xFFFFFFFFL).toInt())
        return h
    }

    /** 以大端序写入 u32 */
    private fun putInt(dst: ByteArray, off: Int, v: Int) {
        // Big-endian: 0x01020304 becomes bytes 01 02 03 04 at off..off+3.
        dst[off] = ((v ushr 24) and 0xFF).toByte()
        dst[off + 1] = ((v ushr 16) and 0xFF).toByte()
        dst[off + 2] = ((v ushr 8) and 0xFF).toByte()
        dst[off + 3] = (v and 0xFF).toByte()
    }

    /** addFrame / addCompressedFrame 等的返回值，告诉调用方是新记录还是合并到了上一条 */
    enum class AddResult { NEW_RECORD, MERGED_INTO_PREVIOUS }

    // Writer 类：增量流写入 (每帧直接 RandomAccessFile 落盘, 不全程内存驻留)

    class Writer(private val file: File, private val budgetBytes: Long) : Closeable {
        /**
         * Opened read-write, because merges and finish seek back to rewrite bytes that were
         * already written.
         */
        private val raf = RandomAccessFile(file, "rw")
        private var recordCount = 0
        private var totalDurationMs = 0L
        private var finished = false

        /**
         * Copy of the last frame given to addFrame, kept so callers can reuse their array without
         * corrupting the next diff.
         */
        private var prevFrame: ByteArray? = null
        private var mergedCount = 0
        private var compressedRecordCount = 0
        private var compressedHasInter = false
        private var deltaRecordCount = 0
        /**
         * Besides blocking mixed families, this tells addCompressedFrame whether a merge may
         * target the previous record, and finish passes it on to select the codec flags.
         */
        private var lastKind = 0        // 0=未写 1=FULL 2=DELTA 3=YCbCr 4:2:0 4=压缩帧

        /**
         * Start offset of the last record, whose first four bytes are its duration; it stays -1
         * until a record exists, and merges need it.
         */
        private var lastDelayOffset = -1L
        /**
         * Current duration of the last record, including delay already merged into it.
         */
        private var lastDelayMs = 0L

        init {
            // Truncates any old content and reserves 16 zero bytes, so records begin at offset 16;
            // finish overwrites these bytes.
            raf.setLength(0)
            raf.write(ByteArray(HEADER_SIZE))
        }

        fun getRecordCount(): Int = recordCount

        fun getDeltaRecordCount(): Int = deltaRecordCount

        fun getYcbcrRecordCount(): Int = ycbcrRecordCount

        fun getCompressedRecordCount(): Int = compressedRecordCount

        fun getMergedCount(): Int = mergedCount

        fun getTotalDurationMs(): Long = totalDurationMs

        /**
         * 同帧合并规则:
         * 当前帧与上一帧字节完全一致 -> 合并(无变化行), 时长累加到上一条记录
         */
        fun addFrame(frame: ByteArray, delayMs: Long): AddResult {
            require(frame.size == FRAME_BYTES) { "帧长度必须是 $FRAME_BYTES, 实际 ${frame.size}" }
            check(!finished) { "Writer 已 finish" }
            // This call is refused once a kind=3 record has been written.
            check(lastKind != 3) {
                "同一文件不可混用 565 与 4:2:0 帧 (GIF 走 565, 图片走 4:2:0)"
            }
            // Delays under 50 ms are raised to 50.
            val d = delayMs.coerceAtLeast(MIN_DELAY_MS)
            // The first record is always FULL, because there is no reference frame to diff
            // against.
            if (recordCount == 0) {
                writeFullRecord(frame, d)
                prevFrame = frame.copyOf()
                return AddResult.NEW_RECORD
            }
            val mask = diffRowMask(prevFrame, frame)
            val changedRows = countChangedRows(mask)
            // An identical frame writes nothing new; its delay is added to the previous record.
            if (changedRows == 0) {
                mergeDelayIntoLastRecord(d)
                return AddResult.MERGED_INTO_PREVIOUS
            }
            // When all 240 rows differ, FULL (115200 data bytes) is smaller than a DELTA (30 +
            // 115200), so FULL is written.
            if (changedRows >= ROWS) writeFullRecord(frame, d)
            else writeDeltaRecord(mask, changedRows, frame, d)
            prevFrame = frame.copyOf()
            return AddResult.NEW_RECORD
        }

        private var prevFullFrame: ByteArray? = null

        /**
         * Writes only FULL records, compares whole frames, and merges only exact repeats of the
         * previous frame.
         */
        fun addFullFrame(frame: ByteArray, delayMs: Long): AddResult {
            require(frame.size == FRAME_BYTES) { "帧长度必须是 $FRAME_BYTES, 实际 ${frame.size}" }
            check(!finished) { "Writer 已 finish" }
            check(lastKind == 0 || lastKind == 1) { "同一文件不可混用 kind=1 与 kind=2/3/4 帧" }
            val d = delayMs.coerceAtLeast(MIN_DELAY_MS)
            val prev = prevFullFrame
            if (prev != null && prev.contentEquals(frame)) { mergeDelayIntoLastRecord(d); return AddResult.MERGED_INTO_PREVIOUS }
            writeFullRecord(frame, d)
            // After the first copy, the same array is overwritten in place instead of being
            // reallocated.
            if (prev == null) prevFullFrame = frame.copyOf() else System.arraycopy(frame, 0, prev, 0, FRAME_BYTES)
            return AddResult.NEW_RECORD
        }

        /**
         * 写入一帧 YCbCr 4:2:0 (kind=3); 与上一条 kind=3 内容完全一致时合并到上一条
         */
        fun addYcbcr420Frame(y: ByteArray, cb: ByteArray, cr: ByteArray, delayMs: Long): AddResult {
            // A 240×240 luma plane and two 120×120 chroma planes (4:2:0), giving a record of 1 +
            // 57600 + 14400 + 14400 = 86401 bytes.
            require(y.size == 57600) { "Y 平面长度必须是 57600, 实际 ${y.size}" }
            require(cb.size == 14400) { "Cb 平面长度必须是 14400, 实际 ${cb.size}" }
            require(cr.size == 14400) { "Cr 平面长度必须是 14400, 实际 ${cr.size}" }
            check(!finished) { "Writer 已 finish" }
            check(lastKind == 0 || lastKind == 3) { "同一文件不可混用 565 与 4:2:0 帧 (GIF 走 565, 图片走 4:2:0)" }
            val d = delayMs.coerceAtLeast(MIN_DELAY_MS)
            var buf = ycbcrBuf
            // The buffer is allocated once and reused for every kind=3 record.
            if (buf == null) { buf = ByteArray(86401); ycbcrBuf = buf }
            // 首字节固定为 1, 其后依次为 Y / Cb / Cr 三个平面
            buf[0] = 1
            // The planes sit at offsets 1, 57601 and 72001 of the buffer.
            System.arraycopy(y, 0, buf, 1, 57600)
            System.arraycopy(cb, 0, buf, 57601, 14400)
            System.arraycopy(cr, 0, buf, 72001, 14400)
            val prev = prevYcbcr
            // The whole buffer, including the leading byte, must equal the previous kind=3 data
            // before a merge; there is no cap here other than the u32 clamp.
            if (prev != null && prev.size == 86401 && prev.contentEquals(buf)) { mergeDelayIntoLastRecord(d); return AddResult.MERGED_INTO_PREVIOUS }
            // 86411 = 10-byte record header + 86401 data bytes.
            ensureBudget(86411L)
            lastDelayOffset = writeRecordHeader(d, 3, 86401)
            raf.write(buf)
            recordCount++
            lastKind = 3
            lastDelayMs = d
            totalDurationMs += d
            ycbcrRecordCount++
            val prevBuf = prevYcbcr
            // The buffer is saved for the next comparison, reusing the prevYcbcr array after the
            // first time.
            if (prevBuf != null && prevBuf.size == 86401) System.arraycopy(buf, 0, prevBuf, 0, 86401) else prevYcbcr = buf.copyOf()
            return AddResult.NEW_RECORD
        }

        /**
         * 写入一条 kind=4 记录; 与上一条完全相同或为块掩码全零的 P 帧时, 在不超过合并上限的前提下合并到上一条.
         * @param payload kind=4 完整字节 [帧头][块掩码][块数据]
         * @param isIFrame 是否为 I 帧, 默认取 payload[1] 的 bit0
         */
        fun addCompressedFrame(payload: ByteArray, delayMs: Long, isIFrame: Boolean = (payload[1].toInt() and F8_IS_I) != 0): AddResult {
            require(payload.size >= KIND4_HEAD + 169) { "kind=4 payload 至少 179B (帧头 ${KIND4_HEAD}B + 块掩码 169B), 实际 ${payload.size}B" }
            // Unlike the other add paths, a short delay is rejected here instead of being raised
            // to 50 ms.
            require(delayMs >= MIN_DELAY_MS) { "kind=4 记录时长必须 ≥ ${MIN_DELAY_MS}ms, 实际 ${delayMs}ms" }
            check(!finished) { "Writer 已 finish" }
            check(lastKind == 0 || lastKind == 4) { "同一文件不可混用 kind=4 与 1/2/3 帧" }
            // P帧合并: 完全相同 或 (非 I 帧且块掩码全零), 且合并后不超过上限
            if (recordCount > 0 && lastKind == 4) {
                val prev = prevCompressed
                // The payload merges if it is byte-identical to the previous one, or is a P frame
                // with an empty mask, and the combined duration stays within 60000 ms; for
                // example, 59980 + 50 = 60030 starts a new record.
                if (((prev != null && prev.size == payload.size && prev.contentEquals(payload)) ||
                            (!isIFrame && isZeroMaskPFrame(payload))) &&
                    lastDelayMs + delayMs <= MAX_MERGED_RECORD_DELAY_MS
                ) { mergeDelayIntoLastRecord(delayMs); return AddResult.MERGED_INTO_PREVIOUS }
            }
            // Checks the budget before anything is written, so a BudgetExceededException leaves
            // the file ending on a record boundary.
            ensureBudget(RECORD_HEADER_SIZE + payload.size.toLong())
            lastDelayOffset = writeRecordHeader(delayMs, 4, payload.size)
            raf.write(payload)
            recordCount++
            compressedRecordCount++
            if (!isIFrame) compressedHasInter = true
            lastKind = 4
            lastDelayMs = delayMs
            totalDurationMs += delayMs
            prevYcbcr = null
            val prevBuf = prevCompressed
            // The same-size array is reused; otherwise a fresh copy is kept for the next identity
            // check.
            if (prevBuf != null && prevBuf.size == payload.size) System.arraycopy(payload, 0, prevBuf, 0, payload.size) else prevCompressed = payload.copyOf()
            return AddResult.NEW_RECORD
        }
        /** isIFrame 取 payload[1] 的 bit0 */
        fun addCompressedFrame(payload: ByteArray, delayMs: Int): AddResult = addCompressedFrame(payload, delayMs.toLong(), (payload[1].toInt() and F8_IS_I) != 0)

        private var prevCompressed: ByteArray? = null

        /** 上一条 kind=3 记录的数据, 用于同帧合并 */
        private var prevYcbcr: ByteArray? = null
        // kind=3 记录数据缓冲 (1B + Y 57600B + Cb 14400B + Cr 14400B), 跨帧复用
        private var ycbcrBuf: ByteArray? = null
        private var ycbcrRecordCount = 0

        /**
         * used is the whole file length, header included, and the check throws before any byte of
         * the new record is written.
         */
        private fun ensureBudget(needBytes: Long) {
            val used = raf.length()
            if (used + needBytes > budgetBytes) throw BudgetExceededException(used, needBytes, budgetBytes, recordCount)
        }

        /**
         * Writes at the current file pointer, which every other path leaves at end of file, and
         * returns the record's start offset, where its duration field sits.
         */
        private fun writeRecordHeader(delayMs: Long, kind: Int, dataLen: Int): Long {
            val pos = raf.length()
            val h = ByteArray(RECORD_HEADER_SIZE)
            // Delays above 0xFFFFFFFF are saturated before they are stored as u32.
            putInt(h, 0, delayMs.coerceIn(0L, 0xFFFFFFFFL).toInt())
            h[4] = kind.toByte()
            h[5] = 0
            putInt(h, 6, dataLen)
            raf.write(h)
            return pos
        }

        /**
         * Writes a 10-byte header plus the raw 115200-byte frame and updates the counters that
         * merges and finish read.
         */
        private fun writeFullRecord(frame: ByteArray, delay: Long) {
            ensureBudget((RECORD_HEADER_SIZE + FRAME_BYTES).toLong())
            lastDelayOffset = writeRecordHeader(delay, KIND_FULL, FRAME_BYTES)
            raf.write(frame)
            recordCount++
            lastKind = KIND_FULL; prevYcbcr = null; lastDelayMs = delay; totalDurationMs += delay
        }

        private var deltaBuffer: ByteArray? = null

        // 记录头 + 行掩码 + 变化行先拼进复用缓冲, 再一次性写出
        private fun writeDeltaRecord(mask: ByteArray, changedRows: Int, frame: ByteArray, delay: Long) {
            // Example: 3 changed rows give 30 + 3 × 480 = 1470 data bytes and 1480 bytes in total.
            val dataLen = ROW_MASK_BYTES + changedRows * ROW_BYTES
            val total = RECORD_HEADER_SIZE + dataLen
            ensureBudget(total.toLong())
            val pos = raf.length()
            var buf = deltaBuffer
            // Sized once for the worst case (10 + 30 + 115200), so any number of changed rows
            // fits.
            if (buf == null) { buf = ByteArray(RECORD_HEADER_SIZE + ROW_MASK_BYTES + ROWS * ROW_BYTES); deltaBuffer = buf }
            putInt(buf, 0, delay.coerceIn(0L, 0xFFFFFFFFL).toInt())
            buf[4] = KIND_DELTA.toByte()
            buf[5] = 0
            putInt(buf, 6, dataLen)
            var p = RECORD_HEADER_SIZE
            System.arraycopy(mask, 0, buf, p, ROW_MASK_BYTES); p += ROW_MASK_BYTES
            // Changed rows are appended in ascending row order, matching the order of the mask
            // bits.
            for (y in 0 until ROWS) if (isRowChanged(mask, y)) {
                val src = y * ROW_BYTES
                System.arraycopy(frame, src, buf, p, ROW_BYTES); p += ROW_BYTES
            }
            // Fails if the rows written by the mask do not match changedRows.
            check(p == total) { "DELTA 记录长度不一致: 实际 $p, 预期 $total" }
            raf.write(buf, 0, p)
            lastDelayOffset = pos; recordCount++; lastKind = KIND_DELTA; prevYcbcr = null; lastDelayMs = delay; totalDurationMs += delay
            deltaRecordCount++
        }

        /**
         * 把 delay 累到最后一条 record 的 u32_ms 上 (用于同帧合并)
         */
        private fun mergeDelayIntoLastRecord(delay: Long) {
            // Merging before any record exists is an error rather than being ignored.
            if (lastDelayOffset < 0) throw IllegalStateException("没有可合并的上一条记录")
            // The merged duration saturates at the u32 maximum.
            val newDelay = (lastDelayMs + delay).coerceAtMost(0xFFFFFFFFL)
            // seek 到上一条 record 的 [0..3] 时长字段重写, 再回到原位置
            val buf = ByteArray(4); putInt(buf, 0, newDelay.toInt())
            // The file pointer is restored afterwards, so the next record still appends at end of
            // file.
            val saved = raf.filePointer; raf.seek(lastDelayOffset); raf.write(buf); raf.seek(saved)
            lastDelayMs = newDelay
            totalDurationMs += delay
            mergedCount++
        }

        /**
         * Passes 1 as the second argument for kinds 3 and 4 and 0 otherwise; a null result from
         * expectedCodecFor becomes codec 0.
         */
        private fun writtenCodec(): Int = CuCodecProfile.expectedCodecFor(lastKind, if (lastKind == 3 || lastKind == 4) 1 else 0) ?: 0

        /**
         * finish 会回写 header 并 sync 落盘, 返回最终文件大小.
         */
        fun finish(): Long {
            // A repeated call only returns the current length and does not rewrite the header.
            if (finished) return raf.length()
            finished = true
            // DELTA records or any kind=4 P frame mark the stream as containing inter frames.
            val hasInter = deltaRecordCount > 0 || compressedHasInter
            val flags = CuCodecProfile.buildFlags(writtenCodec(), hasInter)
            val header = buildHeader(recordCount, flags, totalDurationMs)
            val endPos = raf.length()
            // Patches the 16 reserved bytes, then moves the pointer back to end of file.
            raf.seek(0); raf.write(header); raf.seek(endPos)
            // Forces the data to storage before the size is returned.
            raf.fd.sync()
            return endPos
        }

        /**
         * close does not call finish, so a file closed without finish keeps its all-zero header;
         * close errors are swallowed.
         */
        override fun close() {
            try { raf.close() } catch (_: Exception) {}
        }
    }

    /** 预算超限异常 */
    class BudgetExceededException(
        val usedBytes: Long,
        val needBytes: Long,
        val budgetBytes: Long,
        val recordCount: Int,
    ) : Exception(
        "超出容量预算: 已用 ${usedBytes} B, 本记录还需 ${needBytes} B, 上限 ${budgetBytes} B (已有 $recordCount 条记录)"
    )

}
