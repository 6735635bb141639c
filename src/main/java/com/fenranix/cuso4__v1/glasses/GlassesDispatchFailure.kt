/*
 * Names the reasons a glasses dispatch is refused or fails; each one maps to a voice prompt.
 */
package com.fenranix.cuso4__v1.glasses

enum class GlassesDispatchFailure {
    NOT_CONNECTED,
    TRANSFER_BUSY,
    REMOTE_BUSY,
    NO_FILE,
    INVALID_FILE,
    OVER_CAPACITY,
    LOW_BATTERY,
    COPY_FAILED,
    ERASE_FAILED,
    TRANSFER_FAILED,
    DEVICE_BUSY,
    ALREADY_SENDING,
}
