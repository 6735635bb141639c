package com.fenranix.cuso4__v1.glasses

/** 听写实际模式。FOREGROUND_ONLY 表示开关开着但保活服务未运行。 */
enum class GlassesListenMode { OFF, BACKGROUND, FOREGROUND_ONLY }
