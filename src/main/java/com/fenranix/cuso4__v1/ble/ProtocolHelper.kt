/*
 * Builds and decodes the binary frames of a BLE command protocol, where every frame is a 6-byte
 * big-endian header (command, sequence, payload length, flags) followed by the payload. Each make*
 * builder packs its own payload and hands it to makeFrame, so all outgoing frames share one header
 * layout. Incoming bytes go through parseFrame first, and the payload it returns is then given to
 * the parse* function for that reply type. The object keeps no state, so calls can happen in any
 * order from any thread. Checksums and digests come from the calc* helpers and are passed into
 * builders by the caller.
 */
package com.fenranix.cuso4__v1.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * 协议帧构造/解析/CRC/MD5 + 命令payload编解析。
 *
 * 自研帧格式：CMD(1B) + SEQ(2B) + LEN(2B) + FLAGS(1B) + Payload(N) — 大端序。
 */
object ProtocolHelper {

    /**
     * seq and len are held as unsigned 16-bit values (0..65535) widened to Int, because
     * parseHeader masks them after reading signed shorts.
     */
    data class FrameHeader(val cmd: Byte, val seq: Int, val len: Int, val flags: Byte)

    // 帧工厂/解析器
    fun makeFrame(cmd: Byte, seq: Int, payload: ByteArray, flags: Byte = 0x02): ByteArray {
        /**
         * The payload size is written as the length field, so the frame is always 6 + payload.size
         * bytes. Example: cmd 0x02, seq 0x1234, 3-byte payload gives 02 12 34 00 03 02 followed by
         * the 3 payload bytes, 9 bytes in all.
         */
        val len = payload.size
        val buf = ByteBuffer.allocate(6 + len).order(ByteOrder.BIG_ENDIAN)
        buf.put(cmd)
        /**
         * Only the low 16 bits of seq are kept, so 0x12345 goes out as 0x2345.
         */
        buf.putShort((seq and 0xFFFF).toShort())
        buf.putShort(len.toShort())
        buf.put(flags)
        buf.put(payload)
        return buf.array()
    }

    fun parseHeader(data: ByteArray): FrameHeader? {
        // Anything shorter than a full header is rejected here, so callers never see a partly read
        // header.
        if (data.size < 6) return null
        val buf = ByteBuffer.wrap(data, 0, 6).order(ByteOrder.BIG_ENDIAN)
        return FrameHeader(
            cmd = buf.get(),
            seq = buf.short.toInt() and 0xFFFF,
            len = buf.short.toInt() and 0xFFFF,
            flags = buf.get()
        )
    }

    fun parseFrame(data: ByteArray): Pair<FrameHeader, ByteArray>? {
        val header = parseHeader(data) ?: return null
        // A frame whose declared length runs past the received bytes is treated as incomplete and
        // gives null. Bytes after 6 + len are ignored, not treated as an error.
        if (data.size < 6 + header.len) return null
        val payload = data.copyOfRange(6, 6 + header.len)
        return header to payload
    }

    // 传输命令构造
    fun makeFileHeader(totalSize: Int, md5: ByteArray): ByteArray {
        // The 22 bytes are a 4-byte size, a 16-byte MD5 and 2 reserved bytes. A digest longer than
        // 16 bytes would make the final putShort overflow the buffer and throw
        // BufferOverflowException.
        val payload = ByteArray(22)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(totalSize)
        buf.put(md5)
        buf.putShort(0.toShort()) // reserved
        return makeFrame(0x01, 0, payload)
    }

    /**
     * 0x39 沉浸/无感刷写命令，payload 为空；action 与 allowFirstProgress 目前不编码进帧。
     */
    fun makeImmersive(action: Int, allowFirstProgress: Boolean = true): ByteArray {
        return makeFrame(0x39, 0, byteArrayOf())
    }

    /** 0x3C 无感擦除命令，空 payload。 */
    fun makeImmersiveErase(): ByteArray {
        return makeFrame(0x3C, 0, ByteArray(0))
    }

    /** 0x3B 下发无感头，长度恒为20字节。 */
    fun makeImmersiveHeader(totalSize: Int, md5: ByteArray): ByteArray {
        // With a 16-byte MD5, the 4-byte size exactly fills this buffer. Unlike the 0x01 header,
        // there are no reserved bytes.
        val payload = ByteArray(20)   // Size(4, 大端) + MD5(16)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(totalSize)
        buf.put(md5)
        return makeFrame(0x3B, 0, payload)
    }

