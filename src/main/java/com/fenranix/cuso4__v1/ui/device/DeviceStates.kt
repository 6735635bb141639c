/*
 * Derives a paired device's state from discovery, connection, group and remote-execution flags,
 * then maps each state to its subtitle string, primary action and permission checks.
 */
package com.fenranix.cuso4__v1.ui.device

import com.fenranix.cuso4__v1.R

object DeviceStates {
    /**
     * Order matters, since group checks run first and override connection. For example,
     * groupManaged and connected but not executing gives S5 if undiscovered and S4 if discovered.
     */
    fun resolve(
        discovered: Boolean,
        connected: Boolean,
        groupManaged: Boolean,
        remoteExecuting: Boolean
    ): PairedState = when {
        groupManaged && connected && remoteExecuting -> PairedState.S6
        groupManaged && !discovered -> PairedState.S5
        groupManaged -> PairedState.S4
        connected -> PairedState.S3
        discovered -> PairedState.S2
        else -> PairedState.S1
    }

    fun subtitleRes(state: PairedState): Int = when (state) {
        PairedState.S1 -> R.string.device_state_s1_not_found
        PairedState.S2 -> R.string.device_state_s2_available
        PairedState.S3 -> R.string.device_state_s3_connected
        PairedState.S4 -> R.string.device_state_s4_group_managed
        PairedState.S5 -> R.string.device_state_s5_group_offline
        PairedState.S6 -> R.string.device_state_s6_remote_executing
    }

    fun primaryAction(state: PairedState): PairedAction = when (state) {
        PairedState.S1 -> PairedAction.SCAN
        PairedState.S2 -> PairedAction.CONNECT
        PairedState.S3 -> PairedAction.DISCONNECT
        PairedState.S4, PairedState.S5 -> PairedAction.LEAVE_GROUP
        PairedState.S6 -> PairedAction.NONE
    }

    /**
     * isReadOnly and canDelete split the states into S4 to S6 versus S1 to S3.
     */
    fun isReadOnly(state: PairedState): Boolean = state == PairedState.S4 || state == PairedState.S5 || state == PairedState.S6

    fun canDelete(state: PairedState): Boolean = state == PairedState.S1 || state == PairedState.S2 || state == PairedState.S3

    /**
     * Narrower than canDelete, because S1 can be deleted but allows no local control.
     */
    fun localControlAllowed(state: PairedState): Boolean = state == PairedState.S2 || state == PairedState.S3
}
