package com.fenranix.cuso4__v1.glasses

/** Diagnostic snapshot of the whole voice path: audio bytes/frames reaching
 *  the path, how many wake words have fired ([kwsHits]), how many
 *  recognitions completed or timed out ([commands], [timeouts]) and how long
 *  the last one took ([lastDecodeMs]). */
data class GlassesVoiceStatus(
    val enabled: Boolean = false,
    val state: VoicePipelineState = VoicePipelineState.IDLE,
    val audioBytes: Long = 0L,
    val frames: Long = 0L,
    val kwsHits: Int = 0,
    val commands: Int = 0,
    val timeouts: Int = 0,
    val lastTextLen: Int = 0,
    val lastDecodeMs: Long = 0L,
    val engineReady: Boolean = false,
    /** Last error message, if any. */
    val lastError: String? = null,
)
