/*
 * Walks a GIF byte array block by block to collect one delay per image, without decoding any
 * pixels. parse skips the header and colour tables and remembers the delay from the latest Graphic
 * Control Extension, then attaches it to the next image descriptor. skipSubBlocks jumps over
 * extension and image data. An unknown block or a truncated stream stops the walk with the delays
 * gathered so far, while an exception yields an empty result.
 */
package com.fenranix.cuso4__v1.util

/**
 * 从 GIF 字节流解析每帧延时。纯字节顺序扫描:GCE(`0x21 F9`)给出的延时归属于其后的第一个
 * image descriptor(`0x2C`),没有 GCE 的帧用 [DEFAULT_DELAY_MS]。扫到 Trailer(`0x3B`)才算完整;
 * 否则 [Result.complete] = false,[Result.error] 说明原因。
 */
object GifDelayParser {

    const val DEFAULT_DELAY_MS = 100

    data class Result(
        val delaysMs: List<Int>,
        val complete: Boolean,
        val error: String? = null,
    ) {
        val frameCount: Int get() = delaysMs.size
        val totalDurationMs: Long get() = delaysMs.fold(0L) { acc, d -> acc + d }
    }

    fun parse(bytes: ByteArray): Result = try {
        if (bytes.size < 13) return Result(emptyList(), false, "文件过短")
        if (bytes[0].toInt() != 'G'.code || bytes[1].toInt() != 'I'.code ||
            bytes[2].toInt() != 'F'.code
        ) {
            return Result(emptyList(), false, "不是 GIF (缺少 GIF 头)")
        }

        val delays = ArrayList<Int>()
        val packed = bytes[10].toInt()
        var i = 13 // 头 6 + 逻辑屏幕描述符 7
        // Bit 7 flags a global colour table of 3 × 2^(n+1) bytes, where n is the low three bits; n
        // = 7 skips 768 bytes.
        if ((packed and 0x80) != 0) i += 3 * (1 shl ((packed and 0x07) + 1)) // 全局色表

        var complete = false
        var pendingDelay: Int? = null // 最新一个 GCE 给的延时
        loop@ while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            when (b) {
                0x3B -> { complete = true; break@loop } // Trailer
                0x21 -> { // 扩展
                    if (i + 1 >= bytes.size) break@loop
                    val label = bytes[i + 1].toInt() and 0xFF
                    i += 2
                    if (label == 0xF9 && i < bytes.size) {
                        val blockSize = bytes[i].toInt() and 0xFF
                        // GCE 块: blockSize(1)=4, packed(1), delay 小尾序(2 字节,单位 1/100s)
                        if (blockSize >= 4 && i + blockSize < bytes.size) {
                            // The delay is little-endian at offsets 2 and 3 past the size byte;
                            // bytes 0x0A 0x00 give 10 centiseconds, stored as 100 ms.
                            val delayCs = (bytes[i + 2].toInt() and 0xFF) or
                                ((bytes[i + 3].toInt() and 0xFF) shl 8)
                            pendingDelay = delayCs * 10
                        }
                        // The skip uses blockSize even when the delay wasn't read, and it expects
                        // a single zero terminator after the block.
                        i += 1 + blockSize + 1 // 跳过 GCE 块本体 + 块终止符
                    } else {
                        i = skipSubBlocks(bytes, i)
                    }
                }
                0x2C -> { // image descriptor: 10 字节, 可带局部色表
                    // The packed byte sits 9 bytes after the 0x2C separator, so at least 10 bytes
                    // must remain.
                    if (i + 9 >= bytes.size) break@loop
                    val imgPacked = bytes[i + 9].toInt()
                    i += 10
                    if ((imgPacked and 0x80) != 0) i += 3 * (1 shl ((imgPacked and 0x07) + 1))
                    i += 1 // LZW 最小码长
                    i = skipSubBlocks(bytes, i)
                    // 本帧延时 = 它前面最近那个 GCE 的延时;没有 GCE 时用默认值。
                    delays.add(pendingDelay ?: DEFAULT_DELAY_MS)
                    // When several GCEs come before one image, only the last one's delay is used.
                    pendingDelay = null // 一个 GCE 只管一个 image
                }
                else -> break@loop // 未知块:停止扫描,按不完整处理
            }
        }

        if (delays.isEmpty()) return Result(emptyList(), false, "未找到图像帧")
        Result(delays, complete, if (complete) null else "GIF 尾部不完整")
    } catch (e: Exception) {
        Result(emptyList(), false, e.message ?: "GIF 解析异常")
    }

    /** 跳过 sub-block 块序列（长度字节 + 数据，0 终止）。返回终止符之后的位置。 */
    private fun skipSubBlocks(bytes: ByteArray, start: Int): Int {
        var i = start
        // A truncated chain returns a position at or past the end, so parse stops without seeing a
        // trailer and marks the result incomplete.
        while (i < bytes.size) {
            val size = bytes[i].toInt() and 0xFF
            i += 1
            if (size == 0) return i
            i += size
        }
        return i
    }
}
