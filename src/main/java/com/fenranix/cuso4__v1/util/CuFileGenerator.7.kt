package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.io.IOException

object CuFileGenerator {

    enum class BudgetPolicy {
        EQUAL_SHARE,
        NATURAL
    }

    class CompressedAttempt(
        /** 载荷是否装得下 cap。 */
        val fits: Boolean,
        /** 载荷总字节。 */
        val bytes: Long
    )

    /** 只允许从 0 起逐帧顺序读取的帧游标。 */
    class FrameCursor(private val frames: Int, private val source: FrameSource) {
        private var at = 0

        fun read(i: Int): Ycbcr420Planes {
            // Frames must be read from 0 upward with no gaps. at advances only after both checks
            // pass, so a rejected read leaves the cursor unchanged.
            require(i == at) { "FrameCursor 必须顺序读取: 期望 " + at + ", 实际 " + i }
            require(i in 0 until frames) { "帧号越界: " + i }
            at++
            return source.planeAt(i)
        }

        fun reset() {
            at = 0
        }
    }

    interface FrameSource {
        fun planeAt(i: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(i: Int): ByteArray
    }

    /** 按 q 记下已探测过的字节数与是否装得下。 */
    private class ProbeMemo {
        private val bytesByQ = HashMap<Int, Long>()
        private val fitsByQ = HashMap<Int, Boolean>()

        /**
         * Both maps are always written together, so a q is either in both or in neither.
         */
        fun record(qstep: Int, bytes: Long, fits: Boolean) {
            bytesByQ[qstep] = bytes
            fitsByQ[qstep] = fits
        }

        fun bytes(qstep: Int): Long? = bytesByQ[qstep]

        fun fits(qstep: Int): Boolean? = fitsByQ[qstep]
    }

    class ProbeRun(val bytes: Long, val fits: Boolean)

    interface RunGuard {
        fun isActive(): Boolean
    }

    internal fun runCompressedSearchPass(
        cap: Long, qRef: Int,
        probe: (Int) -> ProbeRun,
        emit: (Int, ((ByteArray, Long, Int, Boolean, Int, Long) -> Unit)?) -> CompressedAttempt
    ): QscaleSearchResult {
        // The counter returns 1 on the first call, so passes are numbered from 1.
        var passNo = 0
        return searchQscale(qRef, cap, { ++passNo }, probe, emit)
    }

    internal fun qscaleDiagLine(qscale: Int, bytes: Long, fits: Boolean, passNo: Int): String =
        "CUQ q=" + qscale + " bytes=" + bytes + " fit=" + fits + " pass=" + passNo + "/16"

    internal fun qscaleFinalLine(qscale: Int, passes: Int, bytes: Long, cap: Long = 0L): String {
        // For example bytes=900 and cap=1000 give "90.0". A cap of 0 or less prints "n/a" to avoid
        // dividing by zero.
        val fillPct = if (cap > 0L) String.format("%.1f", bytes * 100.0 / cap) else "n/a"
        // floor 标志：选定的 q 已到下限 1。
        return "CUQ 选定 q=" + qscale + " 趟数=" + passes + " bytes=" + bytes + " cap=" + cap + " 填充=" + fillPct +
            "% floor=" + (qscale <= 1)
    }

