/*
 * Adapts a BLEClient to FirmwarePairingPort: the client supplies connection state, the last
 * connected address, the pairing request–reply exchange and device lookup. Addresses are trimmed
 * first, and upper-cased for the connection match, and every exit returns a Boolean after a log
 * line saying why.
 */
package com.fenranix.cuso4__v1.ble

import android.bluetooth.BluetoothDevice
import android.util.Log

/**
 * 固件侧配对端口的蓝牙实现：
 * - [forgetDevice]：仅对当前已连接的目标设备发送配对命令并等待应答。
 * - [removeBond]：反射调用 [BluetoothDevice] 的 removeBond，失败返回 false 不抛。
 */
class BleFirmwarePairingPort(
    private val bleClient: BLEClient
) : FirmwarePairingPort {

    override fun forgetDevice(mac: String): Boolean {
        val target = mac.trim().uppercase()
        if (target.isEmpty()) return false
        val current = bleClient.lastConnectedMac?.trim()?.uppercase()
        val connected = bleClient.isConnected() && current == target
        if (!connected) {
            Log.d(TAG, "忘记设备跳过：当前连接=${current ?: "无"}, 目标=$target")
            return false
        }
        // A null reply means nothing arrived within 300 ms; only status OK counts as accepted.
        val reply = bleClient.sendPairingCommandAndAwaitReply(BLEConstants.PAIRING_SUB_FORGET, 300)
        if (reply == null) {
            Log.w(TAG, "忘记设备无应答（300ms 内未收到 0x13）")
            return false
        }
        val accepted = reply.status == BLEConstants.PAIRING_STATUS_OK
        Log.d(TAG, "忘记设备应答: status=${reply.status}, pairing=${reply.pairing}, bond_count=${reply.bondCount}, accepted=$accepted")
        return accepted
    }

    override fun removeBond(mac: String): Boolean {
        val trimmed = mac.trim()
        if (trimmed.isEmpty()) return false
        val device = bleClient.getRemoteDevice(trimmed) ?: run {
            Log.d(TAG, "移除系统绑定跳过：无法解析地址 $trimmed")
            return false
        }
        return try {
            // No bond on this phone already matches the wanted end state, so this returns true.
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, "移除系统绑定跳过：$trimmed 本机无绑定")
                return true
            }
            // removeBond is not public BluetoothDevice API, so it is found by name; any reflection
            // error lands in the catch and returns false.
            val method = device.javaClass.getMethod("removeBond")
            val ok = (method.invoke(device) as? Boolean) ?: false
            Log.d(TAG, "移除系统绑定: $trimmed => $ok")
            ok
        } catch (t: Throwable) {
            Log.w(TAG, "移除系统绑定失败: ${t.javaClass.simpleName}")
            false
        }
    }

    companion object {
        private const val TAG = "BlePairingPort"
    }
}
