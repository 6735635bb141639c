/*
 * Centre-crops a bitmap to a square and scales it to target×target, recycling each bitmap it
 * replaces. src therefore stays usable only when it is returned unchanged.
 */
package com.fenranix.cuso4__v1.util

import android.graphics.Bitmap

/**
 * 按 [FrameGeometry.centerCropRect] 中心裁成正方形，再缩放到 [target]×[target]。
 * 生成新位图时会回收被替换的旧位图（包括 [src]）。
 */
fun centerCropScale(src: Bitmap, target: Int): Bitmap {
    val crop = FrameGeometry.centerCropRect(src.width, src.height)
    val w = crop[2]
    if (w <= 0) return src                 // 裁剪区域无效，原样返回

    var base = src
    if (crop[0] != 0 || crop[1] != 0 || w != src.width || w != src.height) {
        base = Bitmap.createBitmap(src, crop[0], crop[1], w, w)
        if (base !== src) src.recycle()
    }

    if (base.width == target && base.height == target) return base
    val scaled = Bitmap.createScaledBitmap(base, target, target, true)
    if (scaled !== base) base.recycle()
    return scaled
}
