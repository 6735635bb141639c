package com.velsario.cuso4.contract

import android.os.IBinder
import android.os.RemoteException

/**
 * Actively probes whether a remote IBinder's process is still alive.
 *
 * Besides `isBinderAlive`, the peer is also `pingBinder()`-ed as a real transaction check.
 */
object BinderLiveness {
    /** True only if [binder] reports alive AND a live ping to it round-trips successfully. */
    @JvmStatic
    fun isAlive(binder: IBinder?): Boolean {
        if (binder == null) return false
        return try {
            // && short-circuits, so a binder already reported dead is never pinged.
            binder.isBinderAlive && binder.pingBinder()
        } catch (_: RemoteException) {
            false
        }
    }
}
