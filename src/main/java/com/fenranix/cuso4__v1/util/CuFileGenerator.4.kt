package com.fenranix.cuso4__v1.util

import java.io.IOException

object CuFileGenerator {

    /** 一次把全部显示槽位的画面物化进 [FrameStore]；返回 false 时视为有槽位取不到画面。 */
    interface BulkFrameMaterializer {
        @Throws(IOException::class)
        fun materializeAll(
            slots: List<FramePacer.Slot>,
            store: FrameStore,
            guard: RunGuard,
            onProgress: (Int, Int) -> Unit,
        ): Boolean
    }

    /** 把第 [srcIndex] 个源画面物化到槽位 [slotIndex]。 */
    interface FrameMaterializer {
        @Throws(IOException::class)
        fun materialize(
            srcIndex: Int,
            slotIndex: Int,
            store: FrameStore,
        ): Boolean
    }

    /** 按槽位下标取画面的来源。 */
    interface FrameSource {
        fun planeAt(index: Int): Ycbcr420Planes

        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(index: Int): ByteArray
    }

    class FrameUnavailableException(
        val slotIndex: Int,
        message: String = "第 ${slotIndex + 1} 个显示槽位取不到画面",
    ) : Exception(message)

    class RawTierTimeoutException(
        val elapsedMs: Long,
        val frames: Int,
    ) : Exception("原样档超时: ${elapsedMs}ms / $frames 帧")

    /** 生成是否仍应继续。 */
    interface RunGuard {
        fun isActive(): Boolean
    }

