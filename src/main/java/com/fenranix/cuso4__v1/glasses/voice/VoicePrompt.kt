/*
 * Names the prompts the voice feature can speak, grouped as clarifying questions, success
 * confirmations, status read-back and failures; the enum holds only identifiers, with no text or
 * parameters. Ordinal values and natural ordering follow declaration order, so inserting or
 * reordering entries shifts them.
 */
package com.fenranix.cuso4__v1.glasses.voice

/**
 * Identifier of a voice prompt.
 */
enum class VoicePrompt {
    // Clarifications
    ASK_BRIGHTNESS,
    ASK_DEVICE,
    ASK_ROTATION,
    ASK_PLAY_STATE,
    ASK_BACKLIGHT,
    ASK_TARGET,
    ASK_AGAIN,
    CONFIRM_SEND,
    CANCELLED,

    // Success confirmations
    DONE_BRIGHTNESS,
    DONE_BRIGHTNESS_UP,
    DONE_BRIGHTNESS_DOWN,
    DONE_BACKLIGHT_ON,
    DONE_BACKLIGHT_OFF,
    DONE_ROTATION,
    DONE_PAUSE,
    DONE_RESUME,
    DONE_SWITCHING,
    DONE_ALREADY_CURRENT,
    DONE_PHOTO,
    DONE_MODE_SINGLE,
    DONE_MODE_MULTI,
    DONE_GENERATE,
    DONE_SENDING,
    DONE_SENT,
    DONE_SLEEP,
    DONE_WAKE,

    // Status read-back
    STATUS_ONLINE_PLAYING,
    STATUS_ONLINE_PAUSED,
    STATUS_OFFLINE,
    STATUS_CONNECTED,

    // Failures
    FAIL_NOT_CONNECTED,
    FAIL_BUSY,
    FAIL_GENERIC,
    FAIL_NO_FILE,
    FAIL_NO_QUEUE,
    FAIL_SEND,
    FAIL_NOT_READY,
    FAIL_CAPTURE,
    FAIL_ALREADY_RUNNING,
    FAIL_NO_PHOTO,
    FAIL_GENERATE,
    FAIL_ERASE,
    FAIL_FILE,
    FAIL_SIZE,
    FAIL_LOW_BATTERY,
    FAIL_TRANSFER_BUSY,
    FAIL_REMOTE_BUSY,
    FAIL_SENDING
}
