package com.fenranix.cuso4__v1.util

/**
 * 父帧源的偏移视图（与 [CuFileGenerator] 同包）：第 index 帧转发为父源第 [off] + index 帧。
 */
internal class SampleCompressedBytesView(
    private val src: CuFileGenerator.FrameSource,
    private val off: Int,
) : CuFileGenerator.FrameSource {
    /**
     * No bounds check here. With off 30, index 0 reads parent frame 30.
     */
    override fun rasterAt(index: Int): ByteArray = src.rasterAt(off + index)
    override fun planeAt(index: Int): CuFileGenerator.Ycbcr420Planes = src.planeAt(off + index)
}
