/*
 * Runs the auto-send checks after a generation in order: failed generation, switch off, then a
 * missing or empty file. It reports the first check that applies; otherwise it calls send and maps
 * the dispatch outcome through GlassesAutoSendPolicy.
 */
package com.fenranix.cuso4__v1.glasses

import java.io.File

/**
 * 自动发送执行器：把判定结果统一交回 [onResult]。
 */
internal class GlassesAutoSendCoordinator(
    private val enabled: () -> Boolean,
    private val send: (((GlassesDispatchOutcome) -> Unit) -> Unit),
    private val onResult: (GlassesAutoSendResult) -> Unit,
) {
    fun onGenerationFinished(success: Boolean, file: File?) {
        if (!success) {
            onResult(GlassesAutoSendResult.GENERATION_FAILED)
            return
        }
        if (!enabled()) {
            onResult(GlassesAutoSendResult.OFF)
            return
        }
        if (file == null || !file.isFile || file.length() <= 0L) {
            onResult(GlassesAutoSendResult.NO_FILE)
            return
        }
        val sent = runCatching {
            send { outcome -> onResult(GlassesAutoSendPolicy.result(outcome)) }
        }
        // Only a throw from send itself becomes SEND_FAILED here; outcomes reported later through
        // the callback are mapped separately.
        if (sent.isFailure) onResult(GlassesAutoSendResult.SEND_FAILED)
    }
}
