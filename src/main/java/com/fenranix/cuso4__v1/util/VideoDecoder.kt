/*
 * Decodes a media file's first video track in order with MediaCodec and stores the frames nearest
 * the requested presentation times into a FrameStore as 240×240 YCbCr 4:2:0 planes. decodeInto
 * feeds extractor samples to the decoder and drains its output, consuming targets with a single
 * ascending cursor. Each accepted output Image has its three planes copied by view, is
 * center-scaled by YuvScale into new arrays, and is stored by slot index. Failures surface as
 * UnsupportedException, cancellation passes through unchanged, and the codec and extractor are
 * released in finally.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.util.concurrent.CancellationException

/**
 * MediaCodec 顺序硬解：把所需帧从解码器吐出的 [android.media.Image] 三平面
 * 中心缩放成 240×240 的 YCbCr 4:2:0，写进 [FrameStore]（形态须为 PLANES_420），全程不经 Bitmap。
 * 失败统一落 [UnsupportedException]。
 */
internal object VideoDecoder {

    /**
     * Carries every failure except cancellation; decodeInto rethrows it unchanged and wraps other
     * exceptions into it.
     */
    class UnsupportedException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * 顺序解码，把 [neededPtsUs]（升序）对应帧依次写进 [store] 的槽。
     * 返回落槽帧数；拿不齐全部帧时抛 [UnsupportedException]。
     * [guard] 失活时抛 [CancellationException]。
     */
    fun decodeInto(
        context: Context,
        uri: Uri,
        neededPtsUs: LongArray,
        store: FrameStore,
        guard: CuFileGenerator.RunGuard?,
        onProgress: ((done: Int, total: Int) -> Unit)?,
    ): Int {
        /**
         * Runs before the try, so a wrong form throws IllegalArgumentException rather than
         * UnsupportedException.
         */
        require(store.form == FrameStore.Form.PLANES_420) { "顺序硬解只产出三平面（实际形态 ${store.form}）" }
        /**
         * With no targets, it returns before any extractor or codec work.
         */
        if (neededPtsUs.isEmpty()) return 0
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            val track = selectVideoTrack(extractor) ?: throw UnsupportedException("容器里没有视频轨")
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: throw UnsupportedException("视频轨没有 mime")
            extractor.selectTrack(track)
            // Starting at the sync frame at or before the first target lets the decoder begin on a
            // keyframe; earlier frames are decoded but not stored.
            extractor.seekTo(neededPtsUs[0], MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val dec = try {
                MediaCodec.createDecoderByType(mime)
            } catch (e: Exception) {
                throw UnsupportedException("没有 $mime 的解码器", e)
            }
            codec = dec
            try {
                dec.configure(format, null, null, 0)
                dec.start()
            } catch (e: Exception) {
                throw UnsupportedException("解码器配置失败（$mime）", e)
            }
            val info = MediaCodec.BufferInfo()
            var inputEnded = false
            // Counts consecutive empty output polls after input has ended, and resets on any
            // output buffer or format change.
            var inputRetry = 0
            // Serves both as the index into neededPtsUs and as the store slot, so done always
            // equals it.
            var nextTarget = 0
            var done = 0
            var outputFinished = false
            while (!outputFinished) {
                if (guard != null && !guard.isActive()) throw CancellationException("生成已取消")
                if (!inputEnded) {
                    val index = dec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (index >= 0) {
                        val buffer = dec.getInputBuffer(index)
                        // A missing buffer or a negative sample size both send end-of-stream.
                        val size = buffer?.let { extractor.readSampleData(it, 0) } ?: -1
                        if (size < 0) {
                            dec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            dec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = dec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // 200 polls of 10 ms each give about 2 s without output after end of input
                        // before the loop gives up.
                        if (inputEnded) { inputRetry++; if (inputRetry > MAX_INPUT_RETRY) outputFinished = true }
                    }
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> inputRetry = 0
                    outIndex < 0 -> Unit
                    else -> {
                        inputRetry = 0
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val pts = info.presentationTimeUs
                        // Each output frame fills at most one target. With tolerance 2_000, a
                        // target at 1_000_000 accepts a frame at 998_000 or later. If two targets
                        // fall between frames, the next frame fills the first target and the frame
                        // after that fills the second.
                        if (info.size > 0 && nextTarget < neededPtsUs.size
                            && pts >= neededPtsUs[nextTarget] - PTS_TOLERANCE_US) {
                            val image = dec.getOutputImage(outIndex)
                                ?: throw UnsupportedException("解码器没给出 YUV_420_888 图像（颜色格式不兼容）")
                            try {
                                writeImage(image, store, nextTarget)
                            } finally {
                                image.close()
                            }
                            done++
                            nextTarget++
                            onProgress?.invoke(done, neededPtsUs.size)
                        }
                        // Released only after the image is closed and without rendering, because
                        // no surface was configured.
                        dec.releaseOutputBuffer(outIndex, false)
                        if (eos || nextTarget >= neededPtsUs.size) outputFinished = true
                    }
                }
            }
            // A partial result throws, so a normal return always equals neededPtsUs.size.
            if (done < neededPtsUs.size) {
                throw UnsupportedException("顺序解码只拿到 $done/${neededPtsUs.size} 帧")
            }
            logD("CUVID decode mime=$mime frames=$done")
            return done
        } catch (e: UnsupportedException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UnsupportedException("顺序解码失败: ${e.javaClass.simpleName}: ${e.message}", e)
        } finally {
            // Each step is isolated, so a failing stop still lets both releases run; codec stays
            // null if creation failed.
            runQuietly { codec?.stop() }
            runQuietly { codec?.release() }
            runQuietly { extractor.release() }
        }
    }

    private fun selectVideoTrack(extractor: MediaExtractor): Int? {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            // Only the first track whose mime starts with video/ is chosen.
            if (mime.startsWith("video/")) return i
        }
        return null
    }

