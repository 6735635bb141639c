package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.SessionErrorCode

/**
 * 当前无法继续眼镜链接的缺失条件。
 */
sealed interface GlassesBlocker {
    /** 缺蓝牙权限。 */
    data object NeedBtPermission : GlassesBlocker

    /** 需要授权。 */
    data object NeedAuthorization : GlassesBlocker

    /** 所需应用未安装。 */
    data object NotInstalled : GlassesBlocker

    /** 已安装但版本过低。 */
    data object VersionTooLow : GlassesBlocker

    /** 链接状态未就绪。 */
    data object LinkNotReady : GlassesBlocker

    /** 蓝牙未开启，无法连接眼镜。 */
    data object BluetoothOff : GlassesBlocker

    /** 授权被拒绝；canceled 表示用户取消。 */
    data class AuthDenied(val canceled: Boolean) : GlassesBlocker

    /** AI 应用未连接。 */
    data object AiAppNotConnected : GlassesBlocker

    /** 连接建立失败。 */
    data class Failed(val code: SessionErrorCode?) : GlassesBlocker
}
