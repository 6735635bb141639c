/*
 * Converts a list of image frames into a .cu file by passing frame names, per-frame stay times and
 * a lazy decoder to runImageLadder on the IO dispatcher. A frame is loaded only when the ladder
 * asks for its index. The frame count is checked up front, and exceptions other than cancellation
 * become fail results.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.util.CuFileGenerator.CuGenerationResult
import com.fenranix.cuso4__v1.util.CuFileGenerator.FrameInfo
import com.fenranix.cuso4__v1.util.CuFileGenerator.FrameUnavailableException
import com.fenranix.cuso4__v1.util.CuFileGenerator.ImageFrameDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * 图片 URI → .cu
 *
 * 每帧停留时长取 [imageStayDelayMs]；帧按需由 decoder 加载并转换为
 * YCbCr420 与 RGB565，再交给 runImageLadder。帧数上限 65535（0xFFFF）。
 */
suspend fun CuFileGenerator.generateFromUrisBody(
    frames: List<FrameInfo>,
    outputDir: File,
    tier: GenTier,
    allowCompress: Boolean,
    onProgress: ((Int) -> Unit)?,
    onTempFile: ((File) -> Unit)? = null,
    context: Context
): CuGenerationResult = withContext(Dispatchers.IO) {
    if (frames.isEmpty()) return@withContext fail("没有可用的帧")
    // More than 0xFFFF frames exceed the format's limit, so larger lists are rejected before any
    // decoding.
    if (frames.size > 65535) {   // 0xFFFF
        return@withContext fail("帧数超出格式上限 0xFFFF（65535）")
    }
    val decoder = object : ImageFrameDecoder {
        override fun decode(index: Int): ImageFrameDecoder.DecodedImage {
            // A frame that cannot be loaded throws FrameUnavailableException carrying its index
            // and display name.
            val bitmap = loadAndResizeBitmap(context, frames[index].uri)
                ?: throw FrameUnavailableException(index, "无法加载图片: ${frames[index].displayName}")
            // The bitmap is recycled in finally, after both conversions, even when one of them
            // throws.
            return try {
                ImageFrameDecoder.DecodedImage(toYcbcr420(bitmap), bitmapToRgb565(bitmap))
            } finally { bitmap.recycle() }
        }
    }
    try {
        runImageLadder(
            frames.map { it.displayName },
            LongArray(frames.size) { imageStayDelayMs(frames[it].delayMs) },
            outputDir, tier, allowCompress, decoder, onProgress, onTempFile, currentRunGuard()
        )
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { logE("图片生成失败", e); fail(e.message ?: "未知错误") }
}
