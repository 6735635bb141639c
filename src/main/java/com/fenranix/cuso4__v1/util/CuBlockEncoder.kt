/*
 * Compresses one frame made of a 320×180 plane and two 160×90 planes into a byte blob of 1350 8×8
 * blocks: every block for I, or for P only the blocks whose reconstruction differs from a kept
 * reference. encodeFrame drives the whole pipeline. It forward-transforms every block and ranks
 * the blocks by AC energy into four quantizer tiers. It then walks 30 rows of 45 blocks,
 * quantizing, trimming coefficient tails to a per-row ops budget, optionally refining levels,
 * deciding containment and serializing in increasing block index. Each coded block's reconstructed
 * pixels are written into the dispY/dispCb/dispCr reference, which later P frames and the refine
 * cost read, so frames must be encoded one after another on the same instance.
 */
package com.fenranix.cuso4__v1.util

import java.util.concurrent.Future

/**
 * CIW-CU v3: плоский 8×8-блоковый кодер кадра (I — все блоки, P — только
 * изменившиеся относительно показанного референса).
 */

private const val CU_BLOCK_GRID_COLS = 45
private const val CU_BLOCK_GRID_ROWS = 30
private const val CU_BLOCK_COUNT = CU_BLOCK_GRID_COLS * CU_BLOCK_GRID_ROWS   // 1350
/**
 * With 45 blocks per row, indices below 900 are the first 20 rows; those blocks use luma steps,
 * and all later blocks use chroma steps.
 */
private const val CU_BLOCK_LUMA_COUNT = 900
/**
 * Header size is the 10 fixed bytes written at the end of encodeFrame plus the mask: 10 + 169 =
 * 179.
 */
private const val CU_BLOCK_HEADER_SIZE = 179
/**
 * One bit per block: 1350 bits round up to 169 bytes (169 × 8 = 1352).
 */
private const val CU_BLOCK_MASK_BYTES = 169
/**
 * Fixed ops charged to every row before the per-block inverse-transform bounds are added; both the
 * row check in encodeFrame and fitRowCap start their sums from it.
 */
private const val CU_BLOCK_ROW_HEADROOM = 14600L

