/*
 * Start result: a run id, or the voice prompt explaining the denial.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt

sealed interface GlassesSingleStart {
    data class Started(val runId: Int) : GlassesSingleStart
    data class Denied(val prompt: VoicePrompt) : GlassesSingleStart
}
