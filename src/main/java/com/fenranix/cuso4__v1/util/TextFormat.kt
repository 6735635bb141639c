/*
 * Transfer formats for a text slot: one compressed, two raw.
 */
package com.fenranix.cuso4__v1.util

/**
 * 文本槽传输格式。
 */
enum class TextFormat {
    V3_COMPRESSED,
    RAW_420,
    RAW_565,
    ;
}
