package com.fenranix.cuso4__v1.util

/** The terminal font families. */
enum class FontFamily {
    /**
     * Declaration order fixes each ordinal, so reordering entries changes ordinal() and values().
     */
    SANS,
    SERIF,
    MONO,
}
