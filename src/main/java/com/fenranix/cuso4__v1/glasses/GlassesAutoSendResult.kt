/*
 * Every end state of one auto-send attempt; GlassesAutoSendPolicy maps each one to a log line and
 * possibly a notice.
 */
package com.fenranix.cuso4__v1.glasses

internal enum class GlassesAutoSendResult {
    SENT,
    OFF,
    NO_FILE,
    NO_DEVICE,
    TRANSFER_BUSY,
    REMOTE_BUSY,
    SENDING,
    LOW_BATTERY,
    FILE_INVALID,
    OVER_CAPACITY,
    ERASE_FAILED,
    SEND_FAILED,
    GENERATION_FAILED,
    NOT_WIRED,
    NOT_READY,
}
