/*
 * Helpers for Binder calls. withTimeout runs a call on its own daemon thread and waits for a
 * bounded time, codeOf maps the resulting exception to an ErrorCode, and isAlive checks a binder
 * before it is used.
 */
package com.velsario.cuso4.contract

import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object RemoteCall {

    @JvmStatic
    fun <T> withTimeout(timeoutMs: Long, call: () -> T): T {
        require(timeoutMs > 0) { "timeoutMs must be > 0" }
        val task = FutureTask {
            call()
        }
        // Each call gets a new daemon thread, so a stuck call cannot keep the process from
        // exiting.
        Thread(task, "contract-remote-call").apply {
            isDaemon = true
            start()
        }
        return try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            task.cancel(true)
            throw RemoteTimeoutException(timeoutMs, e)
        } catch (e: InterruptedException) {
            task.cancel(true)
            // Restores the caller's interrupt flag before the wait is reported as a timeout.
            Thread.currentThread().interrupt()
            throw RemoteTimeoutException(timeoutMs, e)
        } catch (e: ExecutionException) {
            // Rethrows the call's own exception, so codeOf sees, for example, a
            // DeadObjectException rather than the wrapper.
            throw e.cause ?: e
        }
    }

    @JvmStatic
    fun codeOf(throwable: Throwable): ErrorCode = when (throwable) {
        is RemoteTimeoutException -> ErrorCode.TIMEOUT
        is DeadObjectException -> ErrorCode.BINDER_DEAD
        is RemoteException -> ErrorCode.REMOTE_EXCEPTION
        else -> ErrorCode.INTERNAL
    }

    @JvmStatic
    fun isAlive(binder: IBinder?): Boolean {
        if (binder == null) return false
        return try {
            binder.isBinderAlive && binder.pingBinder()
        } catch (_: RemoteException) {
            false
        }
    }
}
