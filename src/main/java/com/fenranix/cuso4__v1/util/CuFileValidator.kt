package com.fenranix.cuso4__v1.util

import java.io.File

/**
 * .cu 文件合法性校验工具.
 *
 * 只接受当前 .cu 格式 (magic 0x43555F03, 帧尺寸 240 x 240); 其它 magic 一律判烂文件.
 * 整个 .cu 从头到尾每条记录 (首条起) 都必须满足:
 *  · 连续消费 [10 B 头][data_len 数据] 记录; 累加到恰好等于文件总大小, 记录数等于头部声明
 *  · delay_ms 每帧 (任意 kind) >= 50ms
 *  · 首条帧 kind = 0x01 (FULL) / 0x03 (4:2:0) / 0x04 (压缩)
 *  · FULL 帧 data_len 恰为 115200 (240*240*2)
 *  · DELTA 帧 data_len 减掉 30 字节行掩码后是 480 字节整数倍且至少 1 行; 行数 N = (data_len-30)/480,
 *    行掩码置位数 (CuEncoder.countChangedRows) = N
 *  · kind=3 帧 data_len 恰为 86401, sub_format 只认 1
 *  · kind=4 帧头 / 块掩码 / 块记录区逐项校验 (见 checkCompressedPayload)
 *  · kind=4 与 kind=1/2/3 不得在同一文件内混用
 *  · 头 flags 的 profile 位与首条记录的 (kind, sub_format) 及帧间记录数一致
 *
 * 返回结构给 UI: 是否合法 / 首个异常的错误描述 (含帧序号与偏移) / 已扫描记录数 / 文件大小 /
 * 各类记录数 / 全帧 delay_ms 累加 totalDurationMs / 最小 delay_ms.
 */
object CuFileValidator {

    private const val CU_BLOCKS = 1350
    private const val CU_F8_OFF = 1
    private const val CU_HEAD = 10
    private const val CU_MASK = 169
    /**
     * 169 bytes hold 1352 bits, but only 1350 blocks exist, so 192 = 0xC0 selects the two unused
     * high bits of the last byte.
     */
    private const val CU_MASK_UNUSED = 192
    private const val CU_MAX_AC = 63
    private const val CU_MAX_AC_LEVEL = 4095
    private const val CU_MIN_DELAY = 50L
    /**
     * 179 is the 10 B frame head plus the 169 B block mask. This is the smallest kind=4 body with
     * no block records.
     */
    private const val CU_MIN_PAYLOAD = 179
    private const val CU_SUB = 1
    private const val CU_TIER_COUNT = 4
    private const val F8_IS_I = 1
    /**
     * 0xFE is bits 1-7 of flags8, which must all be zero.
     */
    private const val F8_RESERVED = 254
    /**
     * 240*240*2 bytes, i.e. 2 bytes per pixel for a full frame.
     */
    private const val FRAME = 115200
    private const val HDR = 16
    private const val HDR_FLAGS_OFF = 10
    /**
     * 30 bytes = 240 bits, one bit per frame row.
     */
    private const val MASK = 30
    private const val REC = 10
    /**
     * One changed row is 240 pixels * 2 bytes.
     */
    private const val ROW = 480

    data class Result(
        val valid: Boolean,
        val reason: String? = null,
        val recordCount: Int = 0,
        val declaredRecords: Int = 0,
        val fileSize: Long = 0L,
        val walkedBytes: Long = 0L,
        /** 全帧 delay_ms 累加. 0 = 文件未通过校验. */
        val totalDurationMs: Long = 0L,
        // === 以下字段仅合法 (valid=true) 时有意义 ===
        val fullRecords: Int = 0,
        val deltaRecords: Int = 0,
        val ycbcrRecords: Int = 0,
        val compressedRecords: Int = 0,
        val minDelayMs: Long = 0L
    )

    /** 按随机访问读文件. */
    private fun interface Reader {
        fun read(off: Long, len: Int): ByteArray
    }

    /**
     * 校验一个 .cu 文件.
     *
     * 失败时 valid=false + reason (如 "magic 0xXXXXXXXX 不是当前 .cu 格式").
     */
    fun validate(file: File): Result {
        if (!file.exists()) return Result(valid = false, reason = "文件不存在")
        return try {
            BufferedFileReader(file).use { r ->
                validateWith(r.size, r::readAt)
            }
        } catch (e: Exception) {
            // Any read exception becomes an invalid result. fileSize is taken from File.length()
            // because the reader may not have opened.
            Result(valid = false, reason = "读取失败: ${e.message}", fileSize = file.length())
        }
    }

