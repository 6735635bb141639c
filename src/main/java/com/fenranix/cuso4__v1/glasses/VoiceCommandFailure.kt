/*
 * Ways a voice command attempt can end without a usable command.
 */
package com.fenranix.cuso4__v1.glasses

enum class VoiceCommandFailure {
    TIMEOUT,
    NO_TEXT,
    /** Recognition failed. */
    ERROR,
}
