package com.fenranix.cuso4__v1.util

/**
 * 缓存目录的文件命名与清理规则。
 */
object CachePolicy {
    /** `.cu` 文件后缀。 */
    const val CU_SUFFIX = ".cu"

    /** APK 子目录名。 */
    const val APK_DIR = "apks"

    /** 裁剪输出子目录名。 */
    const val CROP_DIR = "crops"

    /** 生成动画文件名前缀，形如 `animation_*.cu`。 */
    const val GENERATED_PREFIX = "animation_"

    /** 预览打开的文件名。 */
    const val PREVIEW_OPENED = "preview_opened.cu"

    /** 本地文件 Uri 的 scheme 前缀。 */
    private const val FILE_SCHEME = "file://"

    /** 顶层文件是否可清理：`cuso4_`、[CROP_PREFIX] 前缀或 [CU_SUFFIX] 后缀。 */
    fun isSweepableTopLevel(name: String): Boolean =
        name.startsWith("cuso4_") || name.startsWith(CROP_PREFIX) || name.endsWith(CU_SUFFIX)

    /**
     * const is inlined at compile time, so its use above this declaration is fine. The top-level
     * sweep also matches every .cu name, including generated animations and PREVIEW_OPENED.
     */
    const val CROP_PREFIX = "crop_"

    /** 裁剪目录内的文件是否可清理。 */
    fun isSweepableCrop(name: String): Boolean =
        name.startsWith(CROP_PREFIX)

    /** 是否为 [GENERATED_PREFIX]`*`[CU_SUFFIX] 形式的生成文件。 */
    fun isGenerated(name: String): Boolean =
        name.startsWith(GENERATED_PREFIX) && name.endsWith(CU_SUFFIX)

    /** 返回 [candidates] 中除 [keep] 以外的全部名字。 */
    fun selectStaleGenerated(candidates: List<String>, keep: String?): List<String> =
        candidates.filter { it != keep }

    /** 从 Uri 串中取出 `file://` 指向的路径，去掉空路径并去重。 */
    fun queueReferencedPaths(uriStrings: List<String>): Set<String> =
        uriStrings
            .filter { it.startsWith(FILE_SCHEME) }
            .map { it.removePrefix(FILE_SCHEME) }
            .filter(String::isNotEmpty)
            .toSet()
}
