package com.fenranix.cuso4__v1.ble

import com.fenranix.cuso4__v1.util.DeviceVerifier

/**
 * 远程统计 / 远程绑定的 BLE 目标解析。
 *
 * 设备查找以 **SN** 为标识，MAC 只是连接令牌。
 * 本工具把"用户输入的 SN + 当前已连设备 + 持久配对缓存"融合成一个确定的 MAC，供上层直接发命令。
 */
object RemoteTargets {

    /**
     * 按优先级解析远程目标 MAC；解析不到返回 null。
     *
     *  1. 用户输入的 SN **就是当前已连设备的 SN** → 直接用当前 MAC（无需查缓存）。
     *  2. 持久配对缓存里首个 [PairedDevice.sn] 命中项 → 其 MAC（非空时）。
     *  3. 兜底：首个 sn<=0 且广播名解析出的 SN 命中的配对项 → 其 MAC（非空时）。
     *
     * 广播 SN 由 [DeviceVerifier.broadcastSnOf] 取得。
     */
    fun resolveMac(
        records: List<PairedDevice>,
        sn: Long,
        connectedMac: String?,
        connectedSn: Long?,
    ): String? {
        // A non-positive SN counts as "no SN", so it can never match a cached record whose sn is 0
        // or negative.
        if (sn <= 0) return null
        if (connectedSn != null && connectedSn == sn
            && !connectedMac.isNullOrBlank()
        ) return connectedMac.trim()
        records.firstOrNull { it.sn == sn }?.mac?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        // The fallback only looks at records with no stored SN. A record with a positive SN can
        // only match in the previous step.
        records.firstOrNull {
            it.sn <= 0 && DeviceVerifier.broadcastSnOf(it.name) == sn
        }?.mac?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }
}