    private fun validateWith(size: Long, readAt: Reader): Result {
        // 头部 16 B 校验
        if (size < HDR.toLong()) return Result(valid = false, reason = "文件过短 ($size B)", fileSize = size)
        val head = readAt.read(0L, HDR)
        val magic = beInt(head, 0)
        // 0x43555F03 is positive, so comparing the signed Int from beInt is exact.
        if (magic != 0x43555F03) {
            return Result(
                valid = false,
                reason = "magic 0x%08X 不是当前 .cu 格式 (期望 0x%08X)".format(magic, 0x43555F03),
                fileSize = size
            )
        }
        // beShort is unsigned 16-bit (0..65535), so declared <= 0 only catches 0.
        val declared = beShort(head, 4)
        val w = beShort(head, 6); val h = beShort(head, 8)
        // Header bytes 10..11. Bytes 12..15 of the 16 B header are not inspected here.
        val headerFlags = beShort(head, HDR_FLAGS_OFF)
        if (w != 240 || h != 240) {
            return Result(valid = false, reason = "帧尺寸 $w x $h != 240 x 240", fileSize = size)
        }
        if (declared <= 0) return Result(valid = false, reason = "记录数为 0", fileSize = size)

        var pos = HDR.toLong()
        var walked = 0
        var firstKind = 0
        var firstSub = 0   // 首条记录的 sub_format (kind=3/4 时有, 与 headerFlags 的 profile 位比较)
        var interRecords = 0   // 帧间记录数: DELTA + kind=4 的 P 帧
        var fullRecords = 0
        var deltaRecords = 0
        var ycbcrRecords = 0
        var compressedRecords = 0
        var totalDurationMs = 0L   // 全帧 delay_ms 累加
        var minDelay = Long.MAX_VALUE
        while (pos < size) {
            // A record header needs all 10 bytes: delay u32, kind, one byte at offset 5 that is
            // not read, and data_len u32.
            if (pos + REC > size) {
                return Result(valid = false, reason = "第 ${walked + 1} 条记录头越界 (offset=$pos)",
                    recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
            }
            val rh = readAt.read(pos, REC)
            val delay = beInt(rh, 0).toLong() and 0xFFFFFFFFL
            val kind = rh[4].toInt() and 0xFF
            // Both header fields are read as unsigned 32-bit, so a data_len up to about 4.29e9
            // still makes a positive nextPos in Long and cannot wrap past the bounds check.
            val dataLen = beInt(rh, 6).toLong() and 0xFFFFFFFFL
            // 每帧播放节拍 >= 50ms; kind=4 单独给出错误描述
            if (kind == 4) {
                if (delay < CU_MIN_DELAY) {
                    return Result(valid = false,
                        reason = "第 ${walked + 1} 条 kind=4 记录 delay=${delay}ms < 50ms",
                        recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                }
            } else if (delay < CU_MIN_DELAY) {
                return Result(valid = false,
                    reason = "第 ${walked + 1} 条记录 delay=${delay}ms < 50ms",
                    recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
            }
            // kind ∈ {0x01, 0x02} 或 0x03 / 0x04; 第一条必须是 0x01 / 0x03 / 0x04
            if (walked == 0 && kind != 1 && kind != 3 && kind != 4) {
                return Result(valid = false, reason = "第一条记录必须是 FULL / kind=3 / kind=4 (kind=$kind)",
                    recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
            }
            // kind=4 (压缩) 跟 kind=1/2/3 不得在同一文件内混用
            if (kind == 4 && (fullRecords > 0 || deltaRecords > 0 || ycbcrRecords > 0)) {
                return Result(valid = false, reason = "第 ${walked + 1} 条 kind=4 记录与前面的 1/2/3 记录混用 (一个文件只能一种帧格式)",
                    recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
            }
            if (kind != 4 && compressedRecords > 0) {
                return Result(valid = false, reason = "第 ${walked + 1} 条 kind=$kind 记录与前面的 kind=4 记录混用 (一个文件只能一种帧格式)",
                    recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
            }
            // The body end is checked against the file size before any per-kind read, so every
            // later read of pos + REC onward stays inside the file.
            val nextPos = pos + REC + dataLen
            if (nextPos > size) {
                return Result(valid = false,
                    reason = "第 ${walked + 1} 条记录体越界 (offset=$pos, data_len=$dataLen, 文件 $size B)",
                    recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
            }
            // 按 kind 校验 data_len 一致性
            when (kind) {
                1 -> {
                    if (dataLen != FRAME.toLong()) {
                        return Result(valid = false,
                            reason = "第 ${walked + 1} 条 FULL 记录长度 $dataLen != $FRAME",
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    fullRecords++
                }
                3 -> {
                    // 86401 is 1 sub_format byte plus 240*240*1.5 = 86400 bytes of 4:2:0 samples.
                    if (dataLen != 86401L) {
                        return Result(valid = false,
                            reason = "第 ${walked + 1} 条 4:2:0 记录长度 $dataLen != 86401",
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    // This is safe to read because dataLen is exactly 86401 and the body was
                    // bounds-checked above.
                    val subFormat = readAt.read(pos + REC, 1)[0].toInt() and 0xFF
                    if (subFormat != CU_SUB) {
                        return Result(valid = false,
                            reason = "第 ${walked + 1} 条 4:2:0 记录的 sub_format=$subFormat 本版本不支持",
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    ycbcrRecords++
                }
                2 -> {
                    // data_len = 30 B 行掩码 + 480*n 行数据, n >= 1
                    val bodyLen = dataLen - MASK.toLong()
                    // dataLen is checked against MASK before the modulo. For example, 990 gives
                    // bodyLen 960 and n = 2, while 30 gives n = 0 and is rejected below.
                    if (dataLen < MASK.toLong() || bodyLen % ROW != 0L) {
                        return Result(valid = false, reason = "第 ${walked + 1} 条 DELTA 长度 $dataLen 非法",
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    val n = (bodyLen / ROW).toInt()
                    if (n <= 0) {
                        return Result(valid = false, reason = "第 ${walked + 1} 条 DELTA 不含变化行",
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    // 掩码置位行数必须等于按 data_len 推算的行数
                    val mask = readAt.read(pos + REC, MASK)
                    val maskSum = CuEncoder.countChangedRows(mask)
                    if (maskSum != n) {
                        return Result(valid = false,
                            reason = "第 ${walked + 1} 条 DELTA 掩码有 $maskSum 行, 数据含 $n 行",
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    // 行内容不在此校验
                    deltaRecords++
                    interRecords++
                }
                4 -> {
                    val err = checkCompressedPayload(readAt, pos + REC, dataLen, walked + 1)
                    if (err != null) {
                        return Result(valid = false, reason = err,
                            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                    }
                    compressedRecords++
                    // P 帧计入帧间记录数
                    if (isInterFrame(readAt, pos + REC)) {
                        interRecords++
                    }
                }
                else -> {
                    return Result(valid = false, reason = "第 ${walked + 1} 条记录 kind=$kind 非法",
                        recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
                }
            }
            // 首条帧记下 kind + (kind=3/4 时) sub_format, 用来跟 flags 的 profile 位比较
            if (walked == 0) {
                firstKind = kind
                // This rereads data[0]. For kind=3 and kind=4 it was already required to equal 1
                // before reaching this point.
                firstSub = if (kind == 3 || kind == 4) {
                    // kind=3/4 的 data[0] 是 sub_format
                    readAt.read(pos + REC, 1)[0].toInt() and 0xFF
                } else 0
            }
            if (delay < minDelay) minDelay = delay
            // There are at most 65535 records of at most 2^32-1 ms each, so the sum fits in Long.
            totalDurationMs += delay   // delay = beInt 按 u32 零扩展
            pos = nextPos
            walked++
        }
        if (pos != size) {
            return Result(valid = false,
                reason = "记录累加长度 $pos != 文件大小 $size (文件被截断或多余字节)",
                recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
        }
        if (walked != declared) {
            return Result(valid = false,
                reason = "实际 $walked 条记录 != 头部声明 $declared 条",
                recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
        }
        // 头 flags profile 位应与首条 (kind, sub_format) 及帧间记录数自洽
        val flagsErr = checkHeaderProfile(headerFlags, firstKind, firstSub, interRecords)
        if (flagsErr != null) return Result(valid = false, reason = flagsErr,
            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos)
        return Result(valid = true,
            recordCount = walked, declaredRecords = declared, fileSize = size, walkedBytes = pos,
            totalDurationMs = totalDurationMs,
            fullRecords = fullRecords, deltaRecords = deltaRecords,
            ycbcrRecords = ycbcrRecords, compressedRecords = compressedRecords,
            minDelayMs = if (minDelay == Long.MAX_VALUE) 0L else minDelay)
    }

    /**
     * 校验头部 flags profile 位与首条记录 (kind, sub_format) 及帧间记录数自洽.
     *
     * @return 不合规原因; null = 通过.
     */
    private fun checkHeaderProfile(flags: Int, firstKind: Int, firstSub: Int, interRecords: Int): String? =
        CuHeaderProfileCheck.mismatchReason(flags, firstKind, firstSub, interRecords)

    /** 读压缩帧头 flags8 的 bit0 判 I/P 帧; true = P 帧. */
    private fun isInterFrame(readAt: Reader, payloadOff: Long): Boolean =
        (readAt.read(payloadOff + CU_F8_OFF, 1)[0].toInt() and F8_IS_I) == 0

    /**
     * 校验 kind=4 压缩记录的帧头, 块掩码与块记录区.
     *
     *   头 0     sub_format 应 = 1
     *   头 1     flags8 bit0 = IS_I (1 = I 帧 / 0 = P 帧); bit1-7 保留必须 0
     *   头 2..5  tier_q[0..3], 每槽 1..255 且非减
     *   头 6..7  qscale_base (u16 BE), >= 1
     *   头 8..9  ref_delta (u16 BE), I 帧 0 / P 帧 1
     * 后 169 B = 块掩码 (1350 位, 末字节高 2 位未用必须 0; I 帧必须全置位)
     * 其后块记录区: 每块 [tag (低 6 位 = n_ac), 2 B, n_ac 个 s16 BE AC (±4095)], 恰好吃满 dataLen.
     *
     * @param payloadOff record body 起头偏移
     * @param dataLen record body 长度
     * @param recordNo 1-based 帧号 (错误描述)
     * @return 错误描述; null = 通过
     */
    private fun checkCompressedPayload(readAt: Reader, payloadOff: Long, dataLen: Long, recordNo: Int): String? {
        if (dataLen < CU_MIN_PAYLOAD) {
            return "第 $recordNo 条 kind=4 记录长度 $dataLen < 帧头+块掩码 ($CU_MIN_PAYLOAD)"
        }
        val head = readAt.read(payloadOff, CU_MIN_PAYLOAD)
        // 头 0     sub_format
        val subFormat = head[0].toInt() and 0xFF
        if (subFormat != CU_SUB) {
            return "第 $recordNo 条 kind=4 记录的 sub_format=$subFormat 本版本不支持 (只认 1)"
        }
        // 头 1     flags8 bit0 = IS_I (1 = I 帧 / 0 = P 帧); bit1-7 保留必须 0
        val flags8 = head[CU_F8_OFF].toInt() and 0xFF
        val isI = (flags8 and F8_IS_I) != 0
        if ((flags8 and F8_RESERVED) != 0) {
            return "第 $recordNo 条 kind=4 帧头 flags8=0x%02X 含保留位 (只允许 bit0=IS_I)".format(flags8)
        }
        // kind=4 文件第一帧必须是 I 帧
        if (recordNo == 1 && !isI) {
            return "kind=4 文件的第一条记录必须是 I 帧 (flags8=0x%02X 缺 IS_I)".format(flags8)
        }
        // 头 2..5 tier_q[0..3] 必须每槽 >= 1 且非减
        for (ti in 0 until CU_TIER_COUNT) {
            // The byte is read unsigned, so only 0 fails the lower bound.
            val tq = head[2 + ti].toInt() and 0xFF
            if (tq < 1) {
                return "第 $recordNo 条 kind=4 记录的 tier_q[$ti]=$tq 越界 (必须 1..255)"
            }
            if (ti > 0) {
                val prev = head[2 + ti - 1].toInt() and 0xFF
                if (tq < prev) {
                    return "第 $recordNo 条 kind=4 记录的 tier_q 非单调不减 (tier_q[$ti]=$tq < tier_q[${ti - 1}]=$prev)"
                }
            }
        }
        // 头 6..7 qscale_base (u16 BE) >= 1
        val qscaleBase = beShort(head, 6)
        if (qscaleBase < 1) {
            return "第 $recordNo 条 kind=4 记录的 qscale_base=$qscaleBase 越界 (必须 1..255)"
        }
        // 头 8..9 ref_delta: I 帧 0 / P 帧 1
        val refDelta = beShort(head, 8)
        if (refDelta != (if (isI) 0 else 1)) {
            return "第 $recordNo 条 kind=4 记录 ref_delta=$refDelta 与帧型不符 (" +
                (if (isI) "I 帧必须 0" else "P 帧必须 1") + ")"
        }
        // 块掩码: 1350 位, 末字节高 2 位未使用
        val blockMask = head.copyOfRange(CU_HEAD, CU_MIN_PAYLOAD)
        // Index 168 is the last mask byte, covering bits 1344..1351.
        val lastByte = blockMask[CU_MASK - 1].toInt() and 0xFF
        if ((lastByte and CU_MASK_UNUSED) != 0) {
            return "第 $recordNo 条 kind=4 块掩码未使用位 1350/1351 必须 0 " + "(末字节=0x%02X)".format(lastByte)
        }
        val maskBits = countMaskBits(blockMask)
        // P frames may set any number of mask bits, including none.
        if (isI && maskBits != CU_BLOCKS) {
            return "第 $recordNo 条 kind=4 I 帧块掩码必须 $CU_BLOCKS 位全置位 (实际 $maskBits 位)"
        }

        // 块记录区遍历: 每块 [tag, 2 B, ac[n_ac]], n_ac = tag 低 6 位, 占 3 + 2*n_ac 字节
        var cur = payloadOff + CU_MIN_PAYLOAD  // 块记录区起头
        // Block records must end exactly at the body end, not merely fit inside it.
        val end = payloadOff + dataLen
        var parsed = 0
        while (true) {
            // Fewer than 3 bytes left cannot start a block record. Any 1 or 2 trailing bytes are
            // reported by the cur != end check after the loop.
            if (cur + 3 > end) break
            val tagByte = readAt.read(cur, 1)[0]
            val tag = tagByte.toInt() and 0xFF
            // Only the low 6 bits count as n_ac, so it is always 0..63. The top 2 bits of the tag
            // are not checked.
            val nAc = tagByte.toInt() and 0x3F
            if (nAc > CU_MAX_AC) {
                return "第 $recordNo 条 kind=4 记录块 $parsed 的 n_ac=$nAc 超过 $CU_MAX_AC"
            }
            // For example, n_ac = 2 takes 3 + 4 = 7 bytes: tag, 2 B, then two s16 values.
            val need = 3 + (nAc shl 1)  // 3 + 2*n
            if (cur + need > end) {
                val have = end - cur
                return "第 $recordNo 条 kind=4 记录的块记录区越界 (块 $parsed: tag=0x%02X n_ac=$nAc ⇒ 需 ${need}B, 只剩 ${have}B)".format(tag)
            }
            // 逐 AC 取 16 位补码验范围 ±4095
            val rec = readAt.read(cur, need)
            for (k in 0 until nAc) {
                // AC values start after the tag and the 2 B field, at 3 + 2k.
                val ac = signed16(rec, 3 + (k shl 1))
                if (ac > CU_MAX_AC_LEVEL || ac < -CU_MAX_AC_LEVEL) {
                    return "第 $recordNo 条 kind=4 记录块 $parsed 的第 ${k + 1} 个 AC=$ac 超出 ±$CU_MAX_AC_LEVEL"
                }
            }
            cur += need
            parsed++
        }
        if (cur != end) {
            return "第 $recordNo 条 kind=4 记录块记录总长不符 (已解析 $parsed 条, 还剩 ${end - cur}B 凑不成一条块记录)"
        }
        if (parsed != maskBits) {
            return "第 $recordNo 条 kind=4 块掩码有 $maskBits 位, 块记录区含 $parsed 条"
        }
        return null
    }

    /** 数掩码中置位的位数. */
    private fun countMaskBits(mask: ByteArray): Int {
        var n = 0
        for (b in mask) {
            // This counts set bits per byte. For example, 0xC0 adds 2 and 0xFF adds 8.
            var x = b.toInt() and 0xFF
            while (x != 0) { n += x and 1; x = x shr 1 }
        }
        return n
    }

    /** 读 b[off, off+2) 的 s16 (大端补码). */
    private fun signed16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF shl 8) or (b[off + 1].toInt() and 0xFF)).toShort().toInt()

    /**
     * The result is a signed Int. Callers that need u32 mask it with 0xFFFFFFFFL.
     */
    private fun beInt(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xFF shl 24) or
        (b[off + 1].toInt() and 0xFF shl 16) or
        (b[off + 2].toInt() and 0xFF shl 8) or
        (b[off + 3].toInt() and 0xFF)

    private fun beShort(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xFF shl 8) or (b[off + 1].toInt() and 0xFF)
}