    fun parseFileHeader(payload: ByteArray): Triple<Int, ByteArray, Short> {
        // A payload that is too short yields a zero size, a zeroed 16-byte digest and a zero
        // reserved field, not null, so callers must check for those values themselves.
        if (payload.size < 22) return Triple(0, ByteArray(16), 0)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        // Fields are read in the order makeFileHeader wrote them: size, then 16 digest bytes, then
        // the reserved short.
        return Triple(buf.int, ByteArray(16).also { buf.get(it) }, buf.short)
    }

    fun makeDataBlock(seq: Int, appData: ByteArray, crc: Short, flags: Byte = 0x02, cmd: Byte = 0x02): ByteArray {
        // The payload is the application data with its 16-bit CRC appended big-endian. Example: 4
        // data bytes become a 6-byte payload and a 12-byte frame. The CRC is taken as given, not
        // computed here.
        val payload = ByteArray(appData.size + 2)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buf.put(appData)
        buf.putShort(crc)
        return makeFrame(cmd, seq, payload, flags)
    }

    fun parseDataBlock(payload: ByteArray): Pair<ByteArray, Short> {
        // A payload under 2 bytes cannot hold the trailing CRC, so empty data and CRC 0 are
        // returned.
        if (payload.size < 2) return ByteArray(0) to 0
        // Everything except the last two bytes is data, which mirrors the layout written by
        // makeDataBlock.
        val data = payload.copyOf(payload.size - 2)
        val crc = ByteBuffer.wrap(payload, payload.size - 2, 2).order(ByteOrder.BIG_ENDIAN).short
        return data to crc
    }

    // OTA通路
    fun makeOtaHeader(fwSize: Int, version: Short, crc32: Int): ByteArray {
        // The layout is 4-byte firmware size, 2-byte version and 4-byte CRC-32, in that order.
        // parseOtaHeader reads the same order back.
        val payload = ByteArray(10)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(fwSize)
        buf.putShort(version)
        buf.putInt(crc32)
        return makeFrame(0x10, 0, payload)
    }

    fun parseOtaHeader(payload: ByteArray): Triple<Int, Short, Int> {
        // Short input gives an all-zero triple rather than null.
        if (payload.size < 10) return Triple(0, 0, 0)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        return Triple(buf.int, buf.short, buf.int)
    }

    // 控制命令构造
    /**
     * 0x20 擦除命令，payload 为空。
     * totalSize>0 时仅截断到 u32 上限，不写入帧。
     */
    fun makeErase(totalSize: Long? = null): ByteArray {
        val payload = if (totalSize != null && totalSize > 0) {
            val clamped = totalSize.coerceAtMost(0xFFFF_FFFFL)
            byteArrayOf()
        } else {
            ByteArray(0)
        }
        return makeFrame(0x20, 0, payload)
    }
    /**
     * Out-of-range values are clamped, not rejected: brightness 150 is sent as 100, and -5 is sent
     * as 0.
     */
    fun makeSetBrightness(level: Int): ByteArray = makeFrame(0x21, 0, byteArrayOf(level.coerceIn(0, 100).toByte()))
    fun makeGetBattery(): ByteArray = makeFrame(0x22, 0, ByteArray(0))
    fun makePauseResume(action: Int): ByteArray = makeFrame(0x23, 0, byteArrayOf(action.coerceIn(0, 1).toByte()))
    fun makeBacklight(state: Int): ByteArray = makeFrame(0x24, 0, byteArrayOf(state.coerceIn(0, 1).toByte()))
    /**
     * 0x3D 设置信号增强，payload 为空。
     */
    fun makeSetSignalBoost(on: Boolean): ByteArray = makeFrame(0x3D, 0, byteArrayOf())

    /** 0x3E 查询信号增强状态。 */
    fun makeQuerySignalBoost(): ByteArray = makeFrame(0x3E, 0, ByteArray(0))

    /** 0x3E 回包 payload 1B：0=未开启 / 非0=已开启。 */
    fun parseSignalBoostReply(payload: ByteArray): Boolean? {
        // An empty reply carries no state, so null separates "unknown" from "off".
        if (payload.size == 0) return null
        return payload[0] != 0.toByte()
    }
    /**
     * The direction is clamped to 0..3, the same range that parseStatusFlags reads back from bits
     * 6-7.
     */
    fun makeSetRotation(direction: Int): ByteArray = makeFrame(0x2B, 0, byteArrayOf(direction.coerceIn(0, 3).toByte()))
    fun makeQueryStatus(): ByteArray = makeFrame(0x26, 0, ByteArray(0))
    fun makeQueryFwVersion(): ByteArray = makeFrame(0x28, 0, ByteArray(0))

