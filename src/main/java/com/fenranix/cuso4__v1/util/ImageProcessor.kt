package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片入队前的处理：中心裁成正方形并缩放到设备画面尺寸，存进缓存目录的 [CachePolicy.CROP_DIR]
 * （文件名带 [CachePolicy.CROP_PREFIX]，由缓存清理按队列引用保留）；另有队列缩略图的内存缓存。
 */
object ImageProcessor {

    private const val FRAME_SIDE = 240

    sealed class CropResult {
        class Ok(val cachedUri: Uri, val cachedPath: String) : CropResult()
        /** [step] 失败的步骤（decode / save），[reason] 原因。 */
        class Fail(val step: String, val reason: String) : CropResult()
    }

    private val thumbnails = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** 读 [uri]，中心裁切缩放到 240×240，存为 PNG。 */
    suspend fun cropAndCache(context: Context, uri: Uri): CropResult = withContext(Dispatchers.IO) {
        val bmp = try {
            decodeSampled(context, uri, FRAME_SIDE)
        } catch (e: Exception) {
            return@withContext CropResult.Fail("decode", e.message ?: e.javaClass.simpleName)
        } ?: return@withContext CropResult.Fail("decode", "无法解码图片")
        val square = centerCropScale(bmp, FRAME_SIDE)
        try {
            val dir = File(context.cacheDir, CachePolicy.CROP_DIR).apply { mkdirs() }
            val out = File.createTempFile(CachePolicy.CROP_PREFIX, ".png", dir)
            out.outputStream().use { square.compress(Bitmap.CompressFormat.PNG, 100, it) }
            CropResult.Ok(Uri.fromFile(out), out.absolutePath)
        } catch (e: Exception) {
            CropResult.Fail("save", e.message ?: e.javaClass.simpleName)
        } finally {
            square.recycle()
        }
    }

    /** 队列缩略图：中心裁切成 [size]×[size]，按 uri 与尺寸缓存；读不到时为 null。 */
    fun loadThumbnail(context: Context, uri: Uri, size: Int): Bitmap? {
        val key = "$uri@$size"
        thumbnails.get(key)?.let { return it }
        val bmp = runCatching { decodeSampled(context, uri, size) }.getOrNull() ?: return null
        return centerCropScale(bmp, size).also { thumbnails.put(key, it) }
    }

    fun clearThumbnailCache() = thumbnails.evictAll()

    /** 以 2 的幂降采样解码，短边不小于 [target]。 */
    private fun decodeSampled(context: Context, uri: Uri, target: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (context.contentResolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }
}
