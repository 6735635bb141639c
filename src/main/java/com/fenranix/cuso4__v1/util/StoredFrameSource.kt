package com.fenranix.cuso4__v1.util

/**
 * 从 [FrameStore] 读帧的数据源（与 [CuFileGenerator] 同包，使用包内可见的 `FrameSource`）。
 * 光栅与 YCbCr 4:2:0 平面都直接取自 store。
 */
internal class StoredFrameSource(private val store: FrameStore) : CuFileGenerator.FrameSource {
    /**
     * The index is passed straight through, so range rules are the store's.
     */
    override fun rasterAt(index: Int): ByteArray = store.raster(index)
    override fun planeAt(index: Int): CuFileGenerator.Ycbcr420Planes = store.planes(index)
}
