package com.fenranix.cuso4__v1.glasses

/** CU 来源通路。 */
enum class CuSource {
    /** 从眼镜侧单条拉取。 */
    GLASSES_SINGLE,

    /** 手机传输队列。 */
    PHONE_QUEUE,

    /** 兜底扫描。 */
    FALLBACK_SCAN,
}
