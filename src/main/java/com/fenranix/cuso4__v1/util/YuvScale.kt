package com.fenranix.cuso4__v1.util

/**
 * YUV 中心裁剪 + 采样缩放到 240×240。
 *
 * 输入源帧任意 w×h → 中心正方裁剪（[FrameGeometry]）→
 * 每 Y 单元格 / 每 CbCr 单元格取块均值（近邻网格）→ 写入 [Ycbcr420Planes]。纯 IO-agnostic。
 */
object YuvScale {

    /** 每单元格采样栅格 k×k，默认 2。 */
    const val DEFAULT_GRID: Int = 2

    /**
     * 把 YUV 平面（[y]/[cb]/[cr] 为潜在含 padding 的字节缓冲，配 stride 解析像素）
     * 中心裁剪 + 缩放到 240² + 120² 写入 [out]。
     */
    fun centerScale(
        y: PlaneView, cb: PlaneView, cr: PlaneView,
        w: Int, h: Int, out: CuFileGenerator.Ycbcr420Planes, grid: Int = DEFAULT_GRID,
    ) {
        // 中心正方裁剪矩形（Y 平面像素坐标）：x0, y0, 边长 side
        val crop = FrameGeometry.centerCropRect(w, h)
        val x0 = crop[0]; val y0 = crop[1]; val side = crop[2]
        val g = grid.coerceAtLeast(1)

        // ---- Y：240×240，每单元格取 (k×k 块) 灰度均值 ----
        for (oy in 0 until 240) {
            // Output row oy covers source rows [ys, ye). With side 480, row 5 spans 10..12. The
            // lower bound keeps at least one row when side is under 240, for example side 120 at
            // oy 1 gives 0..1.
            val ys = y0 + oy * side / 240
            val ye = (y0 + (oy + 1) * side / 240).coerceAtLeast(ys + 1)
            for (ox in 0 until 240) {
                val xs = x0 + ox * side / 240
                val xe = (x0 + (ox + 1) * side / 240).coerceAtLeast(xs + 1)
                out.y[oy * 240 + ox] = average(y, xs, ys, xe, ye, g).toByte()
            }
        }
        // ---- CbCr：120×120（4:2:0 半分辨率裁剪区 (x0/2,y0/2) 大小 side/2），块均值 ----
        val cx0 = x0 / 2; val cy0 = y0 / 2; val cside = side / 2
        // Chroma is half resolution, so the crop origin and side are halved to match.
        for (oy in 0 until 120) {
            val ys = cy0 + oy * cside / 120
            val ye = (cy0 + (oy + 1) * cside / 120).coerceAtLeast(ys + 1)
            for (ox in 0 until 120) {
                val xs = cx0 + ox * cside / 120
                val xe = (cx0 + (ox + 1) * cside / 120).coerceAtLeast(xs + 1)
                val idx = oy * 120 + ox
                out.cb[idx] = average(cb, xs, ys, xe, ye, g).toByte()
                out.cr[idx] = average(cr, xs, ys, xe, ye, g).toByte()
            }
        }
    }

    /** 平面块均值（n×n 栅格，近邻，行列步长可不同）。超出范围 clamp。 */
    private fun average(p: PlaneView, xa: Int, ya: Int, xb: Int, yb: Int, grid: Int): Int {
        val bw = xb - xa; val bh = yb - ya
        if (bw <= 1 && bh <= 1) return p.at(xa, ya)
        // Steps are at least 1, so the loops always end. A block width of 5 with grid 2 steps by 2
        // and samples columns 0, 2 and 4.
        val gx = if (bw <= grid) 1 else bw / grid
        val gy = if (bh <= grid) 1 else bh / grid
        var sum = 0; var n = 0
        var sy = 0
        while (sy < bh) {
            var sx = 0
            while (sx < bw) {
                sum += p.at(xa + sx, ya + sy); n++
                sx += gx
            }
            sy += gy
        }
        // This is a rounded mean: adding n/2 rounds halves up.
        return if (n == 0) p.at(xa, ya) else (sum + n / 2) / n
    }

    /**
     * 平面视角：把带格式步长的 YUV plane 映射到等距 a×b 像素。读 [data] 时用 (rowStride, pixelStride)
     * 跳步；[width]/[height] 为有效像素尺寸。
     */
    class PlaneView(
        private val data: ByteArray,
        val rowStride: Int,
        val pixelStride: Int,
        val width: Int,
        val height: Int,
    ) {
        fun at(x: Int, y: Int): Int {
            // Coordinates clamp to the valid area, so row padding past width is never read.
            val cx = x.coerceIn(0, width - 1)
            val cy = y.coerceIn(0, height - 1)
            // The mask turns the signed byte into 0..255.
            return data[cy * rowStride + cx * pixelStride].toInt() and 0xFF
        }
    }
}
