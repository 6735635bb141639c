package com.fenranix.cuso4__v1.glasses

/** 追加失败原因。 */
enum class GlassesAppendReject { IMPORTED, OTHER_MATERIAL, FULL, IMAGE_FAILED }
