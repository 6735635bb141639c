/*
 * Turns a dispatch failure into the voice prompt to play. Each failure has its own prompt, except
 * copy and transfer failures, which share the generic send-failure prompt.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt

/** Maps dispatch failures to voice prompts. */
object GlassesDispatchFeedback {
    /**
     * The when has no else branch, so a new failure value will not compile until it gets a prompt
     * here.
     */
    fun prompt(failure: GlassesDispatchFailure): VoicePrompt = when (failure) {
        GlassesDispatchFailure.NOT_CONNECTED -> VoicePrompt.FAIL_NOT_CONNECTED
        GlassesDispatchFailure.TRANSFER_BUSY -> VoicePrompt.FAIL_TRANSFER_BUSY
        GlassesDispatchFailure.REMOTE_BUSY -> VoicePrompt.FAIL_REMOTE_BUSY
        GlassesDispatchFailure.ALREADY_SENDING -> VoicePrompt.FAIL_SENDING
        GlassesDispatchFailure.DEVICE_BUSY -> VoicePrompt.FAIL_BUSY
        GlassesDispatchFailure.NO_FILE -> VoicePrompt.FAIL_NO_FILE
        GlassesDispatchFailure.INVALID_FILE -> VoicePrompt.FAIL_FILE
        GlassesDispatchFailure.OVER_CAPACITY -> VoicePrompt.FAIL_SIZE
        GlassesDispatchFailure.LOW_BATTERY -> VoicePrompt.FAIL_LOW_BATTERY
        GlassesDispatchFailure.ERASE_FAILED -> VoicePrompt.FAIL_ERASE
        // A copy failure and a transfer failure sound the same to the user.
        GlassesDispatchFailure.COPY_FAILED,
        GlassesDispatchFailure.TRANSFER_FAILED,
            -> VoicePrompt.FAIL_SEND
    }
}
