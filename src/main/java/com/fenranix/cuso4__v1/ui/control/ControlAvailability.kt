/*
 * Turns the connection, pause and refresh flags into one State saying which controls are enabled
 * and whether the connect guide shows.
 */
package com.fenranix.cuso4__v1.ui.control

object ControlAvailability {

    data class State(
        val brightnessEnabled: Boolean,
        val backlightEnabled: Boolean,
        val rotationEnabled: Boolean,
        val pauseEnabled: Boolean,
        val resumeEnabled: Boolean,
        val getBatteryEnabled: Boolean,
        val refreshStatusEnabled: Boolean,
        val queryStatsEnabled: Boolean,
        val firmwareUpdateEnabled: Boolean,
        val showConnectGuide: Boolean
    )

    /**
     * While disconnected every control is off and only the guide shows; while connected exactly
     * one of pause and resume is on, and refresh stays off during a refresh.
     */
    fun resolve(
        connected: Boolean,
        paused: Boolean,
        refreshing: Boolean = false
    ) = State(
        brightnessEnabled = connected,
        backlightEnabled = connected,
        rotationEnabled = connected,
        pauseEnabled = connected && !paused,
        resumeEnabled = connected && paused,
        getBatteryEnabled = connected,
        refreshStatusEnabled = connected && !refreshing,
        queryStatsEnabled = connected,
        firmwareUpdateEnabled = connected,
        showConnectGuide = !connected
    )
}
