/*
 * Pairs a paired device record with its resolved PairedState.
 */
package com.fenranix.cuso4__v1.ui.device

import com.fenranix.cuso4__v1.ble.PairedDevice

data class PairedDeviceRow(
    val record: PairedDevice,
    val state: PairedState
)
