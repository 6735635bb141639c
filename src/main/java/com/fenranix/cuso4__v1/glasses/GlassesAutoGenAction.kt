package com.fenranix.cuso4__v1.glasses

/**
 * 自动生成调度动作：驱动层依它决定**立刻跑生成**还是**仅挂起**。
 */
sealed interface GlassesAutoGenAction {
    /** 自动生成开关关闭：不触发生成。 */
    data object Off : GlassesAutoGenAction

    /** 当前无生成在跑：应立刻发起本轮生成。 */
    data object GenerateNow : GlassesAutoGenAction

    /** 正在生成：本轮待命，同槽位后一次覆盖前一次。 */
    data class Pending(val kind: GlassesAutoGenKind) : GlassesAutoGenAction
}
