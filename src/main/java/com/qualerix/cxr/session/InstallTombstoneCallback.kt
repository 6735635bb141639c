/*
 * Implements IGlassAppCbk so that every glass app callback is dropped; only an install result
 * leaves a trace, as a warning log carrying its success flag.
 */
package com.qualerix.cxr.session

import android.util.Log
import com.qualerix.cxr.link.callbacks.IGlassAppCbk

internal class InstallTombstoneCallback : IGlassAppCbk {
    /**
     * The empty bodies make resume, open, query, stop and uninstall results no-ops.
     */
    override fun onGlassAppResume(resume: Boolean) { }
    override fun onInstallAppResult(success: Boolean) {
        Log.w("CxrSessionV1_1", "install callback arrived after abort/close, ignoring (success=$success)")
    }
    override fun onOpenAppResult(success: Boolean) { }
    override fun onQueryAppResult(installed: Boolean) { }
    override fun onStopAppResult(success: Boolean) { }
    override fun onUnInstallAppResult(success: Boolean) { }
}
