/*
 * Implements FirmwarePairingPort with no effects; both calls always report false.
 */
package com.fenranix.cuso4__v1.ble

/**
 * 无操作实现：两项操作都直接返回 false。
 */
object NoopFirmwarePairingPort : FirmwarePairingPort {
    override fun forgetDevice(mac: String): Boolean = false
    override fun removeBond(mac: String): Boolean = false
}
