/*
 * Turns a sampled FactsInput into a protocol DeviceFacts snapshot. It copies scalar fields, clamps
 * percentages and device states, works out the latest file's age, and converts the latest CU
 * through toCuMeta, which callers may also use directly. It holds no state between calls.
 */
package com.fenranix.cuso4__v1.extension

import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.CuMeta
import com.velsario.cuso4.contract.DeviceFacts
import com.velsario.cuso4.contract.DeviceRow
import com.velsario.cuso4.contract.ErrorCode

/**
 * 扩展协议快照构造器
 *
 * 把采样好的 [FactsInput] 转为协议 [DeviceFacts] 快照。本类只取数/组装，
 * 不读写文件（CuMeta 的 path 恒空）。
 *
 * 关键口径：
 * - [toCuMeta]：latestCu 非空 → `CuMeta.present=true`；
 *   为空 → [ContractDefaults.emptyCuMeta]。
 * - [build]：seq 由调用方传入；`generated=(latestCu!=null)`；
 *   `latestFileAgeSec=(now>updatedAt) ? (now-updatedAt)/1000 : -1`。
 * - devices 上限 32：超出截断。
 * - 逐设备 batteryPercent / groupManaged / remoteExecuting 恒为 -1 / false / false。
 *
 * 纯函数、无状态。
 */
object HostFactsBuilder {

    fun build(input: FactsInput, seq: Long, nowMs: Long): DeviceFacts {
        val facts = DeviceFacts()
        facts.seq = seq
        facts.generatedAtMs = nowMs

        facts.connected = input.connected
        facts.currentName = input.currentName
        facts.currentMac = input.currentMac
        facts.batteryPercent = input.batteryPercent
        facts.charging = input.charging
        // The boolean is encoded as 1 or 0.
        facts.lowBattery = if (input.lowBattery) 1 else 0
        facts.temperatureC = input.temperatureC
        facts.playState = input.playState
        facts.brightnessPercent = input.brightnessPercent

        facts.generating = input.generating
        // 钳制 0..100
        facts.generatePercent = input.generatePercent.coerceIn(0, 100)
        // This reflects only whether a latest CU exists, not the generating flag.
        facts.generated = input.latestCu != null
        facts.transferring = input.transferring
        facts.transferPercent = input.transferPercent.coerceIn(0, 100)
        facts.sent = input.sent
        val cu = input.latestCu
        // The age is in whole seconds. For example, nowMs 10500 with updatedAtMs 4000 gives 6500 /
        // 1000 = 6. A missing CU, or a timestamp at or after now, gives -1.
        facts.latestFileAgeSec = if (cu != null && nowMs > cu.updatedAtMs) {
            ((nowMs - cu.updatedAtMs) / 1000L).toInt().coerceAtLeast(0)
        } else {
            -1
        }
        facts.latestCu = toCuMeta(cu)

        facts.queueSize = input.queueSize
        facts.queueCapacity = input.queueCapacity
        facts.queueBlocked = input.queueBlocked
        facts.queuePortAvailable = input.queuePortAvailable

        facts.groupManagedCount = input.groupManagedCount
        // Rows past Contract.MAX_DEVICES are dropped, and the first ones are kept in input order.
        facts.devices = input.rows.take(Contract.MAX_DEVICES).map { r ->
            DeviceRow().apply {
                index = r.index
                mac = r.mac
                name = r.name
                // A serial of zero or below becomes null instead of a number string.
                sn = if (r.sn > 0) r.sn.toString() else null
                // State is forced into 1..6, so 0 becomes 1 and 9 becomes 6.
                state = r.state.coerceIn(1, 6)
                connected = r.connected
                // 逐设备电量/组管/远端执行不采集，置为默认值
                batteryPercent = -1
                groupManaged = false
                remoteExecuting = false
            }
        }.toTypedArray()
        return facts
    }

    /**
     * A null CU gives the contract's empty meta. Otherwise present is true, records and duration
     * are zero, and valid means only that the size is positive.
     */
    fun toCuMeta(cu: FactsCu?): CuMeta {
        if (cu == null) return ContractDefaults.emptyCuMeta()
        return CuMeta().apply {
            present = true
            displayName = cu.displayName
            path = ""                       // 协议面不暴露本地路径
            sizeBytes = cu.sizeBytes
            updatedAtMs = cu.updatedAtMs
            records = 0
            durationMs = 0L
            valid = cu.sizeBytes > 0L
            source = cu.source
            generator = null
            errorCode = ErrorCode.OK.code
        }
    }
}
