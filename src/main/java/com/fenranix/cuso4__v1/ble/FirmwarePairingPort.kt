package com.fenranix.cuso4__v1.ble

/**
 * 固件侧配对操作：固件撤销配对与移除系统绑定两条独立通道。
 */
interface FirmwarePairingPort {
    /** 0x12 撤销：按 MAC 向固件侧发起撤销，应答 status=0 视为成功。未匹配/无应答返回 false。 */
    fun forgetDevice(mac: String): Boolean

    /** 移除系统绑定。失败返回 false 不抛异常。 */
    fun removeBond(mac: String): Boolean
}
