/*
 * Immutable session settings, checked at construction so that a built instance always names a
 * package for CUSTOM_APP and keeps the grace period in range.
 */
package com.qualerix.cxr.session

/**
 * 用户使用侧 SDK 公开的会话配置类。
 */
data class SessionConfig(
    val sessionType: SessionType,
    val glassesPackageName: String? = null,
    val aiInterceptMode: AiInterceptMode = AiInterceptMode.ALLOW_WITH_PAUSE,
    val terminatingGracePeriodMs: Long = 5_000L,
    val timeouts: SessionTimeouts = SessionTimeouts(),
    val viewData: String? = null,
    val viewIconData: String? = null,
    val glassesActivityName: String? = null,
    val glassesApkPath: String? = null,
) {
    init {
        // Only CUSTOM_APP needs a package name; null, empty or whitespace-only names make require
        // throw.
        require(sessionType != SessionType.CUSTOM_APP || !glassesPackageName.isNullOrBlank()) {
            "CUSTOM_APP 必须指定 glassesPackageName"
        }
        // Both bounds are inclusive: 1000 and 30000 pass, while 999 throws.
        require(terminatingGracePeriodMs in 1_000L..30_000L) {
            "terminatingGracePeriodMs 必须在 1000~30000ms 之间"
        }
    }
}
