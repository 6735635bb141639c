package com.fenranix.cuso4__v1.glasses

/**
 * IDLE listens for neither the wake word nor a command.
 */
enum class VoicePipelineState {
    IDLE,
    /** Waiting for the wake word. */
    LISTENING,
    /** Wake word heard; wait for command phrase. */
    COMMAND,
}
