package com.fenranix.cuso4__v1.ui.fragment

import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.util.TextRenderer
import com.fenranix.cuso4__v1.util.TextSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 在给定 [spec] 与 [tier] 下临时构造一份 [TextRenderer] 跑一次 planOf，
 * 返回其 probeFloorBytes，用后关闭渲染器
 *
 * @param scope 调用方协程 scope，仅用于组装取消探针
 * @param spec 文本配置
 * @param tier 档位
 * @param gen 传给 planOf 的代号
 * @return probeFloorBytes；未测算时为 null
 */
internal fun TextViewFragment.probeFloor(
    scope: CoroutineScope,
    spec: TextSpec,
    tier: BLEConstants.GenTier,
    gen: Int
): Int? {
    val renderer = TextRenderer(spec)
    try {
        // The scope is used only as an isActive probe, so cancelling it is how planOf is asked to
        // stop.
        return planOf(spec, tier, renderer, { scope.isActive }, gen, false, null).probeFloorBytes
    } finally {
        // This runs on every exit, including when planOf throws, so the renderer never outlives
        // this call.
        renderer.close()
    }
}
