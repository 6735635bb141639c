package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.io.IOException

// Members used here but declared in other parts of CuFileGenerator:
//   RESCUE_PASS_STEPS
//   appendFrameDiagnostics, logI, logW, gopDiagLine
//   compressedSampleOffsets, sampleCompressedBytes, predictTotalBytes, predictQscale
//   encodeCompressedFrames, runCompressedSearchPass
//   Progress, PassResult, Ycbcr420Planes, FrameUnavailableException
object CuFileGenerator {

    /** 运行守卫 */
    interface RunGuard {
        fun isActive(): Boolean
    }

    /** 帧源：按帧号取 YUV420 平面或原始像素 */
    interface FrameSource {
        fun planeAt(frameIndex: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(frameIndex: Int): ByteArray?
    }

    /** 一次 CUP 压缩编码尝试的结果 */
    class CompressedAttempt(val fits: Boolean, val bytes: Long)

    /** 一次 q 探算的结果 */
    class ProbeRun(val bytes: Long, val fits: Boolean)

    /**
     * qscale 搜索的结果
     * @property qscale 选定档位；负值表示没有找到装得下的档位
     */
    class QscaleSearchResult(
        val qscale: Int,
        val passes: Int,
        val bytes: Long,
        val diagnostics: List<String>
    )

    /** 采样编码得到的字节数与帧数 */
    class SampleBytes(val bytes: Long, val frames: Int) {

        /** 每帧字节（向上取整）；无帧时为 0 */
        fun perFrameBytes(): Int {
            if (frames <= 0) return 0
            // Rounds up, so 1001 bytes over 10 frames gives (1001 + 9) / 10 = 101; with no frames
            // the division is skipped and 0 is returned.
            return ((bytes + frames - 1L) / frames).toInt()
        }
    }

    /** 预算分摊策略 */
    enum class BudgetPolicy {
        /** 等份额 */
        EQUAL_SHARE,

        /** 自然预算；供救援定档 */
        NATURAL
    }

    /** 顺序读帧游标 */
    class FrameCursor(private val frames: Int, private val source: FrameSource) {

        /** 下一次必须读这一帧——顺序读取断言 */
        private var at = 0

        fun read(frameIndex: Int): Ycbcr420Planes {
            // Every pass must call reset() before reading frame 0 again, or this check fails on
            // the first read.
            require(frameIndex == at) { "FrameCursor 必须顺序读取: 期望 $at, 实际 $frameIndex" }
            require(frameIndex in 0 until frames) { "帧号越界: $frameIndex" }
            at++
            return source.planeAt(frameIndex)
        }

        fun reset() {
            at = 0
        }
    }

