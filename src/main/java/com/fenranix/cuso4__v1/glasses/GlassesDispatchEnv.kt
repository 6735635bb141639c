package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.util.CuPlayResult
import java.io.File

/** Platform operations the dispatch gate needs. */
interface GlassesDispatchEnv {
    fun requestLocalDispatch(): ConnectionArbiter.LocalDispatch
    fun latestFile(): File?
    fun validate(file: File): Boolean
    /**
     * Both may return null, and GlassesDispatchGate keeps them as nullable fields.
     */
    fun capacityBytes(): Long?
    fun batteryPercent(): Int?
    /** Copies [source] to a snapshot file. */
    fun copySnapshot(source: File): File?
    /** Deletes a [snapshot] copy. */
    fun deleteSnapshot(snapshot: File)
    suspend fun play(file: File): CuPlayResult
}
