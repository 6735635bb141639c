package com.fenranix.cuso4__v1.util

import android.graphics.Bitmap
import com.fenranix.cuso4__v1.ble.BLEConstants
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

class CuFileGenerator {

    /**
     * 取源帧接口：[planeAt] 取 YUV420 平面，[rasterAt] 取 RGB565 光栅。
     */
    interface FrameSource {
        fun planeAt(srcIndex: Int): Ycbcr420Planes
        @Throws(FrameUnavailableException::class, IOException::class)
        fun rasterAt(srcIndex: Int): ByteArray
    }

    /**
     * 把第 [srcIndex] 个源帧写入 [store] 的第 [slotIndex] 个槽位；取不到画面时返回 false。
     */
    interface FrameMaterializer {
        @Throws(IOException::class)
        fun materialize(srcIndex: Int, slotIndex: Int, store: FrameStore): Boolean
    }

    /** 某个显示槽位取不到画面 */
    class FrameUnavailableException(
        val slotIndex: Int,
        message: String = "第 ${slotIndex + 1} 个显示槽位取不到画面"
    ) : Exception(message)

    /** 每帧前检查一次，不再活跃时中止生成 */
    interface RunGuard {
        fun isActive(): Boolean
    }

    /**
     * 按 [format] 写出文字路 .cu；无论成败都会关闭 writer。
     */
    internal fun writeTextFrames(
        source: FrameSource,
        stays: LongArray,
        tier: BLEConstants.GenTier,
        outputFile: File,
        format: TextFormat,
        onProgress: ((Int) -> Unit)?,
        guard: RunGuard?
    ): CuGenerationResult {
        if (stays.isEmpty()) return fail("没有可用的帧")
        // The frame count must fit in 16 bits, so at most 65535 frames are allowed.
        if (stays.size > 65535) return fail("帧数超出格式上限 0xFFFF（65535）")

        var writer: CuEncoder.Writer? = null
        try {
            val pass = when (format) {
                TextFormat.V3_COMPRESSED -> runTextCompressedPass(source, stays, tier, outputFile, onProgress = onProgress, guard = guard)
                // Only RAW_565 sets rawTier5; RAW_420 takes the same path with it off.
                TextFormat.RAW_565 -> runRawPass(source, stays, tier, outputFile, rawTier5 = true, onProgress = onProgress, guard = guard)
                TextFormat.RAW_420 -> runRawPass(source, stays, tier, outputFile, rawTier5 = false, onProgress = onProgress, guard = guard)
            }
            // Assign the writer before finish() so that, if finish() throws, the catch blocks can
            // still abort it and finally can close it.
            writer = pass.writer
            pass.writer.finish()
            // 不超过 16 字节的产物视为空
            if (outputFile.length() <= 16L) {
                val bytesWritten = pass.bytes
                logE("文字产物为空: format=$format, bytes=$bytesWritten", null)
                outputFile.delete()
                return fail("生成的 .cu 为空（内部错误：format=$format，请重试）")
            }
            val usedCodec = pass.codec
            val frameDiagnostics = pass.frameDiagnostics
            return result(
                pass.writer, outputFile, frameCount = stays.size,
                codec = usedCodec, frameDiagnostics = frameDiagnostics,
                format = when (format) {
                    TextFormat.V3_COMPRESSED -> 3
                    TextFormat.RAW_565 -> 0
                    TextFormat.RAW_420 -> 2
                }
            )
        } catch (e: CancellationException) {
            // 取消要继续向上抛，不当作一般错误处理
            throw e
        } catch (e: CuEncoder.BudgetExceededException) {
            // A budget overrun gets a message built from the tier and frame count instead of the
            // raw exception text.
            return abort(writer, outputFile, budgetMessage(tier, e, frameCount = stays.size))
        } catch (e: Exception) {
            logE("文字生成失败", e)
            return abort(writer, outputFile, e.message ?: "未知错误")
        } finally {
            // This runs on every path. The writer stays null if building the pass threw, so there
            // is nothing to close.
            writer?.close()
        }
    }

    /**
     * 按 [slots] 逐个槽位取帧写入 [store]；任一槽位取不到画面即抛出 [FrameUnavailableException]。
     */
    @Throws(FrameUnavailableException::class, IOException::class)
    internal fun materializeFrames(
        slots: List<FramePacer.Slot>,
        store: FrameStore,
        materializer: FrameMaterializer,
        onProgress: ((produced: Int, total: Int) -> Unit)? = null,
        guard: RunGuard? = null
    ) {
        for (slotIndex in slots.indices) {
            // The guard is checked before each slot, so a stop takes effect before the next frame
            // is fetched.
            requireActive(guard)
            if (!materializer.materialize(slots[slotIndex].srcIndex, slotIndex, store)) {
                throw FrameUnavailableException(slotIndex)
            }
            GenerationPulse.tick()
            // Progress is reported as 1-based counts, e.g. (1, 10) after the first of ten slots.
            onProgress?.invoke(slotIndex + 1, slots.size)
        }
    }

    /**
     * 从 [supplier] 取一帧 bitmap，按 [FrameStore.form] 转换后写入 [store]；bitmap 用完即回收。
     */
    @Throws(IOException::class)
    internal fun materializeOne(
        supplier: TimedFrameSupplier,
        srcIndex: Int,
        slotIndex: Int,
        store: FrameStore
    ): Boolean {
        // A null frame means false, and materializeFrames turns that into
        // FrameUnavailableException.
        val bitmap = supplier.frameAt(srcIndex) ?: return false
        try {
            when (store.form) {
                FrameStore.Form.PLANES_420 ->
                    store.putPlanes(slotIndex, toYcbcr420(bitmap))
                FrameStore.Form.RASTER_565 ->
                    store.putRaster(slotIndex, bitmapToRgb565(bitmap))
                FrameStore.Form.BOTH -> {
                    // With BOTH, the same bitmap is converted twice before it is recycled.
                    store.putPlanes(slotIndex, toYcbcr420(bitmap))
                    store.putRaster(slotIndex, bitmapToRgb565(bitmap))
                }
            }
        } finally {
            // The caller owns the returned bitmap, so it is recycled here even if a conversion or
            // store call throws.
            bitmap.recycle()
        }
        return true
    }

    /** 以默认的 120000 ms 时间预算运行 */
    @Throws(IOException::class)
    internal fun runTimedMaterial(
        material: TimedMaterial,
        onProgress: ((Int) -> Unit)?
    ): CuGenerationResult {
        // 120000 ms is two minutes.
        return runTimedMaterial(material, onProgress, 120000L)
    }

    /** 按源帧序号提供 bitmap */
    fun interface TimedFrameSupplier {
        /** @return 取不到时为 null；返回的 bitmap 由调用方回收 */
        fun frameAt(srcIndex: Int): Bitmap?
    }
}
