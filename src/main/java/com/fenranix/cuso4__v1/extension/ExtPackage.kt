/*
 * Constants that name the extension package, its enable action, its lowest accepted version and
 * its download cache file. Also holds a helper that turns a download URL into a path relative to a
 * base URL.
 */
package com.fenranix.cuso4__v1.extension

/** EXT 包相关常量：包名、渠道与 product、缓存路径。 */
object ExtPackage {
    const val PRODUCT = "CUSO4"
    const val CHANNEL  = "EXT"
    const val CACHE_DIR = "ext"
    const val CACHE_FILE = "CUSO4_EXT.apk"
    const val PACKAGE = "com.velsario.cuso4_ext"
    /** EXT 的启用入口 action。 */
    const val ENABLE_ACTION = "com.velsario.cuso4_ext.action.ENABLE"
    /** EXT 最低版本号。 */
    const val MIN_VERSION_CODE = 10

    /** absoluteUrl 减去 baseUrl 前缀得相对 path；非法返 null。 */
    fun relativePath(baseUrl: String, absoluteUrl: String): String? {
        // A trailing slash is added, so base "/a" and "/a/" both turn "/a/x.apk" into "x.apk".
        val base = if (baseUrl.endsWith('/')) baseUrl else "$baseUrl/"
        if (baseUrl.isBlank() || absoluteUrl.isBlank()) return null
        // An absolute URL equal to the base leaves a blank rest and returns null. So does a near
        // match such as "/ab/x" against base "/a".
        return if (absoluteUrl.startsWith(base)) absoluteUrl.removePrefix(base).takeIf { it.isNotBlank() } else null
    }
}
