/*
 * Parses Intel HEX text into one contiguous byte image for OTA: parseFile reads the file and hands
 * the text to parse, which validates each record, collects data records as absolute-address chunks
 * until the EOF record, then checks the lowest address and the span against the size limits and
 * lays the chunks into a zero-filled buffer. Every problem is reported as a Result.Fail with a
 * line-numbered reason rather than thrown, and parseFile also turns read exceptions into Fail.
 */
package com.fenranix.cuso4__v1.util

import java.io.File

/**
 * 无依赖 Intel HEX 解析——把本地 app 镜像文件解析成从 0x4000 起的连续字节镜像，供 OTA 升级使用。
 *
 * 基址不是 0x4000 的 hex（如含备份区的原始 MRS hex）会以"基址不符"明确报错。
 */
object IntelHex {

    /** OTA 镜像须从 app 区基址起铺（0x4000）；逐字节拼进缓冲区，间隙补 0。 */
    const val OTA_IMAGE_BASE: Int = 0x4000

    /** OTA 暂存区上限 256KB。 */
    const val OTA_STAGING_LIMIT_BYTES: Int = 256 * 1024

    /** CH586M 应用区上限 432KB。 */
    const val APP_LIMIT_BYTES: Int = 512 * 1024 - 16 * 1024 - 64 * 1024

    class Image(val bytes: ByteArray, val baseAddress: Int) {
        val size: Int get() = bytes.size
    }

    /**
     * Ok carries the image plus the count of data records and the sum of their payload bytes; that
     * sum can differ from the image size when records overlap or leave gaps.
     */
    sealed class Result {
        class Ok(val image: Image, val recordCount: Int, val dataBytes: Int) : Result()
        class Fail(val reason: String) : Result()
    }

    fun parseFile(file: File): Result {
        if (!file.exists()) return Result.Fail("文件不存在: ${file.name}")
        return try {
            parse(file.readText())
        } catch (e: Exception) {
            Result.Fail("读取失败: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun parse(text: String): Result {
        val chunks = mutableListOf<Pair<Int, ByteArray>>()
        // 02/04 记录共用同一个扩展地址，后出现的覆盖前者
        var upper = 0
        var dataBytes = 0
        var records = 0
        var sawEof = false

        // The return@forEachIndexed lines skip to the next line, while the plain returns leave
        // parse itself, because forEachIndexed is inline.
        text.lineSequence().forEachIndexed { idx, raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachIndexed
            // Anything after the EOF record is ignored, not rejected.
            if (sawEof) return@forEachIndexed
            if (!line.startsWith(":")) return Result.Fail("第 ${idx + 1} 行不是以 ':' 开头")
            val hex = line.substring(1)
            if (hex.length % 2 != 0) return Result.Fail("第 ${idx + 1} 行十六进制串长度为奇数")
            val bytes = ByteArray(hex.length / 2)
            for (i in bytes.indices) {
                val hi = hexDigit(hex[i * 2])
                val lo = hexDigit(hex[i * 2 + 1])
                if (hi < 0 || lo < 0) return Result.Fail("第 ${idx + 1} 行含非十六进制字符")
                bytes[i] = ((hi shl 4) or lo).toByte()
            }
            if (bytes.size < 5) return Result.Fail("第 ${idx + 1} 行过短 (少于 5 字节)")
            val count = bytes[0].toInt() and 0xFF
            // 长度必须恰好: 1 byteCount + 2 addr + 1 type + count data + 1 checksum == 5 + count.
            if (bytes.size != 5 + count) {
                return Result.Fail("第 ${idx + 1} 行长度不符: 声明 $count 字节, 实际 ${bytes.size - 5} 字节")
            }
            var sum = 0
            // Every byte including the checksum must sum to 0 modulo 256; for :00000001FF, 0x01 +
            // 0xFF = 0x100 leaves 0.
            for (b in bytes) sum = (sum + (b.toInt() and 0xFF)) and 0xFF
            if (sum != 0) return Result.Fail("第 ${idx + 1} 行校验和不符 (全字节相加应为 0x00, 实际 0x%02X)".format(sum))
            val offset = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
            val type = bytes[3].toInt() and 0xFF
            // bytes slice between type and checksum (length == count once verified above).
            val lineData = bytes.copyOfRange(4, 4 + count)
            when (type) {
                0x00 -> {  // data
                    // The absolute address is the record's 16-bit offset plus the current extended
                    // base.
                    chunks.add((offset + upper) to lineData)
                    records++
                    dataBytes += count
                }
                0x01 -> sawEof = true
                0x02 -> {  // extended segment, 16-byte granularity
                    if (count != 2) return Result.Fail("第 ${idx + 1} 行 02 记录长度必须为 2, 实际 $count")
                    // A segment value of 0x1000 shifted left by 4 gives a base of 0x10000, the
                    // same base a 04 record with 0x0001 gives after shifting by 16.
                    upper = (((lineData[0].toInt() and 0xFF) shl 8) or (lineData[1].toInt() and 0xFF)) shl 4
                }
                0x04 -> {  // extended linear address, 65536-byte granularity
                    if (count != 2) return Result.Fail("第 ${idx + 1} 行 04 记录长度必须为 2, 实际 $count")
                    upper = (((lineData[0].toInt() and 0xFF) shl 8) or (lineData[1].toInt() and 0xFF)) shl 16
                }
                0x03, 0x05 -> { /* CS:IP / EIP start address — ignore */ }
                else -> return Result.Fail("第 ${idx + 1} 行记录类型 0x%02X 不支持".format(type))
            }
        }

        if (!sawEof) return Result.Fail("缺少文件结束记录 (:00000001FF)")
        if (chunks.isEmpty()) return Result.Fail("没有任何数据记录")

        // Base and end come from the lowest start and highest end over all chunks, so records may
        // arrive in any order.
        val base = chunks.minOf { it.first }
        val end = chunks.maxOf { it.first + it.second.size }
        val span = end - base
        if (base != OTA_IMAGE_BASE) {
            return Result.Fail("镜像基址 0x%08X 不是 0x4000（这是 merged/原始 MRS hex 的特征；OTA 只能发 app 镜像）".format(base))
        }
        if (span > OTA_STAGING_LIMIT_BYTES) {
            return Result.Fail("镜像 ${span / 1024}KB 超过 OTA 暂存区上限 ${OTA_STAGING_LIMIT_BYTES / 1024}KB（应用区虽为 ${APP_LIMIT_BYTES / 1024}KB，但暂存区只有 ${OTA_STAGING_LIMIT_BYTES / 1024}KB）")
        }
        if (span > APP_LIMIT_BYTES) {
            return Result.Fail("镜像 ${span / 1024}KB 超过 CH586M 应用区上限 ${APP_LIMIT_BYTES / 1024}KB")
        }

        // Gaps between chunks stay 0, and where chunks overlap the one added later overwrites the
        // earlier bytes.
        val buffer = ByteArray(span)
        for ((addr, data) in chunks) {
            data.copyInto(buffer, destinationOffset = addr - base)
        }
        return Result.Ok(Image(buffer, base), records, dataBytes)
    }

    private fun hexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
