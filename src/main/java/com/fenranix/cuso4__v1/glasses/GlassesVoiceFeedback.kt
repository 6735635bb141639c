/*
 * Turns voice-path outcomes into string resource ids, leaving the actual text to be resolved later
 * by a renderer. The fixed notices for recognizing, recognized (ran or pending) and failed return
 * bare ids. resultLine and promptLine both go through promptRes to wrap a prompt in a Line; only
 * resultLine passes on the result's args to fill format strings. RECOGNIZING_TTL_MS is 11000 ms,
 * so the recognizing notice stays up for 11 seconds.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.voice.VoiceActionResult
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt

/**
 * What the voice path shows for a result, expressed as string resource ids
 * plus format args, resolved later by the renderer.
 */
object GlassesVoiceFeedback {

    /** How long the transient "recognizing…" notice stays up. */
    const val RECOGNIZING_TTL_MS: Long = 11000L

    /** "Recognizing…" phrase. */
    fun recognizingRes(): Int = R.string.glasses_notice_recognizing

    /** "Recognized" phrase; [executed] selects the variant for a command that
     *  already ran versus one still pending. */
    fun successRes(executed: Boolean): Int =
        if (executed) R.string.glasses_notice_recognized
        else R.string.glasses_notice_recognized_pending

    /** "No result" phrase. */
    fun failureRes(): Int = R.string.glasses_notice_recognize_failed

    /** A resolved [VoiceActionResult] as a phrase id + args. */
    fun resultLine(result: VoiceActionResult): Line =
        Line(promptRes(result.prompt), args = result.args)

    /** A bare [VoicePrompt] without format args. */
    fun promptLine(prompt: VoicePrompt): Line = Line(promptRes(prompt))

    /** One feedback line: a phrase id plus its format args. */
    data class Line(val res: Int, val args: List<Any> = emptyList())

    /**
     * This is the only place a VoicePrompt becomes a resource id. The when is an expression with
     * no else branch, so adding a prompt value will not compile until it is mapped here. Some
     * prompts reuse the panel's own notice strings rather than voice-specific ones.
     */
    private fun promptRes(prompt: VoicePrompt): Int = when (prompt) {
        VoicePrompt.ASK_BRIGHTNESS -> R.string.glasses_voice_ask_brightness
        VoicePrompt.ASK_DEVICE -> R.string.glasses_voice_ask_device
        VoicePrompt.ASK_ROTATION -> R.string.glasses_voice_ask_rotation
        VoicePrompt.ASK_PLAY_STATE -> R.string.glasses_voice_ask_play_state
        VoicePrompt.ASK_BACKLIGHT -> R.string.glasses_voice_ask_backlight
        VoicePrompt.ASK_TARGET -> R.string.glasses_voice_ask_target
        VoicePrompt.ASK_AGAIN -> R.string.glasses_voice_ask_again
        VoicePrompt.CONFIRM_SEND -> R.string.glasses_voice_confirm_send
        VoicePrompt.CANCELLED -> R.string.glasses_voice_cancelled
        // Resources ending in _fmt take format args, which only resultLine supplies. promptLine
        // gives an empty args list, so using it for these prompts leaves their placeholders
        // unfilled.
        VoicePrompt.DONE_BRIGHTNESS -> R.string.glasses_voice_done_brightness_fmt
        VoicePrompt.DONE_BRIGHTNESS_UP -> R.string.glasses_voice_done_brightness_up
        VoicePrompt.DONE_BRIGHTNESS_DOWN -> R.string.glasses_voice_done_brightness_down
        VoicePrompt.DONE_BACKLIGHT_ON -> R.string.glasses_voice_done_backlight_on
        VoicePrompt.DONE_BACKLIGHT_OFF -> R.string.glasses_voice_done_backlight_off
        VoicePrompt.DONE_ROTATION -> R.string.glasses_voice_done_rotation_fmt
        VoicePrompt.DONE_PAUSE -> R.string.glasses_notice_pause_sent
        VoicePrompt.DONE_RESUME -> R.string.glasses_notice_resume_sent
        VoicePrompt.DONE_SWITCHING -> R.string.glasses_notice_switching
        VoicePrompt.DONE_ALREADY_CURRENT -> R.string.glasses_notice_already_current
        VoicePrompt.DONE_PHOTO -> R.string.glasses_voice_done_photo
        VoicePrompt.DONE_MODE_SINGLE -> R.string.glasses_voice_done_mode_single
        VoicePrompt.DONE_MODE_MULTI -> R.string.glasses_voice_done_mode_multi
        VoicePrompt.DONE_GENERATE -> R.string.glasses_voice_done_generate
        VoicePrompt.DONE_SENDING -> R.string.glasses_voice_done_sending
        VoicePrompt.DONE_SENT -> R.string.glasses_voice_done_sent
        VoicePrompt.DONE_SLEEP -> R.string.glasses_voice_done_sleep
        VoicePrompt.DONE_WAKE -> R.string.glasses_voice_done_wake
        // Both status prompts use format strings, so the status text needs args from the result,
        // just as DONE_BRIGHTNESS and DONE_ROTATION do.
        VoicePrompt.STATUS_ONLINE_PLAYING -> R.string.glasses_voice_status_playing_fmt
        VoicePrompt.STATUS_ONLINE_PAUSED -> R.string.glasses_voice_status_paused_fmt
        // STATUS_OFFLINE and FAIL_NOT_CONNECTED both map to glasses_notice_not_connected, so the
        // user sees the same text for either. Splitting them means adding a new resource for one
        // of them.
        VoicePrompt.STATUS_OFFLINE -> R.string.glasses_notice_not_connected
        VoicePrompt.STATUS_CONNECTED -> R.string.glasses_voice_status_connected
        VoicePrompt.FAIL_NOT_CONNECTED -> R.string.glasses_notice_not_connected
        VoicePrompt.FAIL_BUSY -> R.string.glasses_voice_fail_busy
        VoicePrompt.FAIL_GENERIC -> R.string.glasses_notice_action_failed
        VoicePrompt.FAIL_NO_FILE -> R.string.glasses_notice_no_file
        VoicePrompt.FAIL_NO_QUEUE -> R.string.glasses_voice_fail_no_queue
        VoicePrompt.FAIL_SEND -> R.string.glasses_voice_fail_send
        VoicePrompt.FAIL_NOT_READY -> R.string.glasses_voice_fail_not_ready
        VoicePrompt.FAIL_CAPTURE -> R.string.glasses_voice_fail_capture
        VoicePrompt.FAIL_ALREADY_RUNNING -> R.string.glasses_voice_fail_already_running
        VoicePrompt.FAIL_NO_PHOTO -> R.string.glasses_voice_fail_no_photo
        VoicePrompt.FAIL_GENERATE -> R.string.glasses_voice_fail_generate
        VoicePrompt.FAIL_ERASE -> R.string.glasses_voice_fail_erase
        VoicePrompt.FAIL_FILE -> R.string.glasses_voice_fail_file
        VoicePrompt.FAIL_SIZE -> R.string.glasses_voice_fail_size
        // These four failures reuse the panel's notice phrases, so editing those strings also
        // changes the panel's own notices.
        VoicePrompt.FAIL_LOW_BATTERY -> R.string.glasses_notice_low_battery
        VoicePrompt.FAIL_REMOTE_BUSY -> R.string.glasses_notice_remote_busy
        VoicePrompt.FAIL_SENDING -> R.string.glasses_notice_sending_wait
        VoicePrompt.FAIL_TRANSFER_BUSY -> R.string.glasses_notice_transfer_busy
    }
}
