/*
 * Hashes a whole file by streaming it through a MessageDigest in 64 KB chunks and renders the
 * digest as lowercase hex; verify refuses a missing expected digest before it compares.
 */
package com.fenranix.cuso4__v1.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 计算整个文件的哈希，用于与服务器下发的摘要校验。
 */
object HashCheck {

    /** 支持的摘要算法。 */
    enum class Algo(val jcaName: String) { SHA256("SHA-256"), MD5("MD5") }

    private const val BUFFER_BYTES = 64 * 1024

    /** 计算整个文件哈希，返回小写十六进制串（不含 0x 前缀）。文件不可读时抛 IOException。 */
    fun hex(file: File, algo: Algo): String {
        val md = MessageDigest.getInstance(algo.jcaName)
        val buffer = ByteArray(BUFFER_BYTES)
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a 0 is also treated as the end.
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        return toHex(md.digest())
    }

    /**
     * 与期望摘要忽略大小写比较；期望摘要缺失或为空时抛 IllegalArgumentException，
     * 不允许在未校验的情况下继续。
     */
    fun verify(file: File, expected: String?, algo: Algo): Boolean {
        val e = expected?.trim()?.lowercase()
        // Throws IllegalArgumentException for null, empty or whitespace-only input, so a file is
        // never reported as verified without a digest to check.
        require(!e.isNullOrEmpty()) {
            "服务器没有提供 ${algo.jcaName} 摘要，拒绝在未校验的情况下继续"
        }
        return hex(file, algo).equals(e, ignoreCase = true)
    }

    private val HEX = "0123456789abcdef".toCharArray()
    internal fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masks the sign bits so a byte of -1 becomes 0xFF and prints as "ff" instead of
            // yielding a negative index.
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }
}
