package com.fenranix.cuso4__v1.glasses

/**
 * 与设备无关的抽象手势。
 */
enum class GlassesGesture {
    /** 单击。 */
    SINGLE,

    /** 双击。 */
    DOUBLE,
}
