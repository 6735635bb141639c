package com.fenranix.cuso4__v1.util

/** `.cu` 文件头预留字节数。 */
private const val CU_HEADER_RESERVE = 16L
