/*
 * Unchecked exception recording the timeout that a remote call exceeded.
 */
package com.velsario.cuso4.contract

class RemoteTimeoutException(
    val timeoutMs: Long,
    cause: Throwable? = null,
) : RuntimeException("remote call timeout after ${timeoutMs}ms", cause)