class CuBlockEncoder(
    private val pFrameMaxAbsDiff: Int = 4,
    private val pFrameMeanAbsDiff: Int = 1,
    /** Порог L/R: при стоимости ниже порога refine не выполняется. */
    private val refineMinCost: Long = 32L,
    private val parallelism: Int = if (CuEncoderThreadSettings.isMultiThreadEnabled()) {
        CU_BLOCK_DEFAULT_WORKERS
    } else {
        1
    }
) {
    // Any value above 1 is capped at CU_BLOCK_DEFAULT_WORKERS; zero or a negative value falls back
    // to the sequential path.
    private val workerCount = if (parallelism > 1) {
        parallelism.coerceAtMost(CU_BLOCK_DEFAULT_WORKERS)
    } else 1

    /** Счётчик AC-уровней вне ±4095 (клэмп в границы 13-бит при сериализации). */
    var acClampCount: Int = 0
        private set

    // Per-tier step tables indexed by raw coefficient position, rebuilt by refreshSteps at the
    // start of each encodeFrame; stepsFor hands out these arrays themselves, so callers copy them
    // before keeping them.
    private val stepCacheLuma = Array(4) { IntArray(64) }
    private val stepCacheChroma = Array(4) { IntArray(64) }
    private var tierQRef = IntArray(4)

    // Fills both caches from the four tier quantizers; luma and chroma entries differ only in the
    // flag passed to CuV3Quant.stepOf.
    private fun refreshSteps(tierQ: IntArray) {
        tierQRef = tierQ
        for (tier in 0 until 4) {
            val lumaSteps = stepCacheLuma[tier]
            val chromaSteps = stepCacheChroma[tier]
            for (idx in 0 until 64) {
                lumaSteps[idx] = CuV3Quant.stepOf(idx, tierQ[tier], true)
                chromaSteps[idx] = CuV3Quant.stepOf(idx, tierQ[tier], false)
            }
        }
    }

    private fun stepsFor(tier: Int, isLuma: Boolean): IntArray {
        // An out-of-range tier falls back to the nearest of 0 or 3 instead of throwing.
        val safeTier = tier.coerceIn(0, 3)
        return if (isLuma) stepCacheLuma[safeTier] else stepCacheChroma[safeTier]
    }

    /** Буфер референса recon v3. */
    private val dispY = ByteArray(320 * 180)
    private val dispCb = ByteArray(160 * 90)
    private val dispCr = ByteArray(160 * 90)
    // Stays false until a frame completes; while it is false, even a P request compares nothing
    // and codes every block.
    var hasReference = false; private set

    /** Диагностика: число кодированных блоков последнего кадра. */
    var lastCodedBlocks = 0
        private set
    /** Наихудшая верхняя граница row-ops (fixed-ops) за кадр. */
    var lastWorstRowOps = 0L
        private set

    // Zeroing the buffers and clearing the flag makes the next encodeFrame behave as if no frame
    // had been shown.
    fun resetReference() {
        hasReference = false
        lastCodedBlocks = 0
        lastWorstRowOps = 0L
        dispY.fill(0); dispCb.fill(0); dispCr.fill(0)
    }

    // Sizes must be exactly 57600 and 14400 bytes; anything else makes encodeFrame return null.
    private fun exactPlaneSizes(y: ByteArray, cb: ByteArray, cr: ByteArray): Boolean =
        y.size == 320 * 180 && cb.size == 160 * 90 &&
        cr.size == 160 * 90

    /**
     * Проверка fixed-ops окна для конкретного блока k и этапа (extract,
     * writeBlock, changeTest, refineLevels).
     */
    private fun requireWindow(
        plane: Int,
        base: Int,
        stride: Int,
        k: Int,
        where: String,
        withNeighbours: Boolean
    ) {
        CuBlockGeometry.requireBlockWindow(plane, base, stride, k, where, withNeighbours)
    }

    /**
     * Кодировать кадр v3 или вернуть null.
     * I: все блоки; P: только блоки, отличающиеся от показанного референса.
     */
    fun encodeFrame(
        y: ByteArray, cb: ByteArray, cr: ByteArray,
        isI: Boolean,
        qscaleBase: Int,
        budgetBytes: Int,
        rowOpsBudget: Long = 60000L
    ): ByteArray? {
        // The parameter rejections below return null but, unlike failFrame, leave the reference
        // and hasReference untouched.
        lastCodedBlocks = 0
        lastWorstRowOps = 0L
        if (!exactPlaneSizes(y, cb, cr)) return null
        if (qscaleBase !in 1..255) return null
        if (budgetBytes < CU_BLOCK_HEADER_SIZE) return null
        if (rowOpsBudget < CuBlockGeometry.ROW_OPS_FLOOR) return null
        val tierQ = CuV3Quant.tierTable(qscaleBase)
        refreshSteps(tierQ)

        // 1. DCT всех блоков + pooled L1 по зигзагу.
        val levels = Array(CU_BLOCK_COUNT) { IntArray(64) }
        val energies = LongArray(CU_BLOCK_COUNT)
        if (workerCount <= 1) {
            val px = IntArray(64)
            for (k in 0 until CU_BLOCK_COUNT) {
                extract(y, cb, cr, k, px)
                val lv = levels[k]
                CuDct.forward(px, lv)
                var ps = 0L
                for (i in 1 until 64) ps += abs(lv[CuV3Quant.ZIGZAG[i]]).toLong()
                energies[k] = ps
            }
        } else {
            val futures = ArrayList<Future<*>>(workerCount)
            for (wi in 0 until workerCount) {
                // Contiguous, disjoint ranges, so workers never write the same slot; with 4
                // workers the ranges are 0–337, 337–675, 675–1012 and 1012–1350.
                val from = wi * CU_BLOCK_COUNT / workerCount
                val to = (wi + 1) * CU_BLOCK_COUNT / workerCount
                futures += CU_BLOCK_EXECUTOR.submit {
                    val lpx = IntArray(64)
                    for (k in from until to) {
                        extract(y, cb, cr, k, lpx)
                        val lv = levels[k]
                        CuDct.forward(lpx, lv)
                        var ps = 0L
                        for (i in 1 until 64) ps += abs(lv[CuV3Quant.ZIGZAG[i]]).toLong()
                        energies[k] = ps
                    }
                }
            }
            // get() blocks until each range is done and rethrows a worker failure as
            // ExecutionException, so tiering never sees partial energies.
            for (future in futures) future.get()
        }

        // 2. per-block tier = 4 квантиля по НЕУБЫВАНИЮ pooled energy.
        val tiers = quantileTiers(energies)

        // 3. source-prev сетка.
        val sourceIsInput = isI || !hasReference
        val shownY = if (sourceIsInput) y else dispY
        val shownCb = if (sourceIsInput) cb else dispCb
        val shownCr = if (sourceIsInput) cr else dispCr

        val mask = ByteArray(CU_BLOCK_MASK_BYTES)
        // Кодированные блоки в ВОЗРАСТАЮЩЕМ k.
        val blocks = ArrayList<ByteArray>(CU_BLOCK_COUNT)
        // Starts at the header size; each coded block adds its serialized size, so the final value
        // is the exact blob length.
        var totalBytes = CU_BLOCK_HEADER_SIZE
        var codedBlocks = 0

        // 3.5. Рядами по 45 блоков: квантование → ряд-бюджет → refine →
        // решение и сериализация по строго возрастающему k.
        for (row in 0 until CU_BLOCK_GRID_ROWS) {
            // (a) квантование + scan-состояние.
            val rowIdx = IntArray(CU_BLOCK_GRID_COLS)
            // Per-row working copies: refine and truncation edit these, never the frame-wide
            // coefficient arrays.
            val rowLevels = Array(CU_BLOCK_GRID_COLS) { IntArray(64) }
            val rowSteps = Array(CU_BLOCK_GRID_COLS) { IntArray(64) }
            val rowNAc = IntArray(CU_BLOCK_GRID_COLS)
            var rowOps = CU_BLOCK_ROW_HEADROOM
            for (col in 0 until CU_BLOCK_GRID_COLS) {
                val k = row * CU_BLOCK_GRID_COLS + col
                val isLuma = k < CU_BLOCK_LUMA_COUNT
                val steps = stepsFor(tiers[k], isLuma)
                val lv = rowLevels[col]
                quantizeInto(levels[k], steps, lv)
                val nv = lastScan(lv)
                rowIdx[col] = k
                // Copied because stepsFor returns the shared cache array.
                steps.copyInto(rowSteps[col])
                rowNAc[col] = nv
                // rowOps is the row's worst-case inverse-transform cost: the headroom plus, for
                // each block, the bound for its last nonzero zigzag position.
                rowOps += CuDctOps.inverseBound(nv)
            }
            // (b) ряд-бюджет fixed-ops: хвосты усекаются до общего cap.
            if (rowOps > rowOpsBudget) {
                // Every block whose last nonzero position exceeds cap is cut to DC plus zigzag
                // 1..cap; with cap 20, a block ending at 40 is cut and one ending at 12 stays.
                // Recomputing lastScan catches trailing zeros inside the kept part.
                val cap = fitRowCap(rowNAc, rowOpsBudget)
                // No cap, not even DC-only everywhere, fits the budget, so the whole frame is
                // abandoned.
                if (cap < 0) return failFrame()
                for (col in 0 until CU_BLOCK_GRID_COLS) {
                    if (rowNAc[col] > cap) {
                        val fitted = truncateLevels(rowLevels[col], cap)
                        fitted.copyInto(rowLevels[col])
                        rowNAc[col] = lastScan(rowLevels[col])
                    }
                }
            }
            // Recomputed from the fitted counts, so lastWorstRowOps reports what the row actually
            // needs after truncation.
            var rowOpsFitted = CU_BLOCK_ROW_HEADROOM
            for (col in 0 until CU_BLOCK_GRID_COLS) rowOpsFitted += CuDctOps.inverseBound(rowNAc[col])
            if (rowOpsFitted > lastWorstRowOps) lastWorstRowOps = rowOpsFitted
            // (c) refine (L/R) по финальным уровням, строго возрастающий k.
            if (!isI) {
                // Refine runs only for P requests and only for blocks with at least one AC level;
                // DC-only blocks are left as quantized.
                for (col in 0 until CU_BLOCK_GRID_COLS) {
                    val k = rowIdx[col]
                    val nAc0 = rowNAc[col]
                    if (nAc0 > 0) {
                        // Candidates lie at zigzag positions up to nAc0, so refine can only lower
                        // the last nonzero position, for example by moving a ±1 level at position
                        // nAc0 ≤ 3 to zero. Such results are dropped so the fitted row ops still
                        // hold.
                        val refined = refineLevels(
                            y, cb, cr, shownY, shownCb, shownCr, k,
                            rowLevels[col], nAc0, rowSteps[col]
                        )
                        // Принимаем refine, только если последний ненулевой скан не изменился.
                        if (lastScan(refined) == nAc0) refined.copyInto(rowLevels[col])
                    }
                }
            }
            // (d) containment-решение + сериализация по возрастающему k.
            for (col in 0 until CU_BLOCK_GRID_COLS) {
                val k = rowIdx[col]
                val lv = rowLevels[col]
                val steps = rowSteps[col]
                val nAc = lastScan(lv)
                // Reconstruction uses the same dequantize and inverse path as refine's cost, and
                // yields the pixels later written to the reference.
                val deq = IntArray(64) { idx -> CuV3Quant.dequantize(lv[idx], steps[idx]) }
                val scan = IntArray(64)
                CuDct.inverse(deq, nAc, scan)
                // Skipped when the input itself is the comparison source, so every block is coded.
                if (!sourceIsInput) {
                    val plane = CuBlockGeometry.planeOf(k)
                    val base = CuBlockGeometry.offsetOf(k)
                    val stride = CuBlockGeometry.strideOf(plane)
                    requireWindow(plane, base, stride, k, "changeTest", false)
                    var changed = false
                    var maxDiff = 0
                    var meanAbs = 0
                    for (j in 0 until 8) {
                        val rowOff = base + j * stride
                        for (i in 0 until 8) {
                            val pixelDiff = abs(scan[j * 8 + i] - shownPixel(
                                plane, rowOff + i, shownY, shownCb, shownCr))
                            if (pixelDiff > maxDiff) maxDiff = pixelDiff
                            meanAbs += pixelDiff
                        }
                    }
                    // With the defaults 4 and 1: one pixel off by 5 marks the block changed. All
                    // 64 pixels off by 1 sum to 64, which is not above 64, so the block is
                    // skipped. All off by 2 sum to 128, so it is coded.
                    if (maxDiff > pFrameMaxAbsDiff ||
                        meanAbs > pFrameMeanAbsDiff * 8 * 8) changed = true
                    if (!changed) continue   // не в маске → остаётся как на sourcePrev
                }
                // Sets bit k and 7 of byte k / 8; block 1349 sets bit 5 of byte 168.
                mask[k ushr 3] = (mask[k ushr 3].toInt() or (1 shl (k and 7))).toByte()
                val serialized = serialize(tiers[k], lv, nAc)
                blocks.add(serialized)
                codedBlocks++
                totalBytes += 2 + 1 + nAc * 2
                // The serialized size is 3 + 2 × nAc; once the running total exceeds the budget,
                // the frame is dropped through failFrame.
                if (totalBytes > budgetBytes) return failFrame()
                // Written only after the block is accepted, so refine for later blocks in this
                // frame reads it as an up or left neighbour.
                writeBlock(dispY, dispCb, dispCr, k, scan)
            }
        }

        hasReference = true
        lastCodedBlocks = codedBlocks

        // 4. Блоб: header + mask + кодированные блоки in order.
        val body = ByteArray(totalBytes)
        // Заголовок 10 байт: 1, I-флаг, tierQ[0..3], qscaleBase (BE), 0, флаг маски.
        body[0] = 1
        // body[6] is always 0 because qscaleBase was checked to lie within 1..255; the tierQ
        // entries keep only their low 8 bits.
        body[1] = if (isI) 1 else 0
        for (t in 0 until 4) body[t + 2] = tierQ[t].toByte()
        body[6] = ((qscaleBase shr 8) and 0xFF).toByte()
        body[7] = (qscaleBase and 0xFF).toByte()
        body[8] = 0
        body[9] = if (isI) 0 else 1
        mask.copyInto(body, 10)
        var at = CU_BLOCK_HEADER_SIZE
        // Blocks follow in increasing k, matching the order of the set mask bits.
        for (b in blocks) { b.copyInto(body, at); at += b.size }
        return body
    }

    private fun shownPixel(
        plane: Int,
        index: Int,
        shownY: ByteArray,
        shownCb: ByteArray,
        shownCr: ByteArray
    ): Int {
        val shown = when (plane) {
            0 -> shownY
            1 -> shownCb
            else -> shownCr
        }
        // Returns the pixel as an unsigned value in 0..255.
        return shown[index].toInt() and 0xFF
    }

    // Dropping the reference makes the next frame code every block against its own input.
    private fun failFrame(): ByteArray? {
        hasReference = false
        return null
    }

    // region L/R-локальные хелперы (refine + ряд-бюджет).

    /** Зигзаг-скан последнего ненулевого (0=DC-only → 0). */
    private fun lastScan(level: IntArray): Int {
        // Returns the zigzag position, not the raw index, of the last nonzero AC level; a DC-only
        // block gives 0, matching the nAc that serialize and the inverse transform use.
        var last = 0
        for (i in 1 until 64) if (level[CuV3Quant.ZIGZAG[i]] != 0) last = i
        return last
    }

    /** Хвостовое усечение до первых [n] AC-коэфф по зигзагу (проекция на cap). */
    private fun truncateLevels(level: IntArray, n: Int): IntArray {
        // DC is always kept; n above 63 is treated as 63, and n of 0 keeps only DC.
        val out = IntArray(64)
        out[0] = level[0]
        val cap = if (n > 63) 63 else n
        for (i in 1..cap) out[CuV3Quant.ZIGZAG[i]] = level[CuV3Quant.ZIGZAG[i]]
        return out
    }

    /** Максимальный AC-cap ≤ 63, укладывающий ряд [nAc] в budget; -1, если такого нет. */
    internal fun fitRowCap(nAc: IntArray, budget: Long): Int {
        // Tries caps from 63 downward. For each cap, every block is charged the bound for min(cap,
        // its nAc), and the running total from the headroom must stay within budget; the check
        // stops at the first block that overflows. Returns -1 only if even cap 0 fails.
        var cap = 63
        while (cap >= 0) {
            var cum = CU_BLOCK_ROW_HEADROOM
            var fits = true
            for (j in nAc.indices) {
                val eff = if (cap < nAc[j]) cap else nAc[j]
                val bound = CuDctOps.inverseBound(eff)
                if (bound > budget - cum) {
                    fits = false; break
                }
                cum += bound
            }
            if (fits) return cap
            cap--
        }
        return -1
    }

    /** Квантование 64 коэфф под steps в [levels]; возврат nAc (без dequant/IDCT). */
    private fun quantizeInto(coeffs: IntArray, steps: IntArray, levels: IntArray): Int {
        // Position 0 is quantized as DC outside the zigzag loop; nAc ends as the highest zigzag
        // index with a nonzero level.
        var nAc = 0
        levels[0] = CuV3Quant.quantize(coeffs[0], steps[0])
        for (idx in 1 until 64) {
            val sp = CuV3Quant.ZIGZAG[idx]
            val l = CuV3Quant.quantize(coeffs[sp], steps[sp])
            levels[sp] = l
            if (l != 0) nAc = idx
        }
        return nAc
    }

    /** pooled energy → tier 0..3 по 4 квантилям (равные доли, стабильная по k). */
    private fun quantileTiers(energies: LongArray): IntArray {
        // Sorting by energy, with ties broken by k, gives each block a rank r and a tier of r × 4
        // / 1350. Ranks 0–337 get tier 0, 338–674 tier 1, 675–1012 tier 2 and 1013–1349 tier 3, so
        // the lowest-energy quarter gets tier 0.
        val order = Array(energies.size) { it }
        order.sortWith(compareBy<Int>({ energies[it] }, { it })) // стабильно по k
        val tiers = IntArray(energies.size)
        for (r in order.indices) {
            tiers[order[r]] = (r * 4 / energies.size)   // 0..3 по кварту
        }
        return tiers
    }

    /** L/R локальный поиск ±1 по DC и первым (≤3, не дальше nAc) AC по зигзагу. */
    private fun refineLevels(
        y: ByteArray, cb: ByteArray, cr: ByteArray,
        shownY: ByteArray, shownCb: ByteArray, shownCr: ByteArray,
        k: Int, level: IntArray, nAc: Int, steps: IntArray
    ): IntArray {
        // Greedy ±1 search. costOf is first taken for the unchanged levels; if that cost is below
        // refineMinCost, the input array itself is returned. Each trial shifts one candidate from
        // its original value while all other coefficients stay original. A trial is kept when it
        // beats the lowest cost seen so far, and the kept changes are returned together without
        // being costed as a combination.
        val plane = CuBlockGeometry.planeOf(k)
        val source = when (plane) { 0 -> y; 1 -> cb; else -> cr }
        val shown = when (plane) { 0 -> shownY; 1 -> shownCb; else -> shownCr }
        val base = CuBlockGeometry.offsetOf(k)
        val stride = CuBlockGeometry.strideOf(plane)
        // Checked with neighbours because costOf reads the row above the block and the column to
        // its left.
        requireWindow(plane, base, stride, k, "refineLevels", true)
        val hasUp = CuBlockGeometry.gridRowOf(k) > 0
        val hasLeft = CuBlockGeometry.planeColOf(k) > 0
        val px8 = IntArray(64)
        for (j in 0 until 8) {
            val row = j * stride + base
            for (i in 0 until 8) px8[j * 8 + i] = source[row + i].toInt() and 0xFF
        }
        val deq = IntArray(64)
        val scan = IntArray(64)
        for (i in 0 until 64) deq[i] = CuV3Quant.dequantize(level[i], steps[i])
        // cur collects accepted changes, while level stays the baseline for every trial.
        val cur = level.copyOf()
        var bestCost = costOf(deq, nAc, scan, shown, base, stride, hasUp, hasLeft, px8)
        if (bestCost < refineMinCost) return level   // ошибка ниже порога — без refine
        val candidates = ArrayList<Int>(4)
        candidates.add(0)
        for (i in 1..minOf(3, nAc)) candidates.add(CuV3Quant.ZIGZAG[i])
        for (sp in candidates) {
            val step = steps[sp]
            val base0 = level[sp]
            for (delta in intArrayOf(-1, 1)) {
                val v = base0 + delta
                // Trial values outside ±32767 are skipped.
                if (v > 32767 || v < -32767) continue
                deq[sp] = CuV3Quant.dequantize(v, step)
                val tCost = costOf(deq, nAc, scan, shown, base, stride, hasUp, hasLeft, px8)
                if (tCost < bestCost) { cur[sp] = v; bestCost = tCost }
            }
            // Остальные кандидаты оцениваются относительно исходных уровней.
            deq[sp] = CuV3Quant.dequantize(base0, step)
        }
        return cur
    }

    /** L1 реконструкции к источнику плюс разрыв с показанными соседями сверху/слева. */
    private fun costOf(
        trial: IntArray, sig: Int, rec: IntArray, shown: ByteArray,
        base: Int, stride: Int, hasUp: Boolean, hasLeft: Boolean, pixels: IntArray
    ): Long {
        // Inverse-transforms trial up to sig into rec, then sums |rec − source| over all 64
        // pixels. On the top row it adds |rec − shown pixel above| where hasUp holds, and on the
        // left column |rec − shown pixel to the left| where hasLeft holds. With both flags set,
        // the top-left pixel adds three terms.
        CuDct.inverse(trial, sig, rec)
        var c = 0L
        for (j in 0 until 8) {
            val row = j * stride + base
            for (i in 0 until 8) {
                val pp = rec[j * 8 + i]
                if (j == 0 && hasUp) c += abs(pp - (shown[row - stride + i].toInt() and 0xFF)).toLong()
                if (i == 0 && hasLeft) c += abs(pp - (shown[row - 1].toInt() and 0xFF)).toLong()
                c += abs(pp - pixels[j * 8 + i]).toLong()
            }
        }
        return c
    }
    // endregion

    fun resetAcClampCount() { acClampCount = 0 }

    private fun serialize(tier: Int, level: IntArray, nAc: Int): ByteArray {
        val data = ByteArray(3 + nAc * 2)
        // The top two bits hold the tier and the low six bits hold nAc (at most 63); tier 2 with
        // nAc 17 gives 0x91. DC follows as its low 16 bits, big-endian.
        data[0] = ((tier shl 6) or (nAc and 0x3F)).toByte()
        val dc = level[0]
        data[1] = ((dc shr 8) and 0xFF).toByte()
        data[2] = (dc and 0xFF).toByte()
        // AC levels follow in zigzag order 1..nAc, each clamped to ±4095 and stored big-endian in
        // two bytes. acClampCount keeps counting across frames, including frames that later fail,
        // until resetAcClampCount.
        for (idx in 1..nAc) {
            val v0 = level[CuV3Quant.ZIGZAG[idx]]
            val v = v0.coerceIn(-4095, 4095)
            if (v != v0) acClampCount++         // info: клэмп в границы 13-бит
            val o = 3 + (idx - 1) * 2
            data[o] = ((v shr 8) and 0xFF).toByte()
            data[o + 1] = (v and 0xFF).toByte()
        }
        return data
    }

    // Copies the 8×8 window of block k from its plane as unsigned values; plane, offset and stride
    // come from CuBlockGeometry.
    private fun extract(y: ByteArray, cb: ByteArray, cr: ByteArray, k: Int, out: IntArray) {
        val plane = CuBlockGeometry.planeOf(k)
        val b = when (plane) { 0 -> y; 1 -> cb; else -> cr }
        val off = CuBlockGeometry.offsetOf(k)
        val stride = CuBlockGeometry.strideOf(plane)
        requireWindow(plane, off, stride, k, "extract", false)
        for (j in 0 until 8) {
            val row = off + j * stride
            for (i in 0 until 8) out[j * 8 + i] = b[row + i].toInt() and 0xFF
        }
    }

    // Mirrors extract in reverse, writing into the given planes; each pixel keeps only its low 8
    // bits through toByte().
    private fun writeBlock(y: ByteArray, cb: ByteArray, cr: ByteArray, k: Int, px: IntArray) {
        val plane = CuBlockGeometry.planeOf(k)
        val b = when (plane) { 0 -> y; 1 -> cb; else -> cr }
        val off = CuBlockGeometry.offsetOf(k)
        val stride = CuBlockGeometry.strideOf(plane)
        requireWindow(plane, off, stride, k, "writeBlock", false)
        for (j in 0 until 8) {
            val row = off + j * stride
            for (i in 0 until 8) b[row + i] = px[j * 8 + i].toByte()
        }
    }

    // Local integer absolute value, used for pixel differences, costs and energies.
    private fun abs(v: Int): Int = if (v < 0) -v else v
}
