/*
 * Default per-operation timeouts: 30 seconds to connect, 10 for a photo and 5 for a custom
 * command.
 */
package com.qualerix.cxr.session

data class SessionTimeouts(
    val connectTimeoutMs: Long = 30_000L,
    val takePhotoTimeoutMs: Long = 10_000L,
    val customCmdTimeoutMs: Long = 5_000L
)