    /** 读取存储配置（空 payload）→ 回 10B */
    fun makeQueryStorage(): ByteArray = makeFrame(0x2D, 0, ByteArray(0))

    data class StorageReply(val userAreaBytes: Long, val flashTotalBytes: Long, val tier: BLEConstants.GenTier)

    fun parseStorageReply(payload: ByteArray): StorageReply? {
        // Only an exact 10-byte reply is accepted. Bytes 0-3 and 4-7 are unsigned 32-bit sizes,
        // byte 8 is the tier code, and byte 9 is not read.
        if (payload.size != 10) return null
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        val userArea = buf.getInt(0).toLong() and 0xFFFFFFFFL
        val flashTotal = buf.getInt(4).toLong() and 0xFFFFFFFFL
        // userAreaBytes必须>0，否则直接无效
        if (userArea <= 0) return null
        // A tier code that GenTier.fromTierCode does not map to a tier makes the whole reply null.
        val tier = BLEConstants.GenTier.fromTierCode(payload[8].toInt() and 0xFF) ?: return null
        return StorageReply(userArea, flashTotal, tier)
    }

    /** 查询统计 */
    fun makeQueryStats(): ByteArray = makeFrame(0x2F, 0, ByteArray(0))

    /** 查询设备信息（空 payload）→ 回 16B */
    fun makeQueryDeviceInfo(): ByteArray = makeFrame(0x32, 0, ByteArray(0))

    /** 设备复位（空 payload）。 */
    fun makeDeviceReset(): ByteArray = makeFrame(0x37, 0, ByteArray(0))

    /** 0x32 回包 payload 16B，结构约定：
     *  [offset 0  size 4 ] u32 大端  序列号
     *  [offset 4  size 1 ] u8        序列号标志
     *  [offset 5  size 1 ] u8        分代档位码
     *  [offset 6  size 1 ] u8        SN是否可用(1=是)
     *  [offset 7  size 1 ] u8        SN是否成功持久化(1=是)
     *  [offset 8  size 4 ] u32 大端  Flash总容量(Byte) */
    data class DeviceInfo(val sn: Long = 0L, val snFlag: Int = 0, val tierCode: Int = 0, val snOk: Boolean = false, val snStoreOk: Boolean = false, val flashTotalBytes: Long = 0L)

    fun parseDeviceInfo(payload: ByteArray): DeviceInfo? {
        // The length must be exactly 16. Bytes 12-15 are not read.
        if (payload.size != 16) return null
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        // Masking with 0xFFFFFFFFL keeps serial numbers of 0x80000000 and above positive in the
        // Long.
        val sn = buf.getInt(0).toLong() and 0xFFFFFFFFL
        return DeviceInfo(
            sn = sn,
            snFlag = payload[4].toInt() and 0xFF,
            tierCode = payload[5].toInt() and 0xFF,
            snOk = (payload[6].toInt() and 0xFF) == 1,
            snStoreOk = (payload[7].toInt() and 0xFF) == 1,
            flashTotalBytes = buf.getInt(8).toLong() and 0xFFFFFFFFL
        )
    }

    /** 0x12 配对/绑定命令帧构造器。 */
    fun makePairingCommand(sub: Byte): ByteArray = makeFrame(0x12, 0, byteArrayOf(sub))

    /** 0x12 ACK payload 解析：Status(1)+Pairing(1)+BondCount(1)。 */
    data class PairingReply(val status: Int = 0, val pairing: Boolean = false, val bondCount: Int = 0)
    fun parsePairingReply(payload: ByteArray): PairingReply? {
        // Only an exact 3-byte reply is accepted. Any non-zero pairing byte counts as true.
        if (payload.size != 3) return null
        return PairingReply(payload[0].toInt() and 0xFF, (payload[1].toInt() and 0xFF) != 0, payload[2].toInt() and 0xFF)
    }

    /** 0x2F 回包 payload 12B 大端：上次/平均/播放/跳过/读/写 6字段各u16。 */
    data class StatsReply(val lastPeriodMs: Int = 0, val avgPeriodMs: Int = 0, val recordsPlayed: Int = 0, val skippedRows: Int = 0, val readKb: Int = 0, val writeKb: Int = 0)

