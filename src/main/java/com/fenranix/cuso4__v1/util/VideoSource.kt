/*
 * Reads a video's first video track and every sample timestamp with MediaExtractor, then grabs
 * downscaled frames with MediaMetadataRetriever. readInfo builds the VideoInfo that every frame
 * call depends on. It runs a one-frame probe to choose a self-rotation angle, and from that picks
 * the request size from either encoded or display dimensions. frameAt asks for a frame at that
 * request size, rotates it by selfRotateDeg, then centre-crops it to the target. A retriever from
 * open must be handed to releaseQuietly, and thumbnail does this pairing itself. Failures are
 * logged and become null or 0 rather than exceptions.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log

/**
 * 视频源解码 — MediaExtractor 读取元信息 + MediaMetadataRetriever 取帧
 */
object VideoSource {

    private const val TAG = "VideoSource"

    /**
     * width and height are encoded dimensions, and rotationDeg is the container tag. sampleTimesUs
     * is sorted ascending and holds at most MAX_SAMPLES entries.
     */
    class VideoInfo(
        val width: Int,
        val height: Int,
        val rotationDeg: Int,
        val durationMs: Long,
        val sampleTimesUs: LongArray,
        val containerFpsX1000: Int,
        /** 探针得出的自行旋转角度。 */
        val selfRotateDeg: Int,
        val requestWidth: Int,
        val requestHeight: Int
    ) {
        val frameCount: Int get() = sampleTimesUs.size
        /**
         * Display dimensions are recomputed from displayDims on every access rather than cached.
         */
        val displayWidth: Int get() = FrameGeometry.displayDims(width, height, rotationDeg)[0]
        val displayHeight: Int get() = FrameGeometry.displayDims(width, height, rotationDeg)[1]

        /** 由帧时间戳与容器帧率得出的帧率（×1000）。 */
        val fpsX1000: Int get() = VideoTiming.fpsX1000Of(sampleTimesUs, containerFpsX1000)
    }

    /** 读取视频元信息（分辨率 / 时长 / 帧率 / 帧时间戳） */
    fun readInfo(context: Context, uri: Uri): VideoInfo? {
        val extractor = MediaExtractor()
        var width = 0
        var height = 0
        var rotation = 0
        var durationUs = 0L
        var fps = 0
        // A fixed buffer of 100,000 longs is allocated whatever the video length, and it is
        // trimmed to n entries later.
        val samples = LongArray(MAX_SAMPLES)
        var n = 0
        var truncated = false
        try {
            extractor.setDataSource(context, uri, null)
            var trackIndex = -1
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                // Tracks without a mime are skipped, and only the first track whose mime starts
                // with video/ is read.
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) {
                    trackIndex = i
                    width = intOrZero(fmt, MediaFormat.KEY_WIDTH)
                    height = intOrZero(fmt, MediaFormat.KEY_HEIGHT)
                    // 真正的旋转在探针里用解出帧的实测尺寸判定，此处只取标注值备用。
                    rotation = intOrZero(fmt, "rotation-degrees")
                    durationUs = longOrZero(fmt, MediaFormat.KEY_DURATION)
                    fps = floatX1000(fmt, MediaFormat.KEY_FRAME_RATE)
                    break
                }
            }
            if (trackIndex < 0) {
                logW("没有视频轨")
                return null
            }
            extractor.selectTrack(trackIndex)

