/*
 * Registers itself as a glasses event listener on a session between attach and detach, and logs
 * every callback through diag. Wake and interrupt events also bump counters and pass to the
 * replaceable onWake and onInterrupt handlers. Handler exceptions are caught and logged by class
 * name. Besides the counters, the session reference is the only state kept, and it exists so that
 * detach can unregister from the same session.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.GlassesInfo
import com.qualerix.cxr.session.IGlassesEventListener

/**
 * 把眼镜端事件桥接到 glasses 模块。
 *
 * - 每个回调都记日志；唤醒/打断回调外包一层 runCatching，防止单个 handler 异常闷掉整条事件链。
 */
class GlassesInputRouter(private val diag: GlassesDiag) : IGlassesEventListener {

    /**
     * Kept only so detach can remove this listener from the session it was added to.
     */
    private var session: CxrSession? = null

    @Volatile
    private var aiWakeCount = 0

    @Volatile
    private var interruptCount = 0

    /** AI 唤醒的去向；默认什么都不做。 */
    @Volatile
    var onWake: () -> Unit = {}

    /** AI 交互打断状态变化的去向；默认什么都不做。 */
    @Volatile
    var onInterrupt: (Boolean) -> Unit = {}

    fun getAiWakeCount(): Int = aiWakeCount

    fun getInterruptCount(): Int = interruptCount

    fun attach(session: CxrSession) {
        this.session = session
        session.addGlassesEventListener(this)
        diag.log("INPUT", "glasses event listener registered")
    }

    fun detach() {
        // The field is cleared before removal, so a repeated detach finds null and skips the call.
        // Removal errors are swallowed, and the log line is still written.
        val current = session
        session = null
        runCatching { current?.removeGlassesEventListener(this) }
        diag.log("INPUT", "glasses event listener removed")
    }

    override fun onGlassesAppResumed() {
        diag.log("INPUT", "onGlassesAppResumed")
    }

    override fun onGlassesAppPaused() {
        diag.log("INPUT", "onGlassesAppPaused")
    }

    override fun onWearingStatusChanged(wearing: Boolean) {
        diag.log("INPUT", "onWearingStatusChanged=$wearing")
    }

    override fun onDeviceInfoChanged(info: GlassesInfo) {
        diag.log(
            "INPUT",
            "onDeviceInfoChanged battery=${info.batteryPercent} charging=${info.isCharging} " +
                "screen=${info.screenOn} display=${info.displayWidth}x${info.displayHeight}"
        )
    }

    override fun onScreenOff() {
        diag.log("INPUT", "onScreenOff")
    }

    override fun onScreenOn() {
        diag.log("INPUT", "onScreenOn")
    }

    override fun onLauncherResumed() {
        diag.log("INPUT", "onLauncherResumed")
    }

    override fun onAiWake() {
        aiWakeCount++
        diag.log("INPUT", "onAiWake #$aiWakeCount")
        runCatching { onWake() }.onFailure {
            diag.log("INPUT", "onWake handler failed: ${it.javaClass.simpleName}")
        }
    }

    override fun onAiInterruptChanged(active: Boolean) {
        // Only transitions to active are counted, so an on-then-off pair adds 1, not 2.
        if (active) interruptCount++
        diag.log("INPUT", "onAiInterruptChanged=$active")
        runCatching { onInterrupt(active) }.onFailure {
            diag.log("INPUT", "onInterrupt handler failed: ${it.javaClass.simpleName}")
        }
    }
}
