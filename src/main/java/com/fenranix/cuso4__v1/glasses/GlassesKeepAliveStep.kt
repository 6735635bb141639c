package com.fenranix.cuso4__v1.glasses

/** 保活引导步骤。 */
enum class GlassesKeepAliveStep { NOTIFICATION, BATTERY, OEM }
