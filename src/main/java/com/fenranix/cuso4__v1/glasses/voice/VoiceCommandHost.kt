package com.fenranix.cuso4__v1.glasses.voice

/** 执行宿主：把低层步骤交给真正的执行器。 */
fun interface VoiceCommandHost {
    /** 执行单个步骤，完成后回调结果（可异步）。 */
    fun execute(step: VoiceStep, onDone: (VoiceActionResult) -> Unit)
}
