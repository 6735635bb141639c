/*
 * Single-slot scheduler for photo-triggered generation: onPhoto decides whether to run now, and
 * while a run is going it keeps only the latest kind. onGenerationFinished then hands that kind
 * back once. A photo arriving with auto-generation off empties the slot.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 自动生成待命槽位（单槽、后到覆盖）。
 *
 * 规则：开关开且无生成 → 立刻生成；生成中 → 新照片**覆盖**待命种类；
 * 生成结束 → 取走待命种类。
 */
class GlassesAutoGenPending {
    private var pending: GlassesAutoGenKind? = null

    val hasPending: Boolean get() = pending != null

    fun pending(): GlassesAutoGenKind? = pending

    /**
     * 处理一次新照片。返回本轮动作：关闭→[GlassesAutoGenAction.Off]；生成中→[GlassesAutoGenAction.Pending] 并覆盖待命；
     * 空闲→[GlassesAutoGenAction.GenerateNow] 并清空待命。
     */
    fun onPhoto(autoGen: Boolean, generating: Boolean, kind: GlassesAutoGenKind): GlassesAutoGenAction = when {
        !autoGen -> { pending = null; GlassesAutoGenAction.Off }
        generating -> { pending = kind; GlassesAutoGenAction.Pending(kind) }
        else -> { pending = null; GlassesAutoGenAction.GenerateNow }
    }

    /**
     * 一轮生成结束：取走待命并**消费**；仅开关仍开时返回之，否则丢弃返回 null。
     */
    fun onGenerationFinished(autoGen: Boolean): GlassesAutoGenKind? {
        val p = pending
        pending = null
        // e.g. MULTI deferred, then finished with autoGen false, returns null and the slot is
        // still emptied.
        return if (autoGen) p else null
    }

    /** 显式登记待命（后到覆盖前到）。 */
    fun defer(kind: GlassesAutoGenKind) {
        pending = kind
    }

    fun clear() {
        pending = null
    }
}
