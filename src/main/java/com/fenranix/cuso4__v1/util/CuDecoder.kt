package com.fenranix.cuso4__v1.util

/**
 * Top-level constant, readable anywhere in the package without naming a class.
 */
const val MAX_SEQUENTIAL_SKIP = 16