    fun parseStatsReply(payload: ByteArray): StatsReply? {
        /**
         * At least 12 bytes are needed for the six u16 fields, and any extra bytes are ignored.
         * Each field is masked, so 0xFFFF reads as 65535, not -1.
         */
        if (payload.size < 12) return null
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        return StatsReply(
            lastPeriodMs = buf.short.toInt() and 0xFFFF,
            avgPeriodMs = buf.short.toInt() and 0xFFFF,
            recordsPlayed = buf.short.toInt() and 0xFFFF,
            skippedRows = buf.short.toInt() and 0xFFFF,
            readKb = buf.short.toInt() and 0xFFFF,
            writeKb = buf.short.toInt() and 0xFFFF
        )
    }

    fun makeAck(seq: Int, offset: Int): ByteArray {
        val payload = ByteArray(6)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        // Only the low 16 bits of seq are written. The 4-byte offset follows it.
        buf.putShort(seq.toShort())
        buf.putInt(offset)
        return makeFrame(0x04, 0, payload)
    }

    fun makeNack(errorCode: Byte, refSeq: Int): ByteArray {
        val payload = ByteArray(3)
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buf.put(errorCode)
        buf.putShort(refSeq.toShort())
        return makeFrame(0x05, 0, payload)
    }

    // 应答/状态解析
    fun parseAck(payload: ByteArray): Pair<Int, Int> {
        // Short input gives (0, 0). The sequence is read as unsigned, but the offset is read as a
        // signed Int.
        if (payload.size < 6) return 0 to 0
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        return buf.short.toInt() and 0xFFFF to buf.int
    }

    fun parseNack(payload: ByteArray): Pair<Byte, Int> {
        if (payload.size < 3) return 0.toByte() to 0
        // The reference sequence is rebuilt big-endian from bytes 1 and 2. Example: 0x01 0x02
        // gives 258.
        return payload[0] to ((payload[1].toInt() and 0xFF) shl 8 or (payload[2].toInt() and 0xFF))
    }

    /**
     * 电量应答解析：
     * [0..1] AdcRaw(u16 大端) + [2] 百分比 + [3] 充电状态(可选) + [4..5] 温度(°C×10, 有符号, 大端, 可选)
     */
    data class BatteryReply(
        val voltage: Int = 0,        // AdcRaw 原始AD值（字段名保留，值为原始AD值）
        val percentage: Int = 0,
        val chargeStatus: Int = -1,  // -1=未知
        val temperature: Float = Float.NaN // 温度(°C)；哨兵值/缺失/越界=NaN
    )

    fun parseBatteryReply(payload: ByteArray): BatteryReply {
        /**
         * Fewer than 3 bytes leaves every field at its default, so the charge status is -1 and the
         * temperature is NaN.
         */
        if (payload.size < 3) return BatteryReply()
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        // rawVoltage 为原始 AD 值
        val rawVoltage = buf.short.toInt() and 0xFFFF
        val pct = buf.get(2).toInt() and 0xFF
        /**
         * The charge byte is optional. When it is missing, the field stays at -1 so it cannot be
         * confused with a real status of 0.
         */
        val chgStFull = if (payload.size >= 4) payload[3].toInt() and 0xFF else -1
        // [4..5] 2B 大端 T(°C×10)有符号定点 (0x8000=无效哨兵, |T|≥9000 视为越界);缺失=NaN
        val temperature: Float = if (payload.size >= 6) {
            val raw = ((payload[4].toInt() and 0xFF) shl 8) or (payload[5].toInt() and 0xFF)
            // Two's-complement sign extension of the 16-bit value. Example: FF 38 gives raw 65336,
            // then -200, which is -20.0 °C, while 00 FA gives 250, which is 25.0 °C.
            val signed = if (raw > 0x7FFF) raw - 0x10000 else raw
            // The 0x8000 sentinel, and any magnitude of 9000 or more (900 °C), both map to NaN.
            if (raw == 0x8000 || signed <= -9000 || signed >= 9000) Float.NaN else signed / 10f
        } else { Float.NaN }
        return BatteryReply(rawVoltage, pct, chgStFull, temperature)
    }

    data class FwVersionReply(val major: Int = 0, val minor: Int = 0, val patch: Int = 0)

    /** 0x28 查询固件版本 → 回包: [Major,Minor,Patch(可选)] */
    fun parseFwVersionReply(payload: ByteArray): FwVersionReply {
        /**
         * The patch number is optional and defaults to 0, but fewer than 2 bytes gives version
         * 0.0.0.
         */
        if (payload.size < 2) return FwVersionReply()
        return FwVersionReply(
            major = payload[0].toInt() and 0xFF,
            minor = payload[1].toInt() and 0xFF,
            patch = if (payload.size >= 3) payload[2].toInt() and 0xFF else 0
        )
    }

