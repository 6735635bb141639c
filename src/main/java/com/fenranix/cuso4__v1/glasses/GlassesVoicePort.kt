package com.fenranix.cuso4__v1.glasses

/**
 * Contract the voice path (wake word -> utterance -> recognize) exposes to
 * the panel's state model.
 */
interface GlassesVoicePort {
    fun start()
    fun stop()
    fun isEnabled(): Boolean

    /** Switch the whole path on or off in one call. */
    fun setEnabled(enabled: Boolean)

    /** Feeds one audio frame to the path. */
    fun onAudio(bytes: ByteArray)

    /**
     * GlassesVoiceStatus has only vals, so the returned value never updates; call again for fresh
     * counters.
     */
    fun status(): GlassesVoiceStatus

    fun setListener(listener: Listener?)

    /**
     * onStateChanged delivers the same snapshot type that status() returns.
     */
    interface Listener {
        /** Voice state changed — carries the fresh [GlassesVoiceStatus]. */
        fun onStateChanged(status: GlassesVoiceStatus)
        /** A command utterance was recognized. */
        fun onCommand(text: String, decodeMs: Long)
        /** A command could not be recognized or acted on. */
        fun onCommandFailed(failure: VoiceCommandFailure)
        /** The wake word was spotted. */
        fun onWake()
    }
}
