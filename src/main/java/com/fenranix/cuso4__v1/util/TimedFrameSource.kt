package com.fenranix.cuso4__v1.util

/**
 * 时变视频帧源（与 [CuFileGenerator] 同包，使用包内可见的 `FrameSource`）。
 * 每个 [FramePacer] 槽位按其 srcIndex 向 [CuFileGenerator.TimedFrameSupplier] 取帧，
 * 转成 RGB565 光栅或 YCbCr 4:2:0 平面后回收 bitmap；取不到帧时抛
 * [CuFileGenerator.FrameUnavailableException]。
 */
internal class TimedFrameSource(
    private val supplier: CuFileGenerator.TimedFrameSupplier,
    private val slots: List<FramePacer.Slot>,
) : CuFileGenerator.FrameSource {
    override fun rasterAt(index: Int): ByteArray {
        // The index picks a slot, and that slot's srcIndex goes to the supplier. The exception
        // carries the slot index.
        val bmp = supplier.frameAt(slots[index].srcIndex) ?: throw CuFileGenerator.FrameUnavailableException(index)
        // Recycle in finally so that the bitmap is freed even when conversion throws.
        try { return CuFileGenerator.bitmapToRgb565(bmp) } finally { bmp.recycle() }
    }
    override fun planeAt(index: Int): CuFileGenerator.Ycbcr420Planes {
        val bmp = supplier.frameAt(slots[index].srcIndex) ?: throw CuFileGenerator.FrameUnavailableException(index)
        try { return CuFileGenerator.toYcbcr420(bmp) } finally { bmp.recycle() }
    }
}