    /**
     * 压缩通路：等份额搜索 qscale 并落盘（[runCompressedSearchPass]）；搜不到时采样定档，
     * 以自然预算救援落盘。装不下则关闭写入器、删除 [outputFile] 并抛
     * [CuEncoder.BudgetExceededException]。
     *
     * @param source         YUV 源（顺序读）
     * @param stays          每帧时长表
     * @param tier           档位
     * @param cap            文件总字节上限
     * @param ratio          汇总日志里记录的比例
     * @param sharedProgress 非空时沿用外部进度
     */
    internal fun runCompressedPass(
        source: FrameSource,
        stays: LongArray,
        tier: BLEConstants.GenTier,
        outputFile: File,
        cap: Long,
        ratio: Double,
        onProgress: ((Int) -> Unit)?,
        sharedProgress: Progress?,
        guard: RunGuard?,
    ): PassResult {
        val cursor = FrameCursor(stays.size, source)
        val meter = sharedProgress ?: Progress(onProgress)
        // 救援时会裁短帧表，进度与落盘都按当前帧表
        var activeStays = stays
        meter.phaseStarted(0.8, 16)
        // Reads activeStays on each call, so progress totals follow the trimmed frame list.
        val mirror: (Int) -> Unit = { frameIndex -> meter.frameDone(frameIndex + 1, activeStays.size) }
        val diag = ArrayList<String>(stays.size + 17)
        // 逐帧 GOP 诊断；I 帧的 rate 记 -1
        val rates = IntArray(stays.size)
        val isIFlags = BooleanArray(stays.size)
        val codedPerFrame = IntArray(stays.size)
        val rowOpsPerFrame = LongArray(stays.size)
        var lastAttemptFits = false
        var lastAttemptBytes = 0L
        // 当前落盘写入器，每个落盘趟新建一个
        var writer: CuEncoder.Writer? = null

        /** 探算：等份额编码，只要装得下与总字节，不落盘 */
        fun probeAt(qscale: Int): ProbeRun {
            GenerationPulse.enter("压缩试算 q=$qscale")
            cursor.reset()
            meter.passStarted()
            val attempt = encodeCompressedFrames(
                cursor, stays, 60, cap, qscale, null, mirror, BudgetPolicy.EQUAL_SHARE, guard
            )
            return ProbeRun(attempt.bytes, attempt.fits)
        }

        /** 落盘：新建 Writer，按当前帧表编码并记下逐帧诊断 */
        fun writePass(
            qscale: Int,
            policy: BudgetPolicy,
            onFrameWritten: ((ByteArray, Long, Int, Boolean, Int, Long) -> Unit)?
        ): CompressedAttempt {
            GenerationPulse.enter("压缩落盘 q=$qscale")
            cursor.reset()
            // Closes the previous pass's writer before a new one is opened on the same output
            // file.
            writer?.close()
            val passWriter = CuEncoder.Writer(outputFile, tier.userBytes)
            writer = passWriter
            meter.passStarted()
            val attempt = encodeCompressedFrames(
                cursor, activeStays, 60, cap, qscale,
                { payload: ByteArray, stay: Long, frameIndex: Int, isI: Boolean, codedBlocks: Int, worstRowOps: Long ->
                    passWriter.addCompressedFrame(payload, stay)
                    onFrameWritten?.invoke(payload, stay, frameIndex, isI, codedBlocks, worstRowOps)
                    rates[frameIndex] = if (isI) -1 else codedBlocks * 1000 / 1350
                    codedPerFrame[frameIndex] = codedBlocks
                    rowOpsPerFrame[frameIndex] = worstRowOps
                    isIFlags[frameIndex] = isI
                },
                mirror, policy, guard
            )
            lastAttemptFits = attempt.fits
            lastAttemptBytes = attempt.bytes
            return attempt
        }

        /** 自然预算总字节求值（救援定档用，不落盘） */
        fun naturalTotal(qscale: Int): Long {
            GenerationPulse.enter("压缩救援试算 q=$qscale")
            cursor.reset()
            meter.passStarted()
            return encodeCompressedFrames(
                cursor, stays, 60, cap, qscale, null, mirror, BudgetPolicy.NATURAL, guard
            ).bytes
        }

        val search = try {
            runCompressedSearchPass(
                cap,
                1,
                { qscale -> probeAt(qscale) },
                { qscale, onFrameWritten ->
                    meter.phaseStarted(1.0, 1)
                    writePass(qscale, BudgetPolicy.EQUAL_SHARE, onFrameWritten)
                }
            )
        } catch (e: Throwable) {
            // runCatching keeps a failing close from hiding the original error; the partial file
            // is deleted before rethrowing.
            runCatching { writer?.close() }
            outputFile.delete()
            throw e
        }
        diag += search.diagnostics
        var chosenQscale = search.qscale
        var rescueBytes = 0L
        // 等份额搜不到档位 ⇒ 采样预测定档，以自然预算落盘
        if (chosenQscale < 0) {
            meter.phaseStarted(1.0, RESCUE_PASS_STEPS)
            val offsets = compressedSampleOffsets(stays.size)
            val samplePredictions = HashMap<Int, Long>()
            // Targets 85% of cap, never below 1; cap 10000 gives 8500, and cap 1 gives 0, which is
            // raised to 1.
            val effectiveCap = (85L * cap / 100L).coerceAtLeast(1L)

            /** 采样外推的整段字节，按 qscale 缓存 */
            fun predictedTotal(qscale: Int): Long {
                val base = samplePredictions.getOrPut(qscale) {
                    val sample = sampleCompressedBytes(source, stays.size, offsets, qscale, guard)
                    // A sample with no frames predicts 0, which the 1..effectiveCap range checks
                    // below treat as not fitting.
                    if (sample.frames <= 0) 0L else predictTotalBytes(sample, stays.size)
                }
                return base
            }

            var foundQscale: Int
            val pMaxPred = predictedTotal(255)
            if (pMaxPred in 1L..effectiveCap) {
                val q0 = predictQscale(255, pMaxPred, effectiveCap)
                // q0 is used only when it lies strictly between 1 and 255 and its own prediction
                // also fits; otherwise the rescue falls back to 255.
                foundQscale = if (q0 in 1 until 255) {
                    val q0Pred = predictedTotal(q0)
                    if (q0Pred in 1L..effectiveCap) q0 else 255
                } else 255
                logI("CUQ 救援快速定档: pMax=$pMaxPred target=$effectiveCap " +
                    "q0=$q0 hiFit=$foundQscale（采样趟 ${samplePredictions.size}, 不做 8 趟夹逼）")
            } else {
                // 采样预测装不下：完整跑一趟 q=255 自然预算
                rescueBytes = naturalTotal(255)
                if (rescueBytes in 1L..cap) {
                    rescueBytes = 0L
                    foundQscale = 255
                } else {
                    // A value of 0 skips the rescue write, so chosenQscale stays negative and the
                    // exception below reports this natural total.
                    foundQscale = 0
                }
            }
            if (foundQscale > 0) {
                meter.phaseStarted(1.0, 1)
                // 帧数多时先裁掉末尾 5% 的帧留出余量
                if (activeStays.size > 20) {
                    // Applies only above 20 frames; 40 frames becomes 38 and 21 frames becomes 19.
                    val usableFrames = (activeStays.size * 95L / 100L).toInt().coerceAtLeast(1)
                    if (usableFrames < activeStays.size) {
                        logW("CUQ 救援: 采样定档 q=$foundQscale ⇒ 落盘先留 5% 余量，" +
                            "帧数 ${activeStays.size} → $usableFrames")
                        activeStays = activeStays.copyOf(usableFrames)
                    }
                }
                var attempt = writePass(foundQscale, BudgetPolicy.NATURAL, null)
                var writeRetries = 0
                var trims = 0
                // When the rescue starts at q=255, a failed first write is never retried or
                // trimmed.
                while (!attempt.fits && foundQscale < 255) {
                    logW("CUQ 救援落盘失败: q=$foundQscale bytes=${attempt.bytes}B " +
                        "cap=$cap frames=${activeStays.size} ⇒ 处理")
                    // 实测超 cap：按 cap/实测 等比缩帧数重写，最多 3 次
                    if (attempt.bytes > cap && activeStays.size > 1 && trims < 3) {
                        // Shrinks in proportion to cap over the measured size, with a 5% margin:
                        // 100 frames, cap 1000 and 1250 bytes gives 76. The clamp always drops at
                        // least one frame.
                        val shrunk = (activeStays.size * cap * 95L / 100L / attempt.bytes)
                            .toInt().coerceIn(1, activeStays.size - 1)
                        if (shrunk < activeStays.size) {
                            logW("CUQ 救援容量兜底: ${attempt.bytes}B > cap " +
                                "${cap}B ⇒ 裁到 $shrunk 帧（原 ${activeStays.size}）")
                            activeStays = activeStays.copyOf(shrunk)
                            attempt = writePass(foundQscale, BudgetPolicy.NATURAL, null)
                            trims++
                            continue
                        }
                    }
                    // 否则提高 qscale 重写，第二次直接用 255
                    if (writeRetries >= 2) break
                    writeRetries++
                    foundQscale = if (writeRetries >= 2) 255
                    else (foundQscale * 1.6).toInt().coerceIn(foundQscale + 1, 255)
                    attempt = writePass(foundQscale, BudgetPolicy.NATURAL, null)
                }
                if (attempt.fits) {
                    rescueBytes = attempt.bytes
                    chosenQscale = foundQscale
                    diag += "CUQ rescue q=$foundQscale naturalBytes=$rescueBytes " +
                        "cap=$cap frames=${activeStays.size} (plan=${stays.size}, trims=$trims) " +
                        "equalSharePerFrame=${ cap / activeStays.size } samplePasses=" +
                        "${samplePredictions.size} writeRetries=$writeRetries"
                    logI("CUQ 救援: 等份额判不下 ⇒ 采样定档 q=$foundQscale 落盘 " +
                        "${attempt.bytes}B ≤ cap $cap（帧 ${activeStays.size}/${stays.size}, " +
                        "容量裁剪 $trims, 采样趟 ${samplePredictions.size}, 落盘重试 $writeRetries）")
                } else {
                    // Keeps the failed size for the exception; chosenQscale is still negative
                    // here.
                    rescueBytes = attempt.bytes
                }
            }
        }

        if (chosenQscale < 0) {
            writer?.close()
            outputFile.delete()
            throw CuEncoder.BudgetExceededException(
                0L, if (rescueBytes > 0L) rescueBytes else search.bytes, tier.userBytes, 0
            )
        }
        // A search that chose a q relies on its last write pass; a probe-only result leaves this
        // false and ends in the exception.
        if (!lastAttemptFits) {
            writer?.close()
            outputFile.delete()
            throw CuEncoder.BudgetExceededException(0L, lastAttemptBytes, tier.userBytes, 0)
        }
        // lastAttemptFits is set only by writePass, so a writer exists whenever this point is
        // reached.
        val finalWriter = checkNotNull(writer) {
            "压缩通路内部状态坏了: 选定 q=$chosenQscale 却没有落盘写入器"
        }
        for (i in 0 until activeStays.size) {
            appendFrameDiagnostics(
                gopDiagLine(i, isIFlags[i], 60, rates[i], codedPerFrame[i], rowOpsPerFrame[i]), diag
            )
        }
        // The arrays are sized to the original plan. Entries past the trimmed frame count may hold
        // data from an earlier, longer pass, so only the first activeStays.size entries are
        // counted.
        val iCount = isIFlags.take(activeStays.size).count { it }
        val notes = String.format(
            "merged=${finalWriter.mergedCount} qscale=$chosenQscale " +
                "ratio=%.3f gop=%d I帧数=%d", ratio, 60, iCount
        )
        logI("CUPGOP 汇总: frames=${activeStays.size} records=${finalWriter.recordCount} $notes")
        meter.done()
        return PassResult(finalWriter, outputFile.length(), 4, diag, activeStays.size)
    }

}