    data class ErrorReportReply(
        val crc16: Int = 0, val flashWrite: Int = 0, val flashVerify: Int = 0,
        val bleNotify: Int = 0, val otaCrc32: Int = 0, val animLoad: Int = 0,
        val fileSize: Int = 0, val seqGaps: Int = 0, val hardFaults: Int = 0
    )

    // 错误统计回包解析，至少9B，各字段 u8：
    // [0]CRC16错误 [1]Flash写失败 [2]FlashVerify失败 [3]BLE通知 [4]OTA CRC32错
    // [5]动画加载失败 [6]文件大小不一致 [7]序列跳号 [8]HardFault次数
    fun parseErrorReport(payload: ByteArray): ErrorReportReply {
        /**
         * Below 9 bytes, all counters are 0. Bytes after index 8 are ignored, and each counter is
         * unsigned, ranging from 0 to 255.
         */
        if (payload.size < 9) return ErrorReportReply()
        return ErrorReportReply(
            crc16 = payload[0].toInt() and 0xFF,
            flashWrite = payload[1].toInt() and 0xFF,
            flashVerify = payload[2].toInt() and 0xFF,
            bleNotify = payload[3].toInt() and 0xFF,
            otaCrc32 = payload[4].toInt() and 0xFF,
            animLoad = payload[5].toInt() and 0xFF,
            fileSize = payload[6].toInt() and 0xFF,
            seqGaps = payload[7].toInt() and 0xFF,
            hardFaults = payload[8].toInt() and 0xFF
        )
    }

    // CRC校验/算法工具
    fun calcCrc16(data: ByteArray): Short {
        // This is the reflected CRC-16 with polynomial 0xA001, initial value 0xFFFF and no final
        // XOR, the same parameters as CRC-16/MODBUS. An empty array returns 0xFFFF.
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                // Each of the 8 shifts drops the low bit, and the polynomial is XORed in only when
                // that bit was 1.
                crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1
            }
        }
        // Results of 0x8000 and above become negative Shorts, but the bit pattern is kept for the
        // big-endian write in makeDataBlock.
        return crc.toShort()
    }

    /**
     * The digest is 16 bytes long, which is the size the file and immersive headers expect.
     */
    fun calcMd5(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)
    /**
     * CRC32.value is an unsigned Long. toInt keeps the low 32 bits, so the result may be negative.
     */
    fun calcCrc32(data: ByteArray): Int = java.util.zip.CRC32().apply { update(data) }.value.toInt()

    /** 状态回包 2B：[0]=status */
    data class StatusReply(val status: Int = 0)
    fun parseStatusReply(payload: ByteArray): StatusReply? {
        // Only an exact 2-byte reply is accepted. Byte 0 is read here, and byte 1 is read by
        // parseStatusFlags from the same payload.
        if (payload.size != 2) return null
        return StatusReply(payload[0].toInt() and 0xFF)
    }

    /**
     * 状态回包 2B，标志位取自 payload[1]:
     * bit0=paused | bit1=charging | bit2=chargeDone | bit3=lowBattery
     * bit4=shuttingDown | bit5=backlightOn | bits6-7=rotation(0-3)
     */
    data class StatusFlags(
        val paused: Boolean = false, val charging: Boolean = false, val chargeDone: Boolean = false,
        val lowBattery: Boolean = false, val shuttingDown: Boolean = false, val backlightOn: Boolean = false,
        val rotation: Int = 0
    )
    fun parseStatusFlags(payload: ByteArray): StatusFlags? {
        if (payload.size != 2) return null
        /**
         * Example: a flags byte of 0xA3 sets paused, charging and backlightOn, and gives rotation
         * 2.
         */
        val s = payload[1].toInt() and 0xFF
        return StatusFlags(
            paused = s and (1 shl 0) != 0,
            charging = s and (1 shl 1) != 0,
            chargeDone = s and (1 shl 2) != 0,
            lowBattery = s and (1 shl 3) != 0,
            shuttingDown = s and (1 shl 4) != 0,
            backlightOn = s and (1 shl 5) != 0,
            rotation = (s shr 6) and 0x03 // bits6-7 rotation(0-3)
        )
    }

    /** 事件 payload：[0]=code [1]=param */
    data class DeviceEvent(val code: Int = 0, val param: Int = 0)
    fun parseEvent(payload: ByteArray): DeviceEvent? {
        /**
         * Extra bytes after the code and param are ignored. Fewer than 2 bytes gives null.
         */
        if (payload.size < 2) return null
        return DeviceEvent(payload[0].toInt() and 0xFF, payload[1].toInt() and 0xFF)
    }
}
