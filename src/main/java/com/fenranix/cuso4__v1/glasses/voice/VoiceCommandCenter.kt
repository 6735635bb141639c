/*
 * Turns recognised text into one reply per call. It parses the text and builds a plan, then either
 * runs the plan's steps through the host or holds a plan that needs confirmation. A held plan
 * waits in pending until a deadline. The next call confirms it (runs it), cancels it, or drops it
 * and handles the text as a new command. While steps run, the executing flag answers every new
 * command as busy.
 */
package com.fenranix.cuso4__v1.glasses.voice

/**
 * 语音指令中心：内置"待确认指令"挂起态，确保 "check" 真正触发 confirm 执行。
 *
 *  - [onCommand] 输入转写文本，产出 [VoiceReply]。
 *  - 敏感指令不直接执行，而是挂起等待确认。
 *  - 取消/超时自动清空挂起态，等价不发送。
 */
class VoiceCommandCenter(
    private val host: VoiceCommandHost,
    private val parser: VoiceIntentParser = VoiceIntentParser(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val confirmTimeoutMs: Long = CONFIRM_TIMEOUT_MS,
) {
    /** 挂起待确认的执行计划。 */
    private var pending: VoicePlan? = null
    // This is an absolute time on now()'s clock and only matters while pending is non-null.
    private var pendingDeadlineMs: Long = 0L
    /** 执行中防重入。 */
    private var executing: Boolean = false

    /** 上一次执行或挂起的指令 id。 */
    var lastPlanId: String? = null
        private set

    fun hasPendingConfirmation(): Boolean = pending != null

    fun pendingDeadlineMs(): Long = if (pending != null) pendingDeadlineMs else 0L

    /** 清空一切。 */
    fun reset() {
        pending = null
        pendingDeadlineMs = 0L
        // Clearing executing lets commands run again even if a host callback is still outstanding.
        executing = false
        lastPlanId = null
    }

    /** 处理识别文本；通过 [onReply] 产出一条回复。 */
    fun onCommand(text: String, onReply: (VoiceReply) -> Unit) {
        // 正在执行底层动作 → 回复忙。
        if (executing) {
            // A busy reply is a failure and leaves any held plan untouched.
            onReply(VoiceReply.Done(VoiceActionResult(false, VoicePrompt.FAIL_BUSY)))
            return
        }
        // 有挂起的敏感指令 → 先处理确认/取消。
        pending?.let { waiting ->
            // 超时视为取消。
            if (now() >= pendingDeadlineMs) {
                clearPending()
                onReply(VoiceReply.Cancelled())
                return
            }
            when {
                VoiceConfirmation.isCancel(text) -> {
                    clearPending()
                    onReply(VoiceReply.Cancelled())
                    return
                }
                VoiceConfirmation.isConfirm(text) -> {
                    clearPending()
                    // Pending is cleared before running, so a held plan runs at most once.
                    execute(waiting, onReply)
                    return
                }
                else -> {
                    // 挂起期间说无关指令：默认取消挂起（安全）。
                    clearPending()
                    // 不 return，继续按新指令处理。
                }
            }
        }

        val parsed = parser.parse(text)
        when (parsed) {
            is VoiceParseResult.Clarify -> {
                onReply(VoiceReply.Ask(parsed.prompt))
            }
            is VoiceParseResult.Ok -> {
                val command = parsed.command
                val plan = VoicePlanBuilder.build(command)
                when (plan.command.intent) {
                    // This is reached only when nothing is held or the held plan was just dropped
                    // above.
                    VoiceIntent.CONFIRM -> onReply(VoiceReply.Ask(VoicePrompt.ASK_AGAIN))
                    VoiceIntent.CANCEL -> onReply(VoiceReply.Cancelled())
                    else -> {
                        if (plan.needsConfirmation) {
                            pending = plan
                            // Example: holding at now()=1_000 with the default timeout gives a
                            // deadline of 11_000, the value sent in the Confirm reply.
                            pendingDeadlineMs = now() + confirmTimeoutMs
                            lastPlanId = plan.command.id()
                            onReply(VoiceReply.Confirm(VoicePrompt.CONFIRM_SEND, pendingDeadlineMs))
                        } else {
                            execute(plan, onReply)
                        }
                    }
                }
            }
        }
    }

    /** 检查挂起确认是否超时，超时自动取消并返回取消回复，否则返回 null。 */
    fun onTick(nowMs: Long = now()): VoiceReply? {
        if (pending == null) return null
        // This uses the same >= rule as onCommand, so a tick exactly at the deadline cancels.
        if (nowMs >= pendingDeadlineMs) {
            clearPending()
            return VoiceReply.Cancelled()
        }
        return null
    }

    private fun clearPending() {
        pending = null
        pendingDeadlineMs = 0L
    }

    private fun execute(plan: VoicePlan, onReply: (VoiceReply) -> Unit) {
        // This is set before the first step and cleared by the final callback just before the Done
        // reply.
        executing = true
        lastPlanId = plan.command.id()
        runSteps(plan, 0) { result ->
            executing = false
            onReply(VoiceReply.Done(result))
        }
    }

    private fun runSteps(plan: VoicePlan, index: Int, onDone: (VoiceActionResult) -> Unit) {
        if (index >= plan.steps.size) {
            // This is reached only for an empty plan, which reports success with the FAIL_GENERIC
            // prompt.
            onDone(VoiceActionResult(true, VoicePrompt.FAIL_GENERIC))
            return
        }
        // Each next step starts only from the previous step's completion callback.
        host.execute(plan.steps[index]) { result ->
            when {
                // The run stops at the first failing step and reports that step's result; later
                // steps never run.
                !result.success -> onDone(result)
                // A fully successful plan reports only the last step's result.
                index == plan.steps.lastIndex -> onDone(result)
                else -> runSteps(plan, index + 1, onDone)
            }
        }
    }

    companion object {
        /** 敏感指令确认超时（毫秒）。 */
        const val CONFIRM_TIMEOUT_MS = 10_000L
    }
}