    private fun searchQscale(
        qRef: Int, cap: Long,
        nextPass: () -> Int,
        probe: (Int) -> ProbeRun,
        emit: (Int, ((ByteArray, Long, Int, Boolean, Int, Long) -> Unit)?) -> CompressedAttempt
    ): QscaleSearchResult {
        // qRef is clamped into 1..255, the only q range probed.
        val initial = qRef.coerceIn(1, 255)
        val diag = ArrayList<String>(17)
        val probeCache = ProbeMemo()
        val qBudget = qscaleTargetBytes(cap)
        var smallest = Long.MAX_VALUE
        // fitUpper：已知装得下的最小 q（0 = 尚无）；overLower：已知装不下的最大 q（0 = 尚无）。
        var fitUpper = 0
        var overLower = 0

        // A cached q skips the probe callback but still adds a diagnostic line, so diag.size
        // counts probes including repeats.
        fun probeAt(q: Int, passNo: Int): ProbeRun {
            val cachedBytes = probeCache.bytes(q)
            val cachedFits = probeCache.fits(q)
            val run = if (cachedBytes != null && cachedFits != null) {
                ProbeRun(cachedBytes, cachedFits)
            } else {
                probe(q).also { probeCache.record(q, it.bytes, it.fits) }
            }
            diag.add(qscaleDiagLine(q, run.bytes, run.fits, passNo))
            return run
        }

        fun noteSmallest(run: ProbeRun) {
            if (run.bytes < smallest) smallest = run.bytes
        }

        fun consider(q: Int, run: ProbeRun) {
            if (run.fits) {
                if (fitUpper == 0 || q < fitUpper) fitUpper = q
            } else if (q > overLower) {
                overLower = q
            }
        }

        val probeRef = probeAt(initial, nextPass())
        noteSmallest(probeRef)
        val q0 = predictQscale(initial, probeRef.bytes, qBudget)
        consider(initial, probeRef)
        var passNo = 0
        if (q0 != initial) {
            val pass = nextPass()
            if (pass <= 16) {
                val probePred = probeAt(q0, pass)
                noteSmallest(probePred)
                consider(q0, probePred)
                passNo = pass
            }
        }
        // The bracket search assumes bytes shrink as q grows. It runs until the smallest fitting q
        // sits one above the largest failing q, or until q=255 is known to fail with nothing
        // fitting.
        while ((fitUpper <= 0 || fitUpper - overLower > 1) && (fitUpper != 0 || overLower < 255)) {
            val probeQ = when {
                // With no fitting q yet, probe by doubling the largest failing q, starting at 8
                // and capped at 255. For example 0 → 8, 8 → 16, 200 → 255.
                fitUpper == 0 -> minOf(255, maxOf(1, maxOf(overLower * 2, if (overLower < 8) 8 else 0)))
                overLower == 0 -> maxOf(1, fitUpper / 2)
                else -> (overLower + fitUpper) / 2
            }
            // Stops rather than re-probe a q already measured, since repeating it cannot move the
            // bracket.
            if (probeCache.fits(probeQ) != null) break
            val pass = nextPass()
            // Stopping the bisection at pass 13 leaves room under the 16-pass ceiling for the
            // q=255 probe and the three retries.
            if (pass > 13) break
            val probeMid = probeAt(probeQ, pass)
            noteSmallest(probeMid)
            consider(probeQ, probeMid)
            passNo = pass
        }
        if (fitUpper == 0 && probeCache.fits(255) == null) {
            val pass = nextPass()
            if (pass <= 16) {
                val probe255 = probeAt(255, pass)
                noteSmallest(probe255)
                consider(255, probe255)
                passNo = pass
            }
        }
        if (fitUpper == 0) {
            logW(
                "CUQ 速率搜索失败（连 q=255 都装不下）: qRef=" + initial + " q0=" + q0 +
                    " 实测最小=" + smallest + " cap=" + cap
            )
            // qscale -1 signals failure. bytes falls back to cap only if nothing was ever
            // measured.
            return QscaleSearchResult(
                qscale = -1, passes = diag.size,
                bytes = if (smallest == Long.MAX_VALUE) cap else smallest, diagnostics = diag
            )
        }
        var chosenQ = fitUpper
        val finalAttempt = emit(chosenQ, null)
        // The emit result is logged only when it misses cap. A fitting result is reported by the
        // final line.
        if (!finalAttempt.fits) diag.add(qscaleDiagLine(chosenQ, finalAttempt.bytes, finalAttempt.fits, passNo))
        var finalAtt = finalAttempt
        var lastEmittedQ = chosenQ
        var retry = 1
        // If the real encode at fitUpper overshoots, try at most three larger q values (q+1, q+2,
        // q+3), never past 255 or pass 16. chosenQ only moves to a q whose encode fitted.
        while (!finalAtt.fits && retry <= 3) {
            val qNext = chosenQ + retry
            if (qNext > 255) break
            val pass = nextPass()
            if (pass > 16) break
            noteSmallest(probeAt(qNext, pass))
            finalAtt = emit(qNext, null)
            diag.add(qscaleDiagLine(qNext, finalAtt.bytes, finalAtt.fits, pass))
            if (finalAtt.fits) lastEmittedQ = qNext
            ++retry
        }
        chosenQ = lastEmittedQ
        val passes = diag.size
        val smallestOrCap = if (smallest == Long.MAX_VALUE) cap else smallest
        if (!finalAtt.fits) {
            logW(
                "CUQ 速率搜索失败（q=" + chosenQ + " 与覆盖最高档均装不下）: qRef=" + initial + " q0=" + q0 +
                    " 括号=[" + overLower + "," + fitUpper + "] 实测最小=" + smallestOrCap + " cap=" + cap
            )
            return QscaleSearchResult(
                qscale = -1, passes = passes,
                bytes = smallestOrCap, diagnostics = diag
            )
        }
        diag.add(qscaleFinalLine(chosenQ, passes, finalAtt.bytes, cap))
        return QscaleSearchResult(
            qscale = chosenQ, passes = passes,
            bytes = finalAtt.bytes, diagnostics = diag
        )
    }

    class QscaleSearchResult(
        val qscale: Int, val passes: Int, val bytes: Long, val diagnostics: List<String>
    )

    /** 采样字节数与采样帧数。 */
    class SampleBytes(val bytes: Long, val frames: Int) {
        fun perFrameBytes(): Int =
            if (frames <= 0) 0 else ((bytes + frames - 1) / frames).toInt()
    }

