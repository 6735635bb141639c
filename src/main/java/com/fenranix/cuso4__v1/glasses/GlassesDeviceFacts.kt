/*
 * Holds the latest device summary process-wide and calls the listener after each change.
 */
package com.fenranix.cuso4__v1.glasses

/** 设备摘要的共享事实源；内容变化时通知 listener。 */
object GlassesDeviceFacts {

    @Volatile
    var summary: GlassesDeviceSummary = GlassesDeviceSummary()
        private set


    @Volatile
    var listener: (() -> Unit)? = null


    fun update(value: GlassesDeviceSummary) {
        // Equal summaries are ignored, so the listener fires only on real changes.
        if (summary == value) return
        summary = value
        listener?.invoke()
    }

    fun reset() = update(GlassesDeviceSummary())
}
