/*
 * Gates single-photo generation on readiness, photo presence and running state, and maps each
 * refusal to its voice prompt.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt

object GlassesSingleGenerationPolicy {
    fun decide(
        started: Boolean,
        hasPhoto: Boolean,
        generating: Boolean,
    ): GlassesSingleDecision = when {
        !started -> GlassesSingleDecision.NotReady
        !hasPhoto -> GlassesSingleDecision.NoPhoto
        generating -> GlassesSingleDecision.Busy
        else -> GlassesSingleDecision.Start
    }

    fun denyPrompt(decision: GlassesSingleDecision): VoicePrompt = when (decision) {
        GlassesSingleDecision.NotReady -> VoicePrompt.FAIL_NOT_READY
        GlassesSingleDecision.NoPhoto -> VoicePrompt.FAIL_NO_PHOTO
        GlassesSingleDecision.Busy -> VoicePrompt.FAIL_ALREADY_RUNNING
        // Start is not a refusal, so it falls back to the generic failure prompt.
        GlassesSingleDecision.Start -> VoicePrompt.FAIL_GENERIC
    }
}
