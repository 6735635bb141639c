/*
 * Forwards glasses actions to the app's BLE client and connection arbiter; any exception yields
 * false.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.ble.ProtocolHelper

class AppGlassesDeviceActions(private val app: CUSO4Application) : GlassesDeviceActions {

    override fun pauseResume(pause: Boolean): Boolean = runCatching {
        // Pause writes 0 and resume writes 1; the result is the connection state after the write,
        // not an acknowledgement.
        app.bleClient.write(ProtocolHelper.makePauseResume(if (pause) 0 else 1))
        app.bleClient.isConnected()
    }.getOrDefault(false)

    override fun switchDevice(mac: String): Boolean = runCatching {
        app.connectionArbiter.requestUserConnect(mac).accepted
    }.getOrDefault(false)
}