    /**
     * 固定时长素材生成：先把显示槽位的画面物化进 [FrameStore]（可用时），再按表示阶梯逐档尝试，
     * 选第一档装得下的结果写出 .cu。
     */
    @Throws(IOException::class)
    internal fun runTimedMaterial(
        material: TimedMaterial,
        onProgress: (Int) -> Unit,
        rawTierTimeBudgetMs: Long,
    ): CuGenerationResult {
        val plan = material.plan
        val progress = Progress(onProgress)
        var store = material.frameStore
        GenerationPulse.enter("准备")
        var writer: CuEncoder.Writer? = null

        // 压缩档的容量闸门：返回非空即为拒绝文案
        fun capacityGateText(source: FrameSource): String? =
            capacityGate(
                plan.durationMs, material.tier, material.signalBytes, material.multiLink,
                plan.frames, plan.projectedWireBytes, plan.efficiency, material.timeBudgetMs,
                material.isActive,
            ) ?: source.framePair(plan.firstSourceFrame, plan.stride)?.let { pair ->
                plan.projectedWireBytes = projectBudgetWireBytes(pair.first, pair.second)
                // The gate runs twice: first with the plan's projection, then, if that passes and
                // the source has a frame pair, with a projection re-measured from that pair. The
                // second run overwrites plan.projectedWireBytes. No pair means no rejection.
                capacityGate(
                    plan.durationMs, material.tier, material.signalBytes, material.multiLink,
                    plan.frames, plan.projectedWireBytes, plan.efficiency, material.timeBudgetMs,
                    material.isActive,
                )
            }

        try {
            val source = material.source
            val materializer = material.materializer

            // 缓存形态对阶梯上任何一档都用不上时直接弃用
            val stored = store
            // A cache whose form serves none of the ladder's modes is closed here and never read.
            if (stored != null && plan.rep.ladder.none { stored.serves(FrameStore.formFor(it)) }) {
                logE("帧缓存形态与整条阶梯都不符: ${stored.form} ladder=${plan.rep.ladder} ⇒ 弃用缓存")
                stored.close()
                // Nulled so the finally block does not close the dropped cache a second time.
                store = null
            }

            var extracted = false
            val cache = store
            if (cache != null && (material.bulkMaterializer != null || materializer != null)) {
                val startMs = System.currentTimeMillis()
                GenerationPulse.enter("抽取帧")
                progress.extractionStarted(plan.slots.size)
                try {
                    val onExtract: (Int, Int) -> Unit = { done, total -> progress.extractionProgress(done, total) }
                    val bulk = material.bulkMaterializer
                    val ok =
                        if (bulk == null) {
                            materializeFrames(plan.slots, cache, materializer!!, onExtract, material.guard)
                            true
                        } else {
                            bulk.materializeAll(plan.slots, cache, material.guard, onExtract)
                        }
                    // A false result means some slot has no frame. It is reported as slot 0 and
                    // ends generation instead of falling back to decoding.
                    if (!ok) throw FrameUnavailableException(0)
                    progress.extractionFinished()
                    val elapsedMs = System.currentTimeMillis() - startMs
                    // Guards the division when there are no slots.
                    val perFrameMs = if (plan.slots.isEmpty()) 0L else elapsedMs / plan.slots.size
                    logI(
                        "CUVID extract frames=${plan.slots.size} ms=$elapsedMs perFrameMs=$perFrameMs" +
                            " store=${if (cache.usesRam) "ram" else "file"} bytes=${cache.bytes}",
                    )
                    extracted = true
                } catch (e: FrameUnavailableException) {
                    // Rethrown so the catch-all below cannot turn a missing frame into a silent
                    // fallback.
                    throw e
                } catch (e: Throwable) {
                    // 物化失败时不中止，改为每档直接从源解码
                    logW("帧缓存不可用, 退回逐趟解码: ${e.javaClass.simpleName}: ${e.message}")
                    // After a failed extraction, extracted stays false, so no tier reads this
                    // cache. Nulling store keeps the finally block from closing it again.
                    cache.close()
                    store = null
                }
            }

            val ladder = plan.rep.ladder
            // Mode 3 is not a raw pass and is not counted. The floor of 1 keeps the count positive
            // for a ladder with only mode 3, or an empty one.
            val passCount = ladder.count { it != 3 }.coerceAtLeast(1)
            progress.phaseStarted(if (ladder.contains(3)) 0.65 else 1.0, passCount)
            var usedBytes565 = -1L
            var chosenMode = -1
            var chosen: PassResult? = null
            for (mode in ladder) {
                requireActive(material.guard)
                val modeSource =
                    if (extracted && cache != null && cache.serves(FrameStore.formFor(mode))) {
                        storedFrameSource(cache)
                    } else {
                        source
                    }
                val result: PassResult? =
                    if (mode == 3) {
                        GenerationPulse.enter("压缩档容量闸门")
                        val gate = capacityGateText(modeSource)
                        // A gate rejection ends the whole run; there is no later tier to fall back
                        // to.
                        if (gate != null) return abort(null, material.outputFile, gate)
                        logI("CUVID 阶梯: 退到 ${CuRepresentation.modeName(mode)}（帧数 ${plan.slots.size}）")
                        GenerationPulse.enter("压缩搜索")
                        runCompressedPass(
                            modeSource, plan.stays, material.tier, material.outputFile,
                            plan.rep.cap, plan.rep.ratio, onProgress, progress, material.guard,
                        )
                    } else {
                        GenerationPulse.enter(CuRepresentation.modeName(mode))
                        progress.passStarted()
                        try {
                            runRawPass(
                                modeSource, plan.stays, material.tier, material.outputFile, mode == 2,
                                progress = progress,
                                guard = material.guard,
                                fullRaw = mode == 0,
                                budgetBytes = plan.rep.cap + 16L,
                                ladderAttempt = true,
                                timeBudgetMs = rawTierTimeBudgetMs,
                            )
                        } catch (e: RawTierTimeoutException) {
                            logW(
                                "CUVID 阶梯: ${CuRepresentation.modeName(mode)} 超时（${e.elapsedMs}ms / " +
                                    "${e.frames}/${plan.slots.size} 帧）⇒ 放弃该档, 退下一档",
                            )
                            // A timed-out raw tier yields null so the next tier is tried.
                            null
                        } catch (e: CuEncoder.BudgetExceededException) {
                            // Only mode 1's measured size is kept for the final over-capacity
                            // message. It stays -1 if mode 1 never overflowed.
                            if (mode == 1) usedBytes565 = e.usedBytes
                            logI(
                                "CUVID 阶梯: ${CuRepresentation.modeName(mode)} 实测 ${e.usedBytes}B 装不下 cap " +
                                    "${plan.rep.cap}B（${e.recordCount} 条记录）⇒ 退下一档",
                            )
                            null
                        }
                    }
                // Ladder order is preference order: the first tier that produces a result wins.
                if (result != null) {
                    logI(
                        "CUVID 阶梯选定: ${CuRepresentation.modeName(mode)} bytes=${result.bytes}" +
                            " cap=${plan.rep.cap} ladder=$ladder",
                    )
                    chosenMode = mode
                    chosen = result
                    break
                }
            }

            val pass = chosen
            if (pass == null) {
                logW(
                    "CUVID 阶梯走完仍装不下: ladder=$ladder cap=${plan.rep.cap} 565增量实测=${usedBytes565}B" +
                        " frames=${plan.slots.size}",
                )
                return abort(
                    null,
                    material.outputFile,
                    overCapacityMessage(
                        material.tier,
                        CuRepresentation.budgetOf(plan.slots.size, material.tier.userBytes),
                        "素材",
                        usedBytes565,
                    ),
                )
            }

            progress.done()
            // Assigned before finish() so that, if finish throws, the abort and finally paths
            // still see this writer.
            writer = pass.writer
            pass.writer.finish()
            val written = material.outputFile.length()
            // An output of 16 bytes or less counts as empty. The file is deleted and a failure is
            // returned.
            if (written <= 16L) {
                logE("生成产物为空: mode=${plan.rep.mode}, bytes=${pass.bytes}, written=$written")
                material.outputFile.delete()
                return fail("生成的 .cu 为空（内部错误：mode=${plan.rep.mode}，请重试或换素材）")
            }
            return result(
                pass.writer,
                material.outputFile,
                if (pass.shownFrames > 0) pass.shownFrames else plan.plan.shownFrames,
                plan.plan.sourceFrames,
                plan.plan.droppedFrames,
                plan.plan.ceilingDelayMs,
                pass.codec,
                pass.frameDiagnostics,
                chosenMode,
            )
        } catch (e: CuEncoder.BudgetExceededException) {
            // Budget overflows that escape the raw-tier handling end up here, for example from the
            // compressed pass or finish().
            return abort(writer, material.outputFile, budgetMessage(material.tier, e, frames = plan.slots.size))
        } catch (e: FrameUnavailableException) {
            return abort(writer, material.outputFile, "${material.failureLabel}：${e.message}")
        } finally {
            // This runs on every return path, including success. Only the chosen pass's writer is
            // closed here.
            writer?.close()
            store?.close()
        }
    }
}
