/*
 * Singleton that checks whether the companion app is installed and new enough, keeps at most one
 * session that is not Idle, and handles glasses authorization. getInstance builds one instance
 * over the application context. create fills the session slot, and onSessionClosed empties it.
 * requestAuthorization stores a callback and a new request code. The result then comes either at
 * once from the helper or later through parseAuthorizationResult, called with the activity result.
 * Either path fires the stored callback once and then clears it.
 */
package com.qualerix.cxr.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import java.util.concurrent.atomic.AtomicInteger

/**
 * 眼镜设备能力检测、授权、以及 CxrSession 的生命周期管理。
 *
 * 内部持有 AuthorizationHelper 的 requestCode 状态，授权回调通过
 * (resultCode, data) 触发。
 */
class CxrSessionManagerImpl(private val context: Context) : CxrSessionManager {

    /**
     * Only create and onSessionClosed assign this, so callers can read the current session but
     * cannot replace it.
     */
    override var session: CxrSessionImpl? = null
        private set

    /** 授权 requestCode 分配 */
    private var requestCode = 0
    /**
     * Only one callback is pending at a time. A second requestAuthorization before a result
     * arrives replaces the first callback, which then never fires.
     */
    private var authCallback: ((AuthResult) -> Unit)? = null

    companion object {
        /**
         * Shared by every instance. Codes start at 1000.
         */
        private val requestCounter = AtomicInteger(1000)

        @Volatile
        private var instance: CxrSessionManagerImpl? = null

        /** 获取 API 入口实例（单例） */
        @JvmStatic
        fun getInstance(context: Context): CxrSessionManager {
            // Double-checked locking. The @Volatile field makes a finished instance visible to
            // other threads without taking the lock.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Keeps the application context, so the singleton never holds an Activity
                    // passed by the caller.
                    val appContext = context.applicationContext
                    CxrSessionManagerImpl(appContext).also { instance = it }
                }
            }
        }
    }

    override fun checkQualerixAppCompatibility(context: Context): QualerixAppStatus {
        // Tries the first package name, then the global one. Any exception from either lookup, not
        // only not-found, ends in null.
        val current = try {
            context.packageManager.getPackageInfo("com.qualerix.sprite.aiapp", 0)
        } catch (_: Exception) {
            try {
                context.packageManager.getPackageInfo("com.qualerix.sprite.global.aiapp", 0)
            } catch (_: Exception) {
                null
            }
        }

        val minRequired = "1.9.0"
        val downloadUrl = "https://static.example/web_assets/site/downloadAI.html"

        return if (current == null) {
            QualerixAppStatus.NotInstalled(minRequired, downloadUrl)
        } else {
            // The check compares the numeric versionCode with the helper's minimum. The
            // minRequired string is only reported back to the caller.
            if (current.versionCode < AuthorizationHelper.minQualerixAppRequired) {
                QualerixAppStatus.VersionTooLow(current.versionName ?: "unknown", minRequired, downloadUrl)
            } else {
                QualerixAppStatus.Compatible(current.versionName ?: "unknown")
            }
        }
    }

    override fun create(config: SessionConfig): CxrSession {
        // A new session is allowed when there is none or the current one is Idle. An Idle session
        // is simply replaced without close.
        if (session != null && session?.state != SessionState.Idle) {
            throw IllegalStateException("已存在活跃会话 (state=${session?.state})，请先 close")
        }
        val impl = CxrSessionImpl(context, config)
        // Gives the session a reference back to this manager.
        impl.managerRef = this
        session = impl
        Log.i("CxrSessionManagerV1_1", "会话创建成功: type=${config.sessionType}")
        return impl
    }

    override fun isGlassesBtConnected(): Boolean {
        // Returns false when no session exists.
        return session?.isGlassesBtConnected() ?: false
    }

    override fun isQualerixAppInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.qualerix.sprite.aiapp", 0)
            true
        } catch (_: Exception) {
            try {
                context.packageManager.getPackageInfo("com.qualerix.sprite.global.aiapp", 0)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /** 会话关闭后清理引用，允许新会话通过 create() 创建 */
    internal fun onSessionClosed() {
        session = null
    }

    // -- 授权 --

    override fun requestAuthorization(activity: Activity, permissions: List<GlassPermission>, callback: (AuthResult) -> Unit) {
        Log.i("CxrSessionManagerV1_1", "requestAuthorization: permissions=$permissions")
        // getAndIncrement returns the old value. If it returns 10000, that code is still used and
        // the counter resets to 1000 for the next call. So codes run from 1000 to 10000.
        requestCode = requestCounter.getAndIncrement().also {
            if (it > 9999) requestCounter.set(1000)
        }
        authCallback = callback
        val glassesPerms = permissions.map { p ->
            when (p) {
                GlassPermission.CAMERA -> com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission.CAMERA
                GlassPermission.MICROPHONE -> com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission.MICROPHONE
                GlassPermission.MEDIA -> com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission.MEDIA
                GlassPermission.DEVICE_MANAGE -> com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission.DEVICE_MANAGE
            }
        }.toTypedArray()
        // 返回非空时结果已可用，直接解析并回调
        AuthorizationHelper.requestAuthorization(activity, glassesPerms, requestCode)?.let { pair ->
            val result = toSessionAuthResult(AuthorizationHelper.parseAuthorizationResult(pair.first, pair.second))
            // Clearing the callback here stops a later parseAuthorizationResult from firing it a
            // second time.
            authCallback?.invoke(result)
            authCallback = null
        }
    }

    override fun parseAuthorizationResult(resultCode: Int, data: Intent?): AuthResult {
        Log.i("CxrSessionManagerV1_1", "parseAuthorizationResult: resultCode=$resultCode")
        val authResult = AuthorizationHelper.parseAuthorizationResult(resultCode, data)
        val sessionResult = toSessionAuthResult(authResult)
        // With no pending callback, the result is only returned.
        authCallback?.invoke(sessionResult)
        authCallback = null
        return sessionResult
    }

    /**
     * Maps the helper's three outcomes. Only success carries the token. Failure maps to
     * NOT_AUTHENTICATED and cancel maps to OPERATION_CANCELLED.
     */
    private fun toSessionAuthResult(result: com.qualerix.sprite.aiapp.externalapp.auth.AuthResult): AuthResult {
        return when (result) {
            is com.qualerix.sprite.aiapp.externalapp.auth.AuthResult.AuthSuccess -> AuthResult(
                true,
                result.token
            )
            is com.qualerix.sprite.aiapp.externalapp.auth.AuthResult.AuthFail -> AuthResult(
                false,
                errorCode = SessionErrorCode.NOT_AUTHENTICATED,
                message = "授权失败"
            )
            is com.qualerix.sprite.aiapp.externalapp.auth.AuthResult.AuthCancel -> AuthResult(
                false,
                errorCode = SessionErrorCode.OPERATION_CANCELLED,
                message = "用户取消授权"
            )
        }
    }
}
