/*
 * Measures a video's per-frame floor bytes and uses a failed probe if that errors or returns null.
 * It then caches the result on the queue's video item, but only if that item still holds the same
 * uri, and refreshes the speed note.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log

import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.VideoCapacity
import com.fenranix.cuso4__v1.util.VideoSource

import java.util.concurrent.CancellationException

/**
 * 对视频做一次实测，并把结果缓存到队列中对应的视频项上。
 * 实测失败或无结果时按失败的 Probe 记录。
 */
suspend fun runVideoProbe(
    app: Application,
    uri: Uri,
    info: VideoSource.VideoInfo,
    model: ImageQueueViewModel
) {
    val startMs = System.currentTimeMillis()
    val probe = try {
        CuFileGenerator.measureVideoFloorBytes(app, uri, info)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being recorded as a failed probe.
        throw e
    } catch (e: Exception) {
        Log.w("ImageQueueViewModel",
            "\u89c6\u9891\u5b9e\u6d4b\u5931\u8d25\uff08\u6309\u4fdd\u5b88\u503c\u4f30\u7b97\uff0c\u4e0d\u6807\u53ef\u751f\u6210\uff09", e)
        null
    } ?: VideoCapacity.Probe.failed(
        0,
        0L,
        System.currentTimeMillis() - startMs,
        info.durationMs
    )

    // 回写缓存：仅当队列中的视频项仍是本次实测的视频时，才结束实测状态并按 uri 更新该项。
    val currentVideo = model._queue.value?.find { it.type == "video" }
    // If the queued video changed or was removed meanwhile, the stale result is dropped and the
    // measuring flag is left unchanged.
    if (currentVideo == null || currentVideo.uri != uri) return
    model.videoMeasuring = false
    val list = model._queue.value?.toMutableList() ?: return
    val index = list.indexOfFirst { it.type == "video" && it.uri == uri }
    if (index < 0) return
    list[index] = list[index].copy(probe = probe)
    model._queue.value = list
    model.refreshSpeedNote()
    Log.i("ImageQueueViewModel",
        "CUVID probe cached uri=$uri measured=${probe.measured} perFrame=${probe.perFrameBytes}B " +
            "frames=${probe.frames} window=${probe.windowMs}ms elapsed=${probe.elapsedMs}ms")
}
