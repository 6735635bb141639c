package com.velsario.cuso4.contract

import android.os.IBinder
import android.os.RemoteException

/**
 * A reusable death-watch for one remote [IBinder]; [onDeath] fires at most once per watched binder.
 *
 * Register it on the remote interface we hold: if that binder dies the peer's process is gone.
 *
 * [onDeath] runs on the binder thread that observed the death, so it should kick work to a
 * background thread rather than block. [watch] returns false when the binder is null, so callers
 * never need to guard it.
 */
class BinderDeathWatcher(
    private val tag: String = "binder",
    private val onDeath: (tag: String) -> Unit,
) {
    private val lock = Any()
    private var target: IBinder? = null

    /**
     * One recipient instance is reused for every link, so unlinkToDeath always finds the same
     * object that linkToDeath registered.
     */
    private val recipient = IBinder.DeathRecipient {
        // The flag is taken under the lock, but onDeath runs after it is released, so a slow
        // callback never blocks watch or unwatch on other threads.
        val fire: Boolean
        synchronized(lock) {
            // fire the callback only if we were still watching; a death after unwatch() is ignored,
            // and so is a late death of an earlier binder while a live one is watched
            val t = target
            fire = t != null && !t.isBinderAlive
            // Clearing target here keeps onDeath to at most one call, and lets a later watch of
            // the same binder link again.
            if (fire) target = null
        }
        if (fire) onDeath(tag)
    }

    /** Starts watching [binder]. Returns true once a watch is registered (false on null/race). */
    fun watch(binder: IBinder?): Boolean {
        if (binder == null) return false
        synchronized(lock) {
            // This is an identity check, so watching the same binder again never adds a second
            // link.
            if (target === binder) return true           // already watching this exact binder
            // Any earlier binder is unlinked first, so at most one binder is watched at a time.
            unwatchLocked()
            return try {
                binder.linkToDeath(recipient, 0)
                // target is set only after a successful link, so a failed link leaves nothing
                // watched.
                target = binder
                true
            } catch (_: RemoteException) {
                false                                     // died in the registration race
            }
        }
    }

    /** Stops watching; safe to call when not watching or after the watched binder died. */
    fun unwatch(): Boolean {
        synchronized(lock) { return unwatchLocked() }
    }

    val isWatching: Boolean
        get() = synchronized(lock) { target != null }

    private fun unwatchLocked(): Boolean {
        val t = target ?: return false
        // target is cleared before the unlink, so the watcher reads as not watching even when
        // unlink throws.
        target = null
        return try {
            t.unlinkToDeath(recipient, 0)
            true
        } catch (_: RemoteException) {
            false
        }
    }
}
