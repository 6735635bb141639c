package com.qualerix.cxr.session

import com.qualerix.cxr.link.utils.GlassInfo

// GlassInfo 未提供的字段填固定值
internal fun GlassInfo.toGlassesInfo(): GlassesInfo =
    GlassesInfo(systemVersion ?: "unknown", batteryLevel, 0L, ischarging, 640, 480, screenOn)
