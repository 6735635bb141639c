package com.fenranix.cuso4__v1.glasses

import java.io.File

/**
 * 一个待转录的 CU 引用。
 *
 * 注意：本类型不持有已读出的字节，需要字节时再读 [file]。
 */
data class CuRef(
    val file: File,
    val source: CuSource,
    val updatedAtMs: Long,
) {
    /**
     * The file is read from disk on every access, and a missing file gives 0.
     */
    val sizeBytes: Long get() = file.length()
}
