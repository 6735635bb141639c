/*
 * Validates a .cu file once at open time, indexing each record's offset, kind and delay along with
 * cumulative start times, then renders any frame on request into a caller-owned 240×240 RGB565
 * buffer. Rendering keeps one composed frame in cache together with its index. A forward jump of 1
 * to 16 frames replays only the new records on top of that frame; any other request walks back to
 * the nearest self-contained record and replays from there. FULL records are copied and DELTA
 * records patch rows, while 4:2:0 and block-stream records are converted to RGB565. Bytes come
 * through Source, either held in memory or read on demand, and the decoder closes it.
 */
package com.fenranix.cuso4__v1.util

import android.util.Log
import java.io.Closeable
import java.io.File

/**
 * Largest forward jump replayed on top of the cached frame: with frame 10 cached, asking for 26
 * replays records 11..26, while asking for 27 rebuilds from the nearest self-contained record.
 */
const val MAX_SEQUENTIAL_SKIP = 16

/**
 * .cu 解码器：打开时只建立“记录偏移索引 + 每帧起始时间”，不存储像素；
 * 取帧时把像素写进调用方持有的缓冲。
 *
 * 文件 ≤ [IN_MEMORY_MAX_BYTES] 时整读为 ByteArray；更大的文件走 [BufferedFileReader] 按需读取。
 *   FULL (kind=1)     ：把 115200 B 直接拷进 cache。
 *   DELTA (kind=2)    ：按行掩码把变化行覆盖进 cache。
 *   YCBCR420 (kind=3) ：读出后转成 RGB565。
 *   kind=4            ：块位流，交给 [CuBlockDecoder] 解成平面后转成 RGB565。
 *
 * 单解码器非线程安全：复用一份帧工作缓冲 + 3 路平面缓冲。
 *
 * 文件布局：16 字节文件头，之后每条记录为 10 字节记录头 + 数据。
 */