            // The cap is checked before each write, so n never exceeds MAX_SAMPLES. A negative
            // sampleTime or a false advance ends the scan normally.
            while (true) {
                if (n >= MAX_SAMPLES) {
                    truncated = true
                    break
                }
                val pts = extractor.sampleTime
                if (pts < 0) break
                samples[n++] = pts
                if (!extractor.advance()) break
            }
        } catch (e: Exception) {
            logW("读视频元信息失败: ${e.javaClass.simpleName}: ${e.message}")
            return null
        } finally {
            // This release also runs on the early return when no video track exists.
            runCatching { extractor.release() }
        }
        // Missing keys read as 0, so a track lacking width, height or duration is rejected here.
        if (width <= 0 || height <= 0 || durationUs <= 0) {
            logW("视频分辨率/时长不可用: ${width}x$height durationUs=$durationUs")
            return null
        }
        // Extractor order can differ from presentation order when frames are reordered, so
        // timestamps are sorted before use.
        val sorted = samples.copyOf(n).also { it.sort() }
        // This rounds up to whole milliseconds, so 1,000,001 µs becomes 1001 ms.
        val dMs = (durationUs + 999) / 1000
        // 方向探针：取一帧读实测尺寸，判定是否需要自行旋转。
        val selfRot = probeRotationDeg(context, uri, width, height, rotation)
        // When self-rotating, the retriever returns unrotated frames and the rotation is applied
        // afterwards. The request size therefore follows the encoded orientation.
        val (dw, dh) = if (selfRot != 0) {
            width to height
        } else {
            val d = FrameGeometry.displayDims(width, height, rotation)
            d[0] to d[1]
        }
        // 自行旋转时按编码方向请求抽帧尺寸，否则按显示方向。
        val (reqW, reqH) = FrameGeometry.scaledRequestFor(dw, dh, 240)
        val info = VideoInfo(
            width, height, rotation, dMs, sorted, fps, selfRot, reqW, reqH
        )
        logD(
            diagLine(info) +
                " samples=${info.frameCount} durationMs=${info.durationMs} fpsX1000=${info.fpsX1000}" +
                " samplesTruncated=${n >= MAX_SAMPLES || truncated}"
        )
        return info
    }

    /**
     * 判定播放旋转：先取一帧探针拿到实际输出尺寸，再由
     * [FrameGeometry.rotationToApply] 依据容器标注角度判定是否自行旋转。
     *
     * 取不到帧或探针异常时按"无需旋转"处理。
     */
    private fun probeRotationDeg(
        context: Context, uri: Uri, encodedW: Int, encodedH: Int, metaRotation: Int
    ): Int {
        val mmr = open(context, uri) ?: return 0
        return try {
            // Only this frame's size is used, so the nearest sync frame at time 0 is enough.
            val probe = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            if (probe == null) {
                logW("方向探针取帧失败（按\"无需自行旋转\"处理）")
                // Returning inside try still runs finally, so the retriever is released.
                return 0
            }
            val deg = FrameGeometry.rotationToApply(metaRotation, probe.width, probe.height)
            logD(
                "CUVID probe meta=$metaRotation encoded=${encodedW}x$encodedH" +
                    " decoded=${probe.width}x${probe.height} applied=$deg"
            )
            probe.recycle()
            deg
        } catch (e: Exception) {
            logW("方向探针异常（按\"无需自行旋转\"处理）: ${e.javaClass.simpleName}")
            0
        } finally {
            releaseQuietly(mmr)
        }
    }

    /**
     * 打开一个 [MediaMetadataRetriever]；失败返回 null。
     * 调用方负责 [releaseQuietly]。
     */
    fun open(context: Context, uri: Uri): MediaMetadataRetriever? {
        return try {
            MediaMetadataRetriever().also {
                it.setDataSource(context, uri)
            }
        } catch (e: Exception) {
            logW("打开视频失败: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    fun releaseQuietly(retriever: MediaMetadataRetriever?) {
        if (retriever != null) {
            // If close throws anything, including on platform levels without it, release is tried
            // instead, and both failures are swallowed.
            runCatching { retriever.close() }.onFailure { runCatching { retriever.release() } }
        }
    }

    /**
     * 取单帧 Bitmap（降采样 + 旋转 + 中心裁剪缩放）。
     *
     * - `getScaledFrameAtTime(..., OPTION_CLOSEST)`：MMR 在内部完成大尺寸 → 缩到请求尺寸。
     * - 旋转后再 [centerCropScale] 到目标尺寸。
     * - 失败返回 null，调用方决定是否保留上一帧 / 置空单元格。
     */
    fun frameAt(
        retriever: MediaMetadataRetriever,
        info: VideoInfo,
        ptsUs: Long,
        target: Int = 240
    ): Bitmap? {
        // An exception and a null result from the retriever both end in a null return.
        val raw = try {
            retriever.getScaledFrameAtTime(
                ptsUs,
                MediaMetadataRetriever.OPTION_CLOSEST,
                info.requestWidth,
                info.requestHeight
            )
        } catch (e: Exception) {
            logW("取帧异常 pts=${ptsUs}µs: ${e.javaClass.simpleName}: ${e.message}")
            null
        } ?: return null
        val rotated = rotateIfNeeded(raw, info.selfRotateDeg)
        return centerCropScale(rotated, target)
    }

    private fun rotateIfNeeded(src: Bitmap, deg: Int): Bitmap {
        // Multiples of 360, including negatives, skip the matrix work and return the same bitmap.
        if (deg % 360 == 0) return src
        return try {
            val m = Matrix().apply { postRotate(deg.toFloat()) }
            val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            // createBitmap may hand back the source itself, so the source is recycled only when a
            // new bitmap was made.
            if (rotated !== src) src.recycle()
            rotated
        } catch (e: Exception) {
            logW("旋转失败（按未旋转处理）: ${e.javaClass.simpleName}")
            // On failure the frame keeps its encoded orientation and is still cropped by the
            // caller.
            src
        }
    }

    /**
     * 一站式缩略图（自管 retriever，用完即关），取首帧。
     */
    fun thumbnail(context: Context, uri: Uri, target: Int = 240, info: VideoInfo? = null): Bitmap? {
        // Passing an existing info skips the full timestamp scan done by readInfo.
        val resolved = info ?: readInfo(context, uri) ?: return null
        val mmr = open(context, uri) ?: return null
        try {
            // After sorting, the first entry is the earliest timestamp. An empty list falls back
            // to 0 µs.
            val firstPts = resolved.sampleTimesUs.firstOrNull() ?: 0L
            return frameAt(mmr, resolved, firstPts, target)
        } finally {
            releaseQuietly(mmr)
        }
    }

    /**
     * 单行诊断信息：容器标注角度、编码/显示尺寸、应用角度与请求尺寸。
     */
    fun diagLine(info: VideoInfo): String =
        "CUVID meta=${info.rotationDeg} encoded=${info.width}x${info.height}" +
            " display=${info.displayWidth}x${info.displayHeight}" +
            " applied=${info.selfRotateDeg}" +
            " request=${info.requestWidth}x${info.requestHeight}"

    // ---- 安全工具 ----

    // 帧时间戳采样上限。
    private const val MAX_SAMPLES = 100_000

    /**
     * Being inline, the logging lambda is expanded at each call, and any Throwable from logging is
     * discarded.
     */
    private inline fun safeLog(block: () -> Unit) {
        try {
            block()
        } catch (_: Throwable) {
        }
    }

    private fun logD(msg: String) = safeLog { Log.d(TAG, msg) }
    private fun logW(msg: String) = safeLog { Log.w(TAG, msg) }

    private fun intOrZero(fmt: MediaFormat, key: String): Int {
        // A missing key or a value stored under another type gives 0.
        return if (fmt.containsKey(key)) runCatching { fmt.getInteger(key) }.getOrDefault(0) else 0
    }

    private fun longOrZero(fmt: MediaFormat, key: String): Long {
        return if (fmt.containsKey(key)) runCatching { fmt.getLong(key) }.getOrDefault(0L) else 0L
    }

    /** MediaFormat 的帧率可能以 Int 或 Float 存；都吃下乘 1000。 */
    private fun floatX1000(fmt: MediaFormat, key: String): Int {
        if (!fmt.containsKey(key)) return 0
        // The return inside runCatching leaves the function with the integer result. If getInteger
        // throws, the float path runs, so 29.97f becomes 29970.
        runCatching { return fmt.getInteger(key) * 1000 }
        return runCatching { (fmt.getFloat(key) * 1000f).toInt() }.getOrDefault(0)
    }
}
