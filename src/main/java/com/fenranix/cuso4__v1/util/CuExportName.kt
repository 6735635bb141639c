/*
 * Checks whether a chosen name may be used for a cu export: it trims the name and tests for ".cu"
 * ignoring case. When both the display name and the path segment are null or blank, the name is
 * allowed.
 */
package com.fenranix.cuso4__v1.util

object CuExportName {
    const val EXTENSION = ".cu"

    /**
     * A null name gives false; " clip.CU " gives true.
     */
    fun hasCuExtension(name: String?): Boolean =
        name?.trim()?.endsWith(EXTENSION, ignoreCase = true) == true

    /**
     * 取用于校验/展示的文件名：优先 displayName，回退 URI 的 lastPathSegment。
     */
    fun resolveCheckName(displayName: String?, lastPathSegment: String?): String? =
        displayName?.trim()?.takeIf { it.isNotBlank() }
            ?: lastPathSegment?.trim()?.takeIf { it.isNotBlank() }

    /** 只允许 `.cu` 扩展名；无可用文件名时放行（仅拦确知不是 .cu 的） */
    fun isAllowed(displayName: String?, lastPathSegment: String?): Boolean =
        resolveCheckName(displayName, lastPathSegment)?.let { hasCuExtension(it) } ?: true
}
