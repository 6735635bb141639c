/*
 * Names the side effects that glasses handling can request, as plain enum constants.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 眼镜相关的副作用类型。
 */
enum class GlassesEffect {
    STOP_RENDERING,
    CANCEL_PHOTO,
    CLEAR_TOKEN,
    PUBLISH_STATUS,
}