class CuDecoder private constructor(
    private val source: Source,
    val info: Info,
) : Closeable {

    /**
     * One entry per record. offset points at the 10-byte record header, so the payload starts at
     * offset + 10, and isIFrame is set only for kind-4 records whose flag bit 0 is on.
     */
    class Record(
        val index: Int,
        val offset: Long,
        val delayMs: Long,
        val kind: Int,
        val dataLen: Long,
        val isIFrame: Boolean = false,
    )

    /**
     * Result of parsing. startMs has one more entry than records: entry i is when frame i begins
     * and the last entry is the total length. rowOpsScan is supplied by parseOrFail and reads the
     * file again.
     */
    class Info(
        val width: Int,
        val height: Int,
        val fileSize: Long,
        val records: List<Record>,
        val startMs: LongArray,
        val fullRecords: Int,
        val deltaRecords: Int,
        val ycbcrRecords: Int,
        /** kind=4 块位流记录数。 */
        val compressedRecords: Int = 0,
        /** 文件头 flags 字段（偏移 10）。 */
        val profileFlags: Int = 0,
        val warnings: List<String>,
        /** 最坏行 op 数的扫描函数，由 [maxRowOps] 惰性调用。 */
        private val rowOpsScan: () -> Long = { 0L },
    ) {
        /** 由 profileFlags 解出的编码档位。 */
        val codec: Int get() = CuCodecProfile.codecOf(profileFlags)

        /** 所有 kind=4 帧中最坏的行 op 数；首次读取时扫描文件，之后缓存。 */
        val maxRowOps: Long by lazy(LazyThreadSafetyMode.NONE, rowOpsScan)

        val frameCount: Int get() = records.size
        val totalDurationMs: Long get() = startMs[records.size]
        val rawFrameBytes: Long get() = frameCount * 86410L
        // Binary search for the last frame whose start is at or before timeMs. With delays 100,
        // 100, 100, startMs is [0, 100, 200, 300]: 150 gives 1, 200 gives 2, and anything past the
        // end still gives 2 because only record starts are searched. Zero or negative times give
        // 0.
        fun frameIndexAt(timeMs: Long): Int {
            if (timeMs <= 0) return 0
            var lo = 0
            var hi = records.size - 1
            var ans = 0
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                if (startMs[mid] <= timeMs) { ans = mid; lo = mid + 1 } else hi = mid - 1
            }
            return ans
        }
    }

    sealed class OpenResult {
        class Ok(val decoder: CuDecoder) : OpenResult()

        /**
         * detail：头部 profile 校验不一致时的具体原因；其他失败为 null。
         * reasonIsFinal：reason 即最终对外文案（[MSG_VERIFY_FAILED]）。
         */
        class Fail(
            val reason: String,
            val detail: String? = null,
            val reasonIsFinal: Boolean = false,
        ) : OpenResult()
    }

    /**
     * Composed RGB565 frame for cachedIndex; DELTA records overwrite only some rows, so its
     * contents depend on every record applied since the last rebuild.
     */
    private val cache = ByteArray(FRAME_BYTES)

    /** 当前 cache 装的是第几帧；-1 = 没装过（初始态）。 */
    private var cachedIndex = -1

    /**
     * Allocated on first use, so files without kind-4 records never create these planes.
     */
    private val planeY: ByteArray by lazy { ByteArray(WIDTH * HEIGHT) }
    private val planeCb: ByteArray by lazy { ByteArray(WIDTH * HEIGHT / 4) }
    private val planeCr: ByteArray by lazy { ByteArray(WIDTH * HEIGHT / 4) }

    /**
     * Brings cache to frame index if needed, then copies the whole frame into dst. dst must be
     * exactly 115200 bytes and index must lie within the frame count, otherwise
     * IllegalArgumentException is thrown.
     */
    fun renderFrame(index: Int, dst: ByteArray) {
        require(dst.size == FRAME_BYTES) { "帧缓冲长度必须是 $FRAME_BYTES, 实际 ${dst.size}" }
        require(index in 0 until info.frameCount) { "帧号越界: $index (共 ${info.frameCount} 帧)" }
        if (index != cachedIndex) {
            // 向前不超过 16 帧时在当前 cache 上逐帧续解；否则从最近的自包含帧重建。
            val skipRange = if (cachedIndex >= 0) forwardSkipRange(cachedIndex, index) else null
            // Marking the cache invalid before replaying means that if applyRecord throws, the
            // half-written cache is not reused: the next call sees -1 and rebuilds from the
            // nearest self-contained record.
            cachedIndex = -1
            if (skipRange != null) {
                // 前向续解 (cachedIndex, index]
                for (i in skipRange) applyRecord(info.records[i], cache)
            } else {
                composeFromNearestFull(index)
            }
            cachedIndex = index
        }
        System.arraycopy(cache, 0, dst, 0, cache.size)
    }

    /**
     * @return 向前 1..16 帧时返回 (from, to]，可在当前 cache 上逐帧 applyRecord；
     *   null → 须从最近的自包含帧重建（向后跳、原地或跳得太远）
     */
    internal fun forwardSkipRange(from: Int, to: Int): IntRange? {
        // Only a strictly forward jump of at most MAX_SEQUENTIAL_SKIP qualifies: from 5 to 5 or
        // from 5 to 3 returns null, while from 5 to 9 returns 6..9.
        if (from < 0) return null
        val d = to - from
        if (d <= 0 || d > MAX_SEQUENTIAL_SKIP) return null
        return from + 1..to
    }

    /**
     * 自 i 往回找最近的自包含帧（FULL/YCBCR420/kind=4 I 帧，找不到则停在第 0 帧），
     * 清零 cache 后逐帧应用到 i。
     */
    private fun composeFromNearestFull(i: Int) {
        var k = i
        while (k > 0 && !isSelfContained(info.records[k])) k--
        cache.fill(0)
        for (r in k..i) applyRecord(info.records[r], cache)
    }

    private fun isSelfContained(rec: Record): Boolean {
        if (rec.kind == 1 || rec.kind == 3) return true
        if (rec.kind != 4) return false
        return rec.isIFrame
    }

    /**
     * 把一条记录原地应用进 dst。
     */
    private fun applyRecord(rec: Record, dst: ByteArray) {
        // Skips the 10-byte record header; dataLen counts only the payload.
        val payloadOffset = rec.offset + REC
        when (rec.kind) {
            1 -> source.copyTo(payloadOffset, FRAME_BYTES, dst, 0)
            // The payload still begins with its sub_format byte, which ycbcr420ToRgb565 steps
            // over.
            3 -> ycbcr420ToRgb565(source.readAt(payloadOffset, rec.dataLen.toInt()), dst)
            4 -> {
                // 块位流：解成 Y/Cb/Cr 平面（复用解码器的平面缓冲），再转 RGB565。
                val data = source.readAt(payloadOffset, rec.dataLen.toInt())
                // A parse or decode failure throws IllegalStateException, which renderFrame does
                // not catch. The three planes are shared by all kind-4 records.
                val frame = CuBlockDecoder.parse(data)
                    ?: throw IllegalStateException("第 ${rec.index + 1} 条 kind=4 记录位流不合法")
                if (!CuBlockDecoder.decodeInto(frame, data, planeY, planeCb, planeCr))
                    throw IllegalStateException("第 ${rec.index + 1} 条 kind=4 记录解码失败")
                planesToRgb565(planeY, 0, planeCb, 0, planeCr, 0, dst)
            }
            else -> {
                // DELTA：只把掩码标记的变化行读 480 B 覆盖进 dst，未标记的行沿用旧值。
                val mask = source.readAt(payloadOffset, MASK)
                // Bit row % 8 of mask byte row / 8 marks a changed row, and changed rows are
                // packed in ascending order, so p advances only on set bits. A first mask byte of
                // 0x05 sends the first 480 bytes to row 0 and the next 480 to row 2.
                var p = payloadOffset + MASK
                for (row in 0 until ROWS) {
                    if ((mask[row / 8].toInt() and (1 shl (row % 8))) != 0) {
                        source.copyTo(p, ROW, dst, row * ROW)
                        p += ROW
                    }
                }
            }
        }
    }

    override fun close() = source.close()

    /** 字节源抽象：统一"随机读取一段字节"和"把一段直接拷到目标缓冲"两种能力，
     *  让 parse / renderFrame / applyRecord 不感知底层。 */
    private interface Source : Closeable {
        val size: Long
        fun readAt(off: Long, len: Int): ByteArray
        fun copyTo(off: Long, len: Int, dst: ByteArray, dstOff: Int)
    }

    private class ByteArraySource(private val bytes: ByteArray) : Source {
        override val size: Long get() = bytes.size.toLong()
        override fun readAt(off: Long, len: Int): ByteArray {
            // A read past either end throws IllegalStateException; readAt returns a fresh copy of
            // the range.
            check(off >= 0 && off + len <= bytes.size) { "越界读取 off=$off len=$len size=${bytes.size}" }
            return bytes.copyOfRange(off.toInt(), off.toInt() + len)
        }
        override fun copyTo(off: Long, len: Int, dst: ByteArray, dstOff: Int) {
            check(off >= 0 && off + len <= bytes.size) { "越界读取 off=$off len=$len size=${bytes.size}" }
            System.arraycopy(bytes, off.toInt(), dst, dstOff, len)
        }
        override fun close() {}
    }

    /** 大文件按需读取——委托 [BufferedFileReader]。 */
    private class FileSource(file: File) : Source {
        /**
         * Reads are delegated, and closing this closes the underlying reader.
         */
        private val reader = BufferedFileReader(file)
        override val size: Long get() = reader.size
        override fun readAt(off: Long, len: Int): ByteArray = reader.readAt(off, len)
        override fun copyTo(off: Long, len: Int, dst: ByteArray, dstOff: Int) =
            reader.copyTo(off, len, dst, dstOff)
        override fun close() = reader.close()
    }

    companion object {
        private const val WIDTH = 240
        private const val HEIGHT = 240
        private const val FRAME_BYTES = WIDTH * HEIGHT * 2
        private const val TAG = "CuDecoder"

        /** 文件 ≤ 此大小即整读为 ByteArray；更大则按需读取。 */
        const val IN_MEMORY_MAX_BYTES = 1_048_576L

        /** 校验失败时对外显示的文案。 */
        const val MSG_VERIFY_FAILED = "校验失败，请重新生成文件"

        private fun logW(msg: String) {
            // If Log.w throws, the message goes to System.err instead.
            try { Log.w(TAG, msg) } catch (_: Throwable) { System.err.println("$TAG: $msg") }
        }

        fun open(file: File): OpenResult = open(file, IN_MEMORY_MAX_BYTES)

        /** 阈值 `inMemoryMaxBytes` 决定整读还是按需读取。 */
        internal fun open(file: File, inMemoryMaxBytes: Long): OpenResult {
            if (!file.exists()) return OpenResult.Fail("文件不存在")
            // File size decides the source: up to inMemoryMaxBytes the whole file is read at once.
            // Any exception while reading or parsing becomes a Fail carrying its message.
            return try {
                parse(
                    if (file.length() <= inMemoryMaxBytes) ByteArraySource(file.readBytes())
                    else FileSource(file)
                )
            } catch (e: Exception) { OpenResult.Fail("读取失败: ${e.message}") }
        }

        fun open(bytes: ByteArray): OpenResult {
            return try {
                parse(ByteArraySource(bytes))
            } catch (e: Exception) { OpenResult.Fail("读取失败: ${e.message}") }
        }

        /** 成功时把 source 交给解码器持有；失败或异常时立即关闭。 */
        private fun parse(source: Source): OpenResult {
            // handedOff becomes true only for Ok, where the decoder takes over the source; on Fail
            // or an exception the finally block closes the source.
            var handedOff = false
            return try {
                parseOrFail(source).also { if (it is OpenResult.Ok) handedOff = true }
            } finally {
                if (!handedOff) source.close()
            }
        }

        private fun parseOrFail(source: Source): OpenResult {
            val fileSize = source.size
            if (fileSize < HDR) {
                return OpenResult.Fail("文件过短 ($fileSize B)")
            }

            // Header fields, all big-endian: magic in bytes 0..3, record count in 4..5, width in
            // 6..7, height in 8..9; flags and duration follow.
            val header = source.readAt(0, HDR)
            val magic = beInt(header, 0)
            if (magic != MAGIC) {
                return OpenResult.Fail("magic 0x%08X 不是当前 .cu 格式 (期望 0x%08X)".format(magic, MAGIC))
            }
            val recordCount = beShort(header, 4)
            val width = beShort(header, 6)
            val height = beShort(header, 8)
            // 只支持 240×240
            if (width != WIDTH || height != HEIGHT) {
                return OpenResult.Fail("帧尺寸 $width x $height != 240 x 240")
            }
            // The count is an unsigned 16-bit field, so a file holds at most 65535 records.
            if (recordCount <= 0) return OpenResult.Fail("记录数为 0")

            // flags：头 10..11
            val flags = beShort(header, 10)
            // 头 12..15：头部声明的总时长（ms），与逐帧 delay 之和对照
            val headerDurationMs = beInt(header, 12).toLong() and 0xFFFF_FFFFL

            // records 区逐条做 sanity check + 累加偏移。不一致立刻报错。
            val records = ArrayList<Record>(recordCount)
            var runningStart = 0L
            var cursor = HDR.toLong()
            var fullCount = 0
            var deltaCount = 0
            var kind3 = 0
            var blockCount = 0
            var firstSubFormat = 0
            var nonIFrameCount = 0
            // Each pass reads one record and advances cursor by 10 + dataLen. Body bounds are
            // checked before advancing, so cursor never passes fileSize.
            while (cursor < fileSize) {
                val idx = records.size + 1
                if (cursor + REC > fileSize) {
                    return OpenResult.Fail("第 $idx 条记录头越界 (offset=$cursor)")
                }
                val rh = source.readAt(cursor, REC)
                // Record header: unsigned delay in bytes 0..3, kind in byte 4, unsigned dataLen in
                // bytes 6..9; byte 5 is not read.
                val rawDelay = beInt(rh, 0).toLong() and 0xFFFF_FFFFL
                val kind = rh[4].toInt() and 0xFF
                val dataLen = beInt(rh, 6).toLong() and 0xFFFF_FFFFL
                // Every kind needs a delay of at least 50 ms; the two branches differ only in
                // their message.
                if (kind == 4) {
                    if (rawDelay < 50L)
                        return OpenResult.Fail("第 $idx 条 kind=4 记录 delay=${rawDelay}ms < 50ms")
                } else {
                    if (rawDelay < 50L)
                        return OpenResult.Fail("第 $idx 条记录 delay=${rawDelay}ms < 50ms")
                }

                // The first record must decode without a predecessor, which composeFromNearestFull
                // relies on.
                if (records.isEmpty() &&
                    kind != 1 && kind != 3 && kind != 4
                ) return OpenResult.Fail("第一条记录必须是 FULL / kind=3 / kind=4 (kind=$kind)")
                // kind=4 与 kind=1/2/3 不能在同一文件中混用。
                if (kind == 4 && (fullCount > 0 || deltaCount > 0 || kind3 > 0)) {
                    return OpenResult.Fail(
                        "第 $idx 条 kind=4 记录与前面的 1/2/3 记录混用 " +
                            "(一个文件只能一种帧格式)"
                    )
                }
                if (kind != 4 && blockCount > 0) {
                    return OpenResult.Fail(
                        "第 $idx 条 kind=$kind 记录与前面的 kind=4 记录混用 " +
                            "(一个文件只能一种帧格式)"
                    )
                }
                if (cursor + REC + dataLen > fileSize) {
                    return OpenResult.Fail("第 $idx 条记录体越界 (offset=$cursor, data_len=$dataLen, 文件 $fileSize B)")
                }

                val isIFrame: Boolean
                when (kind) {
                    1 -> {
                        if (dataLen != FRAME_BYTES.toLong()) {
                            return OpenResult.Fail("第 $idx 条 FULL 记录长度 $dataLen != ${FRAME_BYTES}")
                        }
                        fullCount++
                        isIFrame = false
                    }
                    2 -> {
                        // A DELTA length must be the 30-byte mask plus a whole number of 480-byte
                        // rows, at least one row, and that count must equal the mask's set bits.
                        // For example, dataLen 990 leaves 960 bytes of rows, so the mask must have
                        // exactly 2 bits set.
                        val payload = dataLen - MASK
                        if (dataLen < MASK || payload % ROW != 0L) {
                            return OpenResult.Fail("第 $idx 条 DELTA 长度 $dataLen 非法")
                        }
                        val changedRows = (payload / ROW).toInt()
                        if (changedRows <= 0) return OpenResult.Fail("第 $idx 条 DELTA 不含变化行")
                        val maskRows = CuEncoder.countChangedRows(source.readAt(cursor + REC, MASK))
                        if (maskRows != changedRows) {
                            return OpenResult.Fail("第 $idx 条 DELTA 掩码有 $maskRows 行, 数据含 $changedRows 行")
                        }
                        deltaCount++
                        nonIFrameCount++
                        isIFrame = false
                    }
                    3 -> {
                        // 86401 = 1 sub_format byte + 57600 Y + 14400 Cb + 14400 Cr bytes.
                        if (dataLen != 86401L) {
                            return OpenResult.Fail("第 $idx 条 4:2:0 记录长度 $dataLen != 86401")
                        }
                        val payloadCodec = source.readAt(cursor + REC, 1)[0].toInt() and 0xFF
                        if (payloadCodec != 1) {
                            return OpenResult.Fail("第 $idx 条 4:2:0 记录的 sub_format=$payloadCodec 本版本不支持")
                        }
                        if (records.isEmpty()) firstSubFormat = payloadCodec
                        kind3++
                        isIFrame = false
                    }
                    4 -> {
                        if (dataLen < 179L) {
                            return OpenResult.Fail("第 $idx 条 kind=4 记录长度 $dataLen < 帧头+块掩码 (179)")
                        }
                        // 记录数据以 sub_format(1B) + flags8(1B) 开头；sub_format!=1 本版本不支持
                        val sub = source.readAt(cursor + REC, 2)
                        val subFormat = sub[0].toInt() and 0xFF
                        if (subFormat != CU_SUB_FORMAT_BLOCK) {
                            return OpenResult.Fail("第 $idx 条 kind=4 记录的 sub_format=$subFormat 本版本不支持 (只认 $CU_SUB_FORMAT_BLOCK)")
                        }
                        // flags8 bit0 = IS_I
                        isIFrame = ((sub[1].toInt() and 0xFF) and 1) != 0
                        if (records.isEmpty() && !isIFrame) {
                            return OpenResult.Fail("kind=4 文件的第一条记录必须是 I 帧 (flags8=0x%02X 缺 IS_I)".format(sub[1].toInt() and 0xFF))
                        }
                        if (records.isEmpty()) firstSubFormat = subFormat
                        // nonIFrameCount counts DELTA records and non-I kind-4 records, and it is
                        // handed to the profile check.
                        if (!isIFrame) nonIFrameCount++
                        blockCount++
                    }
                    else -> return OpenResult.Fail("第 $idx 条记录 kind=$kind 非法")
                }
                // The Record index is 0-based, while the messages use the 1-based idx.
                records.add(Record(records.size, cursor, rawDelay, kind, dataLen, isIFrame))
                runningStart += rawDelay
                cursor += REC + dataLen
            }
            if (cursor != fileSize) {
                return OpenResult.Fail("记录累加长度 $cursor != 文件大小 $fileSize (文件被截断或多余字节)")
            }
            if (records.size != recordCount) {
                return OpenResult.Fail("实际 ${records.size} 条记录 != 头部声明 $recordCount 条")
            }

            // 头部 flags 与实际内容的一致性由 CuHeaderProfileCheck 判断，不一致则拒绝播放。
            val firstKind = records.first().kind
            // CuHeaderProfileCheck returns a reason string when the flags disagree with the
            // contents. The caller then sees only MSG_VERIFY_FAILED, while the reason is kept in
            // detail and logged.
            val mismatch = CuHeaderProfileCheck.mismatchReason(flags, firstKind, firstSubFormat, nonIFrameCount)
            if (mismatch != null) {
                logW("禁止播放: $mismatch (flags=0x%04X)".format(flags))
                return OpenResult.Fail(MSG_VERIFY_FAILED, mismatch, reasonIsFinal = true)
            }

            val warnings = ArrayList<String>(1)
            // A header duration that differs from the sum of the delays only produces a warning.
            if (headerDurationMs != runningStart) {
                warnings.add("头部时长 ${headerDurationMs}ms 与逐帧累加 ${runningStart}ms 不一致")
            }
            // For delays of 100 and 200 this yields [0, 100, 300].
            fun buildStartMs(): LongArray {
                val arr = LongArray(records.size + 1)
                var ms = 0L
                for (i in records.indices) {
                    arr[i] = ms
                    ms += records[i].delayMs
                }
                arr[records.size] = ms
                return arr
            }

            // 最坏行 op 数只在首次读取 maxRowOps 时扫描 kind=4 记录。
            val blockRecords = records.filter { it.kind == 4 }
            // rowOpsScan captures source, which close() closes, so the first read of maxRowOps
            // rereads every kind-4 payload through it. Records that fail to parse are skipped, and
            // a file with no kind-4 records gives 0.
            val info = Info(
                width, height, fileSize, records, buildStartMs(),
                fullCount, deltaCount, kind3, blockCount, flags, warnings,
                rowOpsScan = {
                    var worst = 0L
                    for (rec in blockRecords) {
                        val frame = CuBlockDecoder.parse(source.readAt(rec.offset + REC, rec.dataLen.toInt()))
                            ?: continue
                        val ops = CuBlockDecoder.worstRowOps(frame)
                        if (ops > worst) worst = ops
                    }
                    worst
                },
            )
            return OpenResult.Ok(CuDecoder(source, info))
        }

        // ─── YCbCr → RGB565 ───

        /**
         * payload 布局：[sub_format: 1 B][Y: WxH][Cb: (W/2)x(H/2)][Cr: (W/2)x(H/2)]。
         *
         * 定点 BT.601（全范围版）：
         *   R = Y + (91881 * cr >> 16)
         *   G = Y - ((22554 * cb + 46802 * cr) >> 16)
         *   B = Y + (116130 * cb >> 16)
         */
        internal fun ycbcr420ToRgb565(payload: ByteArray, dst: ByteArray) {
            val wh = WIDTH * HEIGHT
            val qw = WIDTH / 2
            val qh = HEIGHT / 2
            val chromaLen = qw * qh
            // Needs at least 1 + 57600 + 2 × 14400 = 86401 bytes.
            require(payload.size >= 1 + wh + chromaLen * 2) {
                "4:2:0 payload 过短: ${payload.size}"
            }
            // 首字节是 sub_format，平面从偏移 1 开始
            planesToRgb565(payload, 1, payload, 1 + wh, payload, 1 + wh + chromaLen, dst)
        }

        /**
         * 4:2:0 平面转 RGB565：平面可在 payload 内（ycbcr420ToRgb565）
         * 或解码器的平面缓冲内（kind=4 块解码路径）。
         */
        internal fun planesToRgb565(
            y: ByteArray, yOff: Int,
            cb: ByteArray, cbOff: Int,
            cr: ByteArray, crOff: Int,
            dst: ByteArray,
        ) {
            val wh = WIDTH * HEIGHT
            val qw = WIDTH / 2
            require(dst.size >= wh * 2) { "帧缓冲过短: ${dst.size}" }
            var outIdx = 0
            for (row in 0 until HEIGHT) {
                val yBase = yOff + row * WIDTH
                // Each chroma sample covers a 2×2 pixel square: row / 2 picks the chroma row here
                // and col / 2 below picks the column.
                val cRow = (row / 2) * qw
                for (col in 0 until WIDTH) {
                    val Y = y[yBase + col].toInt() and 0xff
                    val u = (cb[cbOff + cRow + col / 2].toInt() and 0xff) - 128
                    val v = (cr[crOff + cRow + col / 2].toInt() and 0xff) - 128

                    // 系数按 2^16 缩放，右移 16 位后截到 0..255。
                    val rIntMid = (Y * 65536 + 91881 * v) shr 16
                    // For R and B, Y is scaled up by 2^16 so that one arithmetic shift handles the
                    // sum. For G only the chroma term is shifted, which floors negative values.
                    val gIntMid = Y - ((22554 * u + 46802 * v) shr 16)
                    val bIntMid = (Y * 65536 + 116130 * u) shr 16
                    val rInt = rIntMid.coerceIn(0, 255)
                    val gInt = gIntMid.coerceIn(0, 255)
                    val bInt = bIntMid.coerceIn(0, 255)

                    // RGB888 → RGB565：R 高 5 位 | G 高 6 位 | B 高 5 位（大端写入 dst）。
                    val r565 = (rInt shr 3) and 0xff
                    val g565 = (gInt shr 2) and 0xff
                    val b565 = (bInt shr 3) and 0xff
                    // Mid grey, with Y, Cb and Cr all 128, gives R = G = B = 128, hence fields 16,
                    // 32 and 16 and the word 0x8410, written as 0x84 then 0x10.
                    val rgb565 = (r565 shl 11) or (g565 shl 5) or b565
                    dst[outIdx++] = ((rgb565 shr 8) and 0xff).toByte()
                    dst[outIdx++] = (rgb565 and 0xff).toByte()
                }
            }
        }

        // ─── 大端 RGB565 → ARGB8888 ───
        // 每 2 字节一像素，高字节在前；输出不透明 ARGB，5/6 位分量复制高位补满 8 位。
        fun rgb565ToArgb(src: ByteArray, dst: IntArray) {
            val perFrameBytes = WIDTH * HEIGHT * 2
            require(src.size >= perFrameBytes) { "565 缓冲过短: ${src.size}" }
            require(dst.size >= WIDTH * HEIGHT) { "ARGB 缓冲过短: ${dst.size}" }
            val total = WIDTH * HEIGHT
            var srcIdx = 0
            for (p in 0 until total) {
                val hi = (src[srcIdx].toInt() and 0xff) shl 8
                val lo = src[srcIdx + 1].toInt() and 0xff
                srcIdx += 2
                val v = hi or lo
                val r5 = (v shr 11) and 0x1f
                val g6 = (v shr 5) and 0x3f
                val b5 = v and 0x1f
                // Copying the top bits into the low bits maps 31 to 255 and 0 to 0; r5 = 16
                // becomes 128 | 4 = 132.
                val r8 = (r5 shl 3) or (r5 shr 2)
                val g8 = (g6 shl 2) or (g6 shr 4)
                val b8 = (b5 shl 3) or (b5 shr 2)
                dst[p] = (0xff shl 24) or (r8 shl 16) or (g8 shl 8) or b8
            }
        }

        // ─── 内部 ───

        private fun beInt(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xff) shl 24) or
                ((b[off + 1].toInt() and 0xff) shl 16) or
                ((b[off + 2].toInt() and 0xff) shl 8) or
                (b[off + 3].toInt() and 0xff)

        private fun beShort(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xff) shl 8) or (b[off + 1].toInt() and 0xff)

        /** 文件头魔数 "CU_\u0003"。 */
        private const val MAGIC = 0x43555F03

        private const val CU_SUB_FORMAT_BLOCK = 1

        private const val HDR = 16
        private const val REC = 10
        private const val ROWS = 240
        /**
         * ROW is one 240-pixel RGB565 row of 480 bytes; MASK is 30 bytes, one bit per row.
         */
        private const val ROW = 480
        private const val MASK = 30
    }
}
