/*
 * Reads byte ranges at arbitrary offsets of a file through one reusable window buffer. A small
 * read is served from the window, which is refilled at the requested offset whenever that offset
 * falls outside it. The copy loops across refills when a range spans past the window's end. Reads
 * larger than the window go straight to the file and leave the window untouched. Each refill sizes
 * itself from how much of the previous window was actually consumed.
 */
package com.fenranix.cuso4__v1.util

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * 带预读窗口的随机读取器：减少 [RandomAccessFile.seek]+读 的系统调用次数。
 * 窗口读取长度按上轮窗口的使用率自适应伸缩。
 */
class BufferedFileReader(
    file: File,
    private val windowBytes: Int = DEFAULT_WINDOW_BYTES,
) : Closeable {

    private val raf = RandomAccessFile(file, "r")
    /** 源文件总长（便于调用方校验 off+len 越界）。 */
    val size: Long = raf.length()

    private val win = ByteArray(windowBytes)
    private var winOff = 0L      // 窗口起点在文件内的偏移
    private var winLen = 0       // 窗口有效字节数（0 = 空）
    private var winUsed = 0      // 上次填充以来被取走的字节数（自适应 fill 尺寸判据）
    private var nextRead = windowBytes   // 首次读满窗口；之后按使用率伸缩

    /** 读 [len] 字节从 [off]。[len] > [windowBytes] 时旁路缓存直接 seek+读（不污染窗口）。 */
    fun readAt(off: Long, len: Int): ByteArray {
        val out = ByteArray(len)
        copyTo(off, len, out, 0)
        return out
    }

    /** 把 [off] 起 [len] 字节拷到 [dst]（偏移 [dstOff]），走内部窗口——调用方自带目标数组可免掉
     *  每次读取的 [ByteArray] 分配。 */
    fun copyTo(off: Long, len: Int, dst: ByteArray, dstOff: Int) {
        check(off >= 0 && len >= 0 && off + len <= size) {
            "越界读取 off=$off len=$len size=$size"
        }
        if (len == 0) return

        // 大读：旁路，直接读到 [dstOff]，不动窗口
        if (len > windowBytes) {
            raf.seek(off)
            raf.readFully(dst, dstOff, len)
            return
        }

        // 窗口内复用，不足则填窗口；可能跨窗口，循环拷
        var remaining = len
        var from = off
        var written = 0
        while (remaining > 0) {
            fillIfNeeded(from)
            // After fillIfNeeded, the value is the count of bytes between from and the window's
            // end; a refill that read nothing leaves it at zero or below, which raises the error.
            val inWlen = (winOff + winLen - from).toInt() // 窗口内可用字节
            if (!(inWlen > 0)) error("预读窗口异常: off=$from winOff=$winOff winLen=$winLen size=$size")
            val take = minOf(inWlen, remaining)
            System.arraycopy(win, (from - winOff).toInt(), dst, dstOff + written, take)
            winUsed += take
            remaining -= take
            written += take
            from += take
        }
    }

    private fun fillIfNeeded(off: Long) {
        val inWindow = winLen > 0 && off >= winOff && off < winOff + winLen
        if (inWindow) return
        // 自适应：上轮窗口被用掉至少一半 -> 视为顺序读，放大；否则视为跳读，缩小到不低于最小值
        if (winLen > 0) {
            val minChunk = minOf(MIN_WINDOW_BYTES, windowBytes)
            // With the 64 KiB default, a 65536-byte window of which only 1000 bytes were taken
            // shrinks the next read to 16384, then to 4096, 1024 and 256. Once half or more of a
            // window is used, the read grows fourfold again, capped at windowBytes.
            nextRead = if (winUsed * 2 >= winLen) minOf(windowBytes, nextRead * 4)
                       else maxOf(minChunk, nextRead / 4)
        }
        raf.seek(off)
        // A short read near end of file leaves winLen below the requested size; copyTo's loop then
        // refills from the next offset.
        val n = raf.read(win, 0, minOf(nextRead, win.size))
        winOff = off
        winLen = if (n > 0) n else 0
        winUsed = 0
    }

    override fun close() { raf.close() }

    companion object {
        /** 默认预读窗口大小。 */
        const val DEFAULT_WINDOW_BYTES = 64 * 1024

        /** 自适应收缩时单次读取的最小字节数。 */
        const val MIN_WINDOW_BYTES = 256
    }
}
