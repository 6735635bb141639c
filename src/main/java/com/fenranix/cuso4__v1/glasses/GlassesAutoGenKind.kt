package com.fenranix.cuso4__v1.glasses

/** 眼镜照片触发的生成种类：单条或多条。 */
enum class GlassesAutoGenKind { SINGLE, MULTI }
