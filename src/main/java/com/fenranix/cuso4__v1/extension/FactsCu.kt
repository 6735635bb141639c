package com.fenranix.cuso4__v1.extension

/** Метаданные CU. */
data class FactsCu(
    val displayName: String?,
    val sizeBytes: Long,
    val updatedAtMs: Long,
    val source: Int,
)
