/*
 * Pure, stateless decisions derived from the listen switch, service state and platform permission
 * flags.
 */
package com.fenranix.cuso4__v1.glasses

/** 保活相关的纯判定。 */
object GlassesKeepAlivePolicy {
    /**
     * The switch is checked first: (false, true) gives OFF, and (true, false) gives
     * FOREGROUND_ONLY, the case degraded reports as true.
     */
    fun listenMode(listenEnabled: Boolean, serviceRunning: Boolean): GlassesListenMode = when {
        !listenEnabled -> GlassesListenMode.OFF
        serviceRunning -> GlassesListenMode.BACKGROUND
        else -> GlassesListenMode.FOREGROUND_ONLY
    }

    fun steps(status: GlassesKeepAliveStatus, oemReminderAcknowledged: Boolean): List<GlassesKeepAliveStep> =
        buildList {
            if (!status.notificationsGranted) add(GlassesKeepAliveStep.NOTIFICATION)
            if (!status.batteryUnrestricted) add(GlassesKeepAliveStep.BATTERY)
            if (!oemReminderAcknowledged) add(GlassesKeepAliveStep.OEM)
        }

    /**
     * The OEM acknowledgement is ignored here, so this can be false while steps still returns OEM.
     */
    fun needsGuide(status: GlassesKeepAliveStatus): Boolean = !status.notificationsGranted || !status.batteryUnrestricted

    fun degraded(listenEnabled: Boolean, serviceRunning: Boolean): Boolean = listenEnabled && !serviceRunning
}
