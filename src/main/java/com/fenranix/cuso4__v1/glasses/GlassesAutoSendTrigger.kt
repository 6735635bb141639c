/*
 * Pure check with no stored state; the caller supplies the armed id. e.g. armedRunId=0 with
 * runId=0 still gives false for a merged run, so 0 means nothing is armed.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.service.GenerationController

/**
 * 自动发送触发判定。
 *
 * 单图：恒触发。
 * 合并：仅当 [owner]=[GenerationController.Owner.PHONE_QUEUE] 且 [runId] 命中非零的 [armedRunId] 时触发。
 */
object GlassesAutoSendTrigger {
    fun isArmed(
        owner: GenerationController.Owner,
        runId: Int,
        singleOutcome: Boolean,
        armedRunId: Int,
    ): Boolean = singleOutcome ||
        (owner == GenerationController.Owner.PHONE_QUEUE && armedRunId != 0 && runId == armedRunId)
}
