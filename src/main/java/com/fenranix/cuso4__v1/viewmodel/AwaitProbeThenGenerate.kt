/*
 * Waits for a probe job, clears the model's stop-job field even if the wait is cancelled, then
 * starts file generation.
 */
package com.fenranix.cuso4__v1.viewmodel

import kotlinx.coroutines.Job

/**
 * 等待正在进行的视频实测任务 `probe` 结束后再触发 `generateCuFileNow()`。
 * 无论等待是否成功，都会清空 `videoProbeStopJob`。
 */
suspend fun awaitProbeThenGenerate(
    probe: Job,
    model: ImageQueueViewModel
) {
    try {
        probe.join()
    } finally {
        model.videoProbeStopJob = null
    }
    model.generateCuFileNow()
}
