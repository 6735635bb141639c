package com.fenranix.cuso4__v1.util

/**
 * 图片帧数据源（与 [CuFileGenerator] 同包，使用包内可见的 `FrameSource`）。
 * 按帧序号交给 [CuFileGenerator.ImageFrameDecoder] 解码，转发解码结果的光栅与 YCbCr 4:2:0 平面。
 */
internal class ImageLadderFrameSource(private val decoder: CuFileGenerator.ImageFrameDecoder) : CuFileGenerator.FrameSource {
    /**
     * Each access calls decode for that index again, so rasterAt and planeAt on one index decode
     * twice.
     */
    override fun rasterAt(index: Int): ByteArray = decoder.decode(index).raster
    override fun planeAt(index: Int): CuFileGenerator.Ycbcr420Planes = decoder.decode(index).planes
}
