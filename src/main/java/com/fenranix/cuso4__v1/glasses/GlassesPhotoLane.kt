package com.fenranix.cuso4__v1.glasses

/**
 * The lane a capture mode rides: a single slot or a multi-photo queue.
 */
enum class GlassesPhotoLane { SINGLE_SLOT, MULTI_QUEUE }
