/*
 * Storage for the paired list: the registry loads it once and saves it after each change.
 */
package com.fenranix.cuso4__v1.ble

interface PairedDeviceRepository {
    fun load(): List<PairedDevice>
    fun save(records: List<PairedDevice>)
}
