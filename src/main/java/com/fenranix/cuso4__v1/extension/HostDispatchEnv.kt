/*
 * Gives the glasses dispatcher its host side effects: it picks the latest CU file, validates it,
 * copies it into a cache snapshot that is registered as a temp file, deletes that snapshot, reads
 * battery, and plays the file through the device gateway.
 */
package com.fenranix.cuso4__v1.extension

import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.glasses.GlassesDispatchEnv
import com.fenranix.cuso4__v1.util.CuFileValidator
import com.fenranix.cuso4__v1.util.CuPlayResult
import java.io.File

/**
 * HostDispatchEnv — 眼镜分发副作用环境
 *
 * [GlassesDispatchEnv] 的宿主实现，方法体均委托既有能力：
 * connectionArbiter / glassesLatestCu / [CuFileValidator] / deviceGateway /
 * [CUSO4Application] 的缓存目录与临时文件登记。
 * 由 [com.fenranix.cuso4__v1.glasses.GlassesDistributor] 使用。
 */
internal class HostDispatchEnv(
    private val app: CUSO4Application,
) : GlassesDispatchEnv {

    override fun requestLocalDispatch(): ConnectionArbiter.LocalDispatch =
        app.connectionArbiter.requestLocalDispatch()

    /**
     * Uses the file from the latest-CU snapshot first. If snapshot() throws or has no file, it
     * falls back to app.newestGenerated().
     */
    override fun latestFile(): File? =
        runCatching { app.glassesLatestCu.snapshot() }.getOrNull()?.file ?: app.newestGenerated()

    /**
     * Any exception thrown during validation counts as an invalid file.
     */
    override fun validate(file: File): Boolean =
        runCatching { CuFileValidator.validate(file).valid }.getOrDefault(false)

    override fun copySnapshot(source: File): File? =
        runCatching {
            val dir = File(app.cacheDir, "glasses").apply { if (!exists()) mkdirs() }
            // The name comes from the millisecond clock, so two copies made in the same
            // millisecond share a name. overwrite=true lets the second copy replace the first.
            val out = File(dir, "dispatch_${System.currentTimeMillis()}.cu")
            source.copyTo(out, overwrite = true)
            // The path is recorded in app.tempFiles, and deleteSnapshot removes it.
            app.tempFiles.add(out.absolutePath)
            out
        }.getOrNull()

    override fun deleteSnapshot(snapshot: File) {
        runCatching { snapshot.delete() }
        // The path is removed from tempFiles even if delete throws.
        app.tempFiles.remove(snapshot.absolutePath)
    }

    override fun capacityBytes(): Long? = null

    /**
     * A value outside 0..100, such as -1, becomes null.
     */
    override fun batteryPercent(): Int? =
        ExtHostState.batteryPercent.takeIf { it in 0..100 }

    override suspend fun play(file: File): CuPlayResult =
        app.deviceGateway.playCu(file.absolutePath)
}
