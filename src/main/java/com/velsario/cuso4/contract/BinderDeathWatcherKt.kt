@file:JvmName("BinderDeathWatcherKt")

package com.velsario.cuso4.contract

import android.os.IBinder
import android.os.RemoteException

/**
 * Binder death watcher recipes.
 *
 * Both sides hold a callback interface in another process. Register a DeathRecipient on the
 * binder we depend on so death is learned in milliseconds instead of waiting for a heartbeat
 * timeout.
 *
 * `linkToDeath` and `unlinkToDeath` may both throw [RemoteException] when the peer is already
 * dead; we treat that as "nothing to do", never as a crash.
 */

/** Register [recipient] on [binder]. Returns true on success, false if the peer is already dead. */
fun linkToDeathQuietly(binder: IBinder?, recipient: IBinder.DeathRecipient): Boolean {
    // A null binder gets the same false as a dead peer, so callers need no separate null check.
    if (binder == null) return false
    return try {
        // Flags 0 is the only value used for both link and unlink here.
        binder.linkToDeath(recipient, 0)
        true
    } catch (_: RemoteException) {
        false
    }
}

/** Unregister [recipient] from [binder]. Returns true on success, false if already dead. */
fun unlinkToDeathQuietly(binder: IBinder?, recipient: IBinder.DeathRecipient): Boolean {
    // Null returns false without touching the binder.
    if (binder == null) return false
    return try {
        binder.unlinkToDeath(recipient, 0)
        true
    } catch (_: RemoteException) {
        false
    }
}
