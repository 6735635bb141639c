/*
 * Horizontal alignment choices for text: left, center or right.
 */
package com.fenranix.cuso4__v1.util

/**
 * 横向对齐。
 */
enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT,
}
