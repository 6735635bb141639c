/*
 * Lists the intents a voice command can carry, from switching and brightness to capture, send and
 * confirm actions; VoiceParseResult.Clarify defaults to UNKNOWN.
 */
package com.fenranix.cuso4__v1.glasses.voice

/** 语音意图定义。 */
enum class VoiceIntent {
    SWITCH_CURRENT,
    SWITCH_INDEX,
    SWITCH_PREV,
    SWITCH_NEXT,
    PAUSE,
    RESUME,
    BRIGHTNESS_SET,
    BRIGHTNESS_UP,
    BRIGHTNESS_DOWN,
    BACKLIGHT_ON,
    BACKLIGHT_OFF,
    ROTATE,
    PHOTO,
    CAPTURE_MODE,
    GENERATE,
    SEND,
    PHOTO_SEND,
    PHOTO_GENERATE,
    GENERATE_SEND,
    SLEEP,
    WAKE,
    STATUS,
    CONFIRM,
    CANCEL,
    UNKNOWN
}
