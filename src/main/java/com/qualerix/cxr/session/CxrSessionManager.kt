package com.qualerix.cxr.session

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * 会话管理器
 *
 * 单例。负责：
 * - 授权流程
 * - 设备状态检查
 * - 会话创建
 *
 * Usage:
 * ```
 * val manager = CxrSessionManager.getInstance(context)
 * manager.requestAuthorization(activity, permissions) { result ->
 *     if (result.isSuccess) {
 *         val session = manager.create(config)
 *         session.connect(result.token!!)
 *     }
 * }
 * ```
 */
interface CxrSessionManager {

    /**
     * 请求授权
     *
     * @param activity 用于拉起授权界面
     * @param permissions 需要的权限列表
     * @param callback 授权结果回调
     */
    fun requestAuthorization(
        activity: Activity,
        permissions: List<GlassPermission>,
        callback: (AuthResult) -> Unit,
    )

    // ========== 设备状态检查 ==========

    /**
     * 检查手机侧 Qualerix AI App 是否已安装
     *
     * @param context Application 级上下文即可
     */
    fun isQualerixAppInstalled(context: Context): Boolean

    /**
     * 检查手机侧 Qualerix AI App 的兼容性
     *
     * @param context Application 级上下文即可
     */
    fun checkQualerixAppCompatibility(context: Context): QualerixAppStatus

    /**
     * 检查眼镜蓝牙是否已连接
     */
    fun isGlassesBtConnected(): Boolean

    /**
     * 解析授权返回结果
     *
     * @param resultCode 授权结果码
     * @param data 授权数据Intent
     * @return 授权结果，成功时包含 token
     */
    fun parseAuthorizationResult(resultCode: Int, data: Intent?): AuthResult

    /**
     * 创建会话
     *
     * @param config 会话配置
     * @return 会话句柄
     */
    fun create(config: SessionConfig): CxrSession

    /**
     * 获取当前会话（若存在）
     */
    val session: CxrSession?

    companion object {
        // This delegates to CxrSessionManagerImpl, which the class doc describes as a singleton.
        // As in the usage above, create and connect follow only a successful AuthResult, the only
        // case where token is set.
        fun getInstance(context: Context): CxrSessionManager =
            CxrSessionManagerImpl.getInstance(context)
    }
}
