/*
 * Wraps a command in a VoicePlan, relying entirely on its defaults.
 */
package com.fenranix.cuso4__v1.glasses.voice

object VoicePlanBuilder {
    fun build(command: VoiceCommand): VoicePlan = VoicePlan(command = command)
}