    /**
     * 把三平面图像中心缩放成 240×240 的 YCbCr 4:2:0 写进槽 [slotIndex]；
     * 硬件平面按 rowStride/pixelStride 读取。
     */
    private fun writeImage(image: Image, store: FrameStore, slotIndex: Int) {
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) throw UnsupportedException("解码帧尺寸非法: ${w}x$h")
        // 帧须不小于输出的 240×240
        if (w < 240 || h < 240) throw UnsupportedException("解码帧太小（${w}x$h）")
        val planes = image.planes
        if (planes.size < 3) throw UnsupportedException("解码帧不是三平面（planes=${planes.size}）")
        // Chroma is half size with integer division: a width of 641 gives 320.
        val cw = w / 2
        val ch = h / 2
        val y = view(planes[0], w, h)
        val u = view(planes[1], cw, ch)
        val v = view(planes[2], cw, ch)
        // 57_600 is 240×240 luma, and 14_400 is 120×120 for each chroma plane.
        val slot = CuFileGenerator.Ycbcr420Planes(
            ByteArray(57_600),
            ByteArray(14_400),
            ByteArray(14_400),
        )
        YuvScale.centerScale(y, u, v, w, h, slot)
        store.putPlanes(slotIndex, slot)
    }

    private fun view(plane: android.media.Image.Plane, width: Int, height: Int): YuvScale.PlaneView {
        val source = plane.buffer
        // Copying the remaining bytes keeps the data usable after image.close, while the row and
        // pixel strides still describe the hardware layout.
        val copy = ByteArray(source.remaining())
        source.get(copy)
        return YuvScale.PlaneView(copy, plane.rowStride, plane.pixelStride, width, height)
    }

    /**
     * Any Throwable is swallowed so cleanup cannot mask the exception in flight.
     */
    private fun runQuietly(block: () -> Unit) = try { block() } catch (_: Throwable) {}
    /**
     * A logging failure never reaches the caller.
     */
    private fun logD(message: String) = try { Log.d(TAG, message) } catch (_: Throwable) {}

    private const val TAG = "VideoDecoder"
    /**
     * Applies to both the input and output dequeue calls, so one loop pass can wait up to 20 ms.
     */
    private const val DEQUEUE_TIMEOUT_US = 10_000L
    private const val MAX_INPUT_RETRY = 200
    private const val PTS_TOLERANCE_US = 2_000L
}