    /**
     * 先按采样预测的总字节搜索 q，再以选定 q 整段编码写入 [outputFile]；
     * 装不下 cap 时删除输出文件并抛 [CuEncoder.BudgetExceededException]。
     */
    @Throws(CuEncoder.BudgetExceededException::class)
    internal fun runTextCompressedPass(
        source: FrameSource, stays: LongArray, tier: BLEConstants.GenTier, outputFile: File,
        sampleOffsets: IntArray = compressedSampleOffsets(stays.size),
        onProgress: ((Int) -> Unit)? = null, guard: RunGuard? = null
    ): PassResult {
        val frames = stays.size
        val cap = CuRepresentation.budgetOf(frames, tier.userBytes).cap
        val qBudget = qscaleTargetBytes(cap)
        val cursor = FrameCursor(frames, source)
        val progress = Progress(onProgress).also { it.phaseStarted(0.30, 16) }
        val diag = ArrayList<String>(frames + 17)
        val rates = IntArray(frames)
        val intra = BooleanArray(frames)
        val codedBlocks = IntArray(frames)
        val worstRowOps = LongArray(frames)
        var out: CuEncoder.Writer? = null
        var selectedFits = false
        var selectedBytes = 0L
        val samples = HashMap<Int, SampleBytes>()

        fun sampleAt(q: Int): SampleBytes {
            val sample = samples[q]
            if (sample != null) return sample
            progress.passStarted()
            val measured = sampleCompressedBytes(source, frames, sampleOffsets, q, guard)
            samples[q] = measured
            return measured
        }

        fun predicted(q: Int): Long = predictTotalBytes(sampleAt(q), frames)

        fun writePass(qscale: Int): CompressedAttempt {
            // Each write pass reopens outputFile and rereads from frame 0. The previous writer is
            // closed first so only the latest attempt is on disk.
            cursor.reset()
            out?.close()
            val attemptWriter = CuEncoder.Writer(outputFile, tier.userBytes)
            out = attemptWriter
            progress.passStarted()
            val attempt = encodeCompressedFrames(
                cursor, stays, 60, cap, qscale,
                { payload, len, idx, isI, coded, worstOps ->
                    attemptWriter.addCompressedFrame(payload, len)
                    // Intra frames are marked -1. Otherwise, for example, coded=675 gives
                    // 675*1000/1350 = 500.
                    rates[idx] = if (isI) -1 else coded * 1000 / 1350
                    codedBlocks[idx] = coded
                    worstRowOps[idx] = worstOps
                    intra[idx] = isI
                },
                { done -> progress.frameDone(done + 1, frames) },
                BudgetPolicy.NATURAL, guard
            )
            selectedFits = attempt.fits
            selectedBytes = attempt.bytes
            return attempt
        }

        val result = try {
            runCompressedSearchPass(
                qBudget, 1,
                { q ->
                    val total = predicted(q)
                    // A predicted total of 0 counts as not fitting, just like one above qBudget.
                    ProbeRun(bytes = total, fits = total in 1..qBudget)
                },
                { q, _ ->
                    progress.phaseStarted(1.0, 1)
                    writePass(q)
                }
            )
        } catch (t: Throwable) {
            // runCatching keeps a failing close from hiding the original throwable. The partial
            // file is removed before rethrowing.
            runCatching { out?.close() }
            outputFile.delete()
            throw t
        }
        diag.addAll(result.diagnostics)
        // selectedFits comes from the last write pass, which is the one held by out, so both
        // conditions must hold before the file is kept.
        if (result.qscale >= 0 && selectedFits) {
            val w = out ?: throw IllegalStateException("文字压缩通路内部状态坏了: 选定 q=" + result.qscale + " 却没有落盘写入器")
            for (i in 0 until frames) {
                appendFrameDiagnostics(
                    gopDiagLine(i, intra[i], 60, rates[i], codedBlocks[i], worstRowOps[i]),
                    diag
                )
            }
            val sample = samples[result.qscale]
            val fill = String.format("填充=%.1f%% 采样趟=" + samples.size, selectedBytes * 100.0 / cap)
            logI(
                "CUTX 采样定档: frames=" + frames + " records=" + w.recordCount + " merged=" + w.mergedCount +
                    " q=" + result.qscale + " 采样帧=" + (sample?.frames ?: 0) + " 每帧地板=" +
                    (sample?.perFrameBytes() ?: 0) + "B 预测=" + result.bytes + "B 实测=" + selectedBytes +
                    "B cap=" + cap + " " + fill
            )
            progress.done()
            return PassResult(w, outputFile.length(), 4, diag)
        }
        out?.close()
        outputFile.delete()
        // The exception reports the larger of the predicted and measured totals, after the output
        // file has been deleted.
        throw CuEncoder.BudgetExceededException(0L, maxOf(result.bytes, selectedBytes), tier.userBytes, 0)
    }
}
