package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import java.io.File

/** What the gate observed while validating a dispatch. */
data class GlassesDispatchGate(
    val dispatch: ConnectionArbiter.LocalDispatch,
    val file: File?,
    val valid: Boolean,
    val sizeBytes: Long,
    val capacityBytes: Long?,
    val batteryPercent: Int?,
)
