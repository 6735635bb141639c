package com.fenranix.cuso4__v1.glasses

/**
 * 眼镜端短提示。[devDetail] 为可选的附加细节。
 * [textArgs] 供文案格式化参数。
 */
data class GlassesNotice(
    val textRes: Int,
    val devDetail: String? = null,
    val textArgs: List<Any> = emptyList(),
)
