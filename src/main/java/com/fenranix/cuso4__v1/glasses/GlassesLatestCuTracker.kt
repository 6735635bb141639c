/*
 * Holds the latest valid CU file reference, stamped with the injected clock. onGenerated replaces
 * it only for an existing, non-empty file, and snapshot hides it once that file disappears or
 * becomes empty.
 */
package com.fenranix.cuso4__v1.glasses

import java.io.File

/** 收口“最新 CU 文件”状态。 */
class GlassesLatestCuTracker(
    private val now: () -> Long = System::currentTimeMillis,
) {
    @Volatile
    private var current: CuRef? = null

    @Synchronized
    fun onGenerated(file: File?, source: CuSource): CuRef? {
        // Null or invalid input keeps the previous reference, so callers get the old one back
        // rather than null.
        if (file == null || !isValid(file)) return current
        val ref = CuRef(file, source, now())
        current = ref
        return ref
    }

    /** 若已有仍有效的快照则复用它，否则用 fallback 文件生成。 */
    fun refresh(fallback: File?): CuRef? {
        snapshot()?.let { return it }
        return onGenerated(fallback, CuSource.FALLBACK_SCAN)
    }

    /** 仅返回“仍然存在且非空”的文件快照；文件被清空后自动失效。 */
    fun snapshot(): CuRef? {
        val ref = current ?: return null
        return ref.takeIf { isValid(it.file) }
    }

    /** 允许返回已失效文件对应元信息。 */
    fun raw(): CuRef? = current

    fun reset() {
        current = null
    }

    private fun isValid(file: File?): Boolean = file != null && file.isFile && file.length() > 0L
}
