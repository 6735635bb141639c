/*
 * Caches converted frames by index, either in per-frame RAM slots or in one preallocated scratch
 * file, chosen once by decide. The caller then fills frames with putPlanes/putRaster and reads
 * them back with planes/raster. Each of these calls checks the index and checks that the Form
 * carries that layout. In file mode every frame owns a fixed slot of bytesPerFrame bytes, and BOTH
 * puts the planes before the raster. close frees the file and the RAM slots, and purgeStale
 * removes scratch files left in cacheDir.
 */
package com.fenranix.cuso4__v1.util

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/**
 * 帧缓存:按帧下标定长存放转换后的帧数据。预算内放在 RAM 数组里,超出预算则落到 cacheDir 下的
 * 临时文件,第 i 帧固定在 `i × bytesPerFrame`,读写都是一次 `seek`。
 */
class FrameStore private constructor(
    /** 这份缓存存放的帧形式。读写两侧靠它守边界。 */
    val form: Form,
    /** 帧数,决定下标范围。 */
    val frames: Int,
    /** 临时缓存文件;null 表示走内存缓存。 */
    val scratchFile: File?,
) {

    /** 帧形式;[bytesPerFrame] 是每帧的定长字节数。 */
    enum class Form(val bytesPerFrame: Int) {
        /** YCbCr 4:2:0 三平面:57 600 + 14 400 + 14 400 = 86 400。 */
        PLANES_420(86_400),
        /** 整帧 raster,115 200 字节。 */
        RASTER_565(115_200),
        /** 三平面 + raster:201 600 = 86 400 + 115 200。 */
        BOTH(201_600),
    }

    /** 内存模式下的逐帧存储;文件模式为 null。 */
    private val ramPlanes: Array<CuFileGenerator.Ycbcr420Planes?>? =
        if (scratchFile == null && form.hasPlanes) arrayOfNulls(frames) else null
    /**
     * Raster slots for RAM mode; BOTH allocates this and ramPlanes together, so one index can hold
     * a plane set and a raster independently.
     */
    private val ramRaster: Array<ByteArray?>? =
        if (scratchFile == null && form.hasRaster) arrayOfNulls(frames) else null

    /** [scratchFile] 非 null 才打开 —— 与 [ramPlanes]/[ramRaster] 二选一。 */
    private var file: RandomAccessFile? = scratchFile?.let { RandomAccessFile(it, "rw") }

    /** 是否走内存缓存。 */
    val usesRam: Boolean get() = scratchFile == null

    /** 缓存总字节数。 */
    val bytes: Long get() = frames.toLong() * form.bytesPerFrame

    /**
     * BOTH counts as carrying planes and raster, so it passes the guards of all four put/get
     * methods.
     */
    private val Form.hasPlanes: Boolean get() = this == Form.PLANES_420 || this == Form.BOTH
    private val Form.hasRaster: Boolean get() = this == Form.RASTER_565 || this == Form.BOTH
    /**
     * Ignores the receiver and always yields 86 400, the length of the planes segment that
     * precedes the raster inside a BOTH slot.
     */
    private val Form.planesBytes: Int get() = 57_600 + 14_400 + 14_400

    /** 能否提供 [wanted] 形式的帧:形式相同,或本身是 BOTH。 */
    fun serves(wanted: Form): Boolean = form == wanted || form == Form.BOTH

    /** 第 [i] 帧首字节在文件里的偏移。 */
    private fun offsetOf(i: Int): Long = i.toLong() * form.bytesPerFrame

    private fun checkIndex(i: Int) {
        // Valid indices are 0 until frames, so index 5 of a 5-frame store fails with
        // IllegalArgumentException.
        require(i in 0 until frames) { "帧下标越界: $i (共 $frames)" }
    }

    /** 写入第 [i] 帧三平面。文件模式按 y/cb/cr 顺序写入,内存模式存一份副本。 */
    fun putPlanes(i: Int, planes: CuFileGenerator.Ycbcr420Planes) {
        checkIndex(i)
        require(form.hasPlanes) { "形式不符: $form" }
        val f = file
        if (f != null) {
            f.seek(offsetOf(i))
            f.write(planes.y)
            f.write(planes.cb)
            // planes() reads the slot back in this same y, cb, cr order, with fixed lengths 57
            // 600, 14 400 and 14 400.
            f.write(planes.cr)
        } else {
            // 复制一份,不持有调用方的 buffer。
            ramPlanes!![i] = CuFileGenerator.Ycbcr420Planes(
                y = planes.y.copyOf(),
                cb = planes.cb.copyOf(),
                cr = planes.cr.copyOf(),
            )
        }
    }

    /** 写入第 [i] 帧 raster,长度必须是 115 200。 */
    fun putRaster(i: Int, raster: ByteArray) {
        checkIndex(i)
        require(form.hasRaster) { "形式不符: $form" }
        require(raster.size == 115_200) { "整帧长度不符: ${raster.size} != 115200" }
        val f = file
        if (f != null) {
            // BOTH 下字节布局 = [3 平面][raster],所以 raster 起点要跳过前面的 planes 段。
            f.seek(offsetOf(i) + if (form == Form.BOTH) form.planesBytes else 0)
            f.write(raster)
        } else {
            // 内存模式直接持有传入的数组,不复制。
            ramRaster!![i] = raster
        }
    }

    /** 取第 [i] 帧三平面。文件模式每次返回新数组。 */
    fun planes(i: Int): CuFileGenerator.Ycbcr420Planes {
        checkIndex(i)
        require(form.hasPlanes) { "形式不符: $form" }
        // RAM mode returns the stored copy itself rather than a new one; a slot that putPlanes
        // never filled raises IllegalStateException.
        val f = file ?: return ramPlanes!![i] ?: error("第 $i 帧还没抽取")
        f.seek(offsetOf(i))
        val y = ByteArray(57_600)
        val cb = ByteArray(14_400)
        val cr = ByteArray(14_400)
        f.readFully(y)
        f.readFully(cb)
        f.readFully(cr)
        return CuFileGenerator.Ycbcr420Planes(y, cb, cr)
    }

    /** 取第 [i] 帧 raster(115 200 字节)。文件模式每次返回新数组。 */
    fun raster(i: Int): ByteArray {
        checkIndex(i)
        require(form.hasRaster) { "形式不符: $form" }
        // RAM mode hands back the very array given to putRaster, so any change made by either side
        // is shared.
        val f = file ?: return ramRaster!![i] ?: error("第 $i 帧还没抽取")
        val buf = ByteArray(115_200)
        // Example: the BOTH raster of frame 2 starts at 2 × 201 600 + 86 400 = 489 600.
        f.seek(offsetOf(i) + if (form == Form.BOTH) form.planesBytes else 0)
        f.readFully(buf)
        return buf
    }

    /** 关闭文件、删除临时文件,并释放内存里的帧。 */
    fun close() {
        runCatching { file?.close() }
        file = null
        ramPlanes?.fill(null)
        ramRaster?.fill(null)
        scratchFile?.let { runCatching { it.delete() } }
    }

    /** 缓存判决:[store] 为 null 表示不缓存,[note] 说明原因。 */
    class Decision(val store: FrameStore?, val note: String)

    companion object {
        /** 临时缓存文件名前缀,[purgeStale] 按它清理。 */
        const val FILE_PREFIX = "cuso4_frames_"

        /** [ramBudget] 的上限。 */
        const val RAM_BUDGET_CAP = 64L * 1_024 * 1_024

        /** 文件缓存时磁盘上需额外保留的余量。 */
        const val DISK_MARGIN = 32L * 1_024 * 1_024

        /** 颜色模式对应的帧形式:0、1 用 RASTER_565,其余用 PLANES_420。 */
        fun formFor(mode: Int): Form = when (mode) {
            // Neither this nor formForLadder ever picks BOTH; a ladder of [0, 3] gets PLANES_420.
            0, 1 -> Form.RASTER_565
            else -> Form.PLANES_420
        }

        /** 只要有一个模式需要 PLANES_420 就用 PLANES_420,否则用 RASTER_565。 */
        fun formForLadder(ladder: List<Int>): Form =
            if (ladder.any { formFor(it) == Form.PLANES_420 }) Form.PLANES_420 else Form.RASTER_565

        /** 内存缓存预算:heap 上限的 1/4,不超过 [RAM_BUDGET_CAP]。 */
        fun ramBudget(maxMemoryBytes: Long = Runtime.getRuntime().maxMemory()): Long =
            minOf(maxMemoryBytes / 4, RAM_BUDGET_CAP)

        /** 判决缓存方式:
         *  - 总量在 [ramBudgetBytes] 之内 → 内存缓存。
         *  - 超出但磁盘余量够(含 [DISK_MARGIN])→ 临时文件缓存,文件预分配到总长度。
         *  - 磁盘不够 / 建文件失败 → 不缓存。 */
        fun decide(
            frames: Int,
            form: Form,
            cacheDir: File,
            ramBudgetBytes: Long = ramBudget(),
        ): Decision {
            if (frames <= 0) return Decision(null, "没有帧, 不需要缓存")
            val need = frames.toLong() * form.bytesPerFrame
            fun mb(b: Long) = String.format(Locale.US, "%.1fMB", b / 1_048_576.0)

            // With the 64 MB cap, 776 PLANES_420 frames (67 046 400 bytes) fit in RAM, but 777
            // frames (67 132 800) exceed 67 108 864 and go on to the disk check.
            if (need <= ramBudgetBytes) {
                return Decision(
                    FrameStore(form, frames, scratchFile = null),
                    "内存缓存 ${mb(need)} (预算 ${mb(ramBudgetBytes)})",
                )
            }

            // If usable space cannot be read it counts as 0, which always fails the check below.
            val free = runCatching { cacheDir.usableSpace }.getOrDefault(0L)
            if (free < need + DISK_MARGIN) {
                return Decision(
                    null,
                    "需 ${mb(need)} > 内存预算 ${mb(ramBudgetBytes)}, 磁盘余量 ${mb(free)} 不足" +
                        "(要留 ${mb(DISK_MARGIN)}) ⇒ 不缓存",
                )
            }

            // The prefix lets purgeStale find this file later; the millisecond suffix keeps files
            // made at different times apart.
            val scratch = File(cacheDir, "$FILE_PREFIX${System.currentTimeMillis()}.bin")
            return try {
                // Opening in rw mode creates the file; setLength then reserves all need bytes, so
                // every slot offset lies inside it.
                val store = FrameStore(form, frames, scratch).apply { file?.setLength(need) }
                Decision(store, "文件缓存 ${mb(need)} -> ${scratch.name} (磁盘余量 ${mb(free)})")
            } catch (e: Exception) {
                // Removes whatever was created before the failure, so no partial file is left.
                scratch.delete()
                Decision(null, "建缓存文件失败(${e.javaClass.simpleName}) ⇒ 不缓存")
            }
        }

        /** 删除 [cacheDir] 下以 [FILE_PREFIX] 开头的缓存文件,返回释放的字节数。 */
        fun purgeStale(cacheDir: File): Long {
            var freed = 0L
            // listFiles returns null when the directory can't be listed; in that case nothing is
            // freed and the result is 0.
            cacheDir.listFiles { f -> f.isFile && f.name.startsWith(FILE_PREFIX) }?.forEach { f ->
                val size = f.length()
                if (runCatching { f.delete() }.getOrDefault(false)) freed += size
            }
            return freed
        }
    }
}
