package com.qualerix.cxr.session

/**
 * 眼镜伴侣应用状态
 */
sealed class QualerixAppStatus {
    /** 已安装且版本满足最低要求 */
    data class Compatible(val version: String) : QualerixAppStatus()
    /** 已安装但版本不满足最低要求 */
    data class VersionTooLow(val installedVersion: String, val minimumVersion: String, val downloadUrl: String) : QualerixAppStatus()
    /** 未安装 */
    data class NotInstalled(val minimumVersion: String, val downloadUrl: String) : QualerixAppStatus()
}
