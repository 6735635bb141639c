/*
 * Wraps a queue snapshot and tier as a generation work unit: run hands off to the view model's
 * generation routine, passing progress callbacks through, and stamps the result with the tier's
 * code.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.app.Application

import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator

// ─── GenerationController.Work 实例 ──────────────────────────────────

internal class CuFileGenerationWork(
    private val model: ImageQueueViewModel,
    private val app: Application,
    private val queueItems: List<ImageQueueViewModel.QueueItem>,
    private val tier: BLEConstants.GenTier
) : GenerationController.Work {
    override suspend fun run(onProgress: (Int) -> Unit): CuFileGenerator.CuGenerationResult {
        // Setting tierCode here makes every result carry the tier it was produced with.
        return model.runGeneration(app, queueItems, tier, onProgress)
            .copy(tierCode = tier.code)
    }
}
