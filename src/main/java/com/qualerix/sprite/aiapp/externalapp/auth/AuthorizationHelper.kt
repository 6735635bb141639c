/*
 * Gets an access token for the calling app from one of two companion apps, the regular app or the
 * global one, and records which permissions were asked for. requestAuthorization first queries the
 * chosen app's content provider for a token and returns it at once in a RESULT_OK Intent. If no
 * token comes back, it starts that app's authorization screen and returns null. The caller then
 * passes the activity result to parseAuthorizationResult, which is the only place that sets
 * authorized. All state lives in this singleton and is replaced on each request, so
 * hasGlassPermission reflects only the most recent request.
 */
package com.qualerix.sprite.aiapp.externalapp.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Pair

/**
 * 授权管理器
 * 负责处理与 AI 应用的授权流程
 */
object AuthorizationHelper {



    // 最小要求的 qualerix 应用版本
    const val minQualerixAppRequired = 10110000

    /**
     * Reset to false by every request and set true only by parseAuthorizationResult, so a token
     * returned straight from the provider leaves it false.
     */
    private var authorized: Boolean = false
    /**
     * Replaced by every request, and becomes null when the overload without permissions is used.
     */
    private var requestedPermissions: Array<GlassPermission>? = arrayOf()
    private var hiQualerixConnected = false

    fun isConnectHiQualerix(): Boolean {
        Log.d("AuthorizationHelper", "cxrl-- isConnectHiQualerix:${hiQualerixConnected} ")
        return hiQualerixConnected
    }

    /**
     * 请求授权
     * @param activity 当前 Activity
     * @param requestCode 请求码
     * @return 如果直接返回 Token，返回 Pair<Int, Intent?>；否则启动授权页面并返回 null
     */
    fun requestAuthorization(activity: Activity, requestCode: Int): Pair<Int, Intent?>? {
        return requestAuthorization(activity, null, requestCode)
    }

    /**
     * 申请获取眼镜权限
     */
    fun requestAuthorization(activity: Activity, permissions: Array<GlassPermission>?, requestCode: Int): Pair<Int, Intent?>? {
        // Any exception from the provider query or from starting the screen falls to the catch
        // below and yields a canceled Pair.
        try {
            Log.d("AuthorizationHelper", "CXRL SDK info: 1.1.2,Time:2026-08-28 16:36:21")
            Log.d("AuthorizationHelper", "requestAuthorization from package: ${activity.packageName},permissions: ${permissions?.joinToString(",")}")

            authorized = false
            requestedPermissions = permissions

            // The global provider is chosen only when the regular app is missing or below the
            // minimum version and the global app meets it.
            var providerUri : String
            //判断选择普通provider还是官网版本provider
            if(!isRequiredQualerixAppInstalled(activity) && isRequiredHiQualerixInstalled(activity)){
                providerUri = "content://com.qualerix.sprite.global.aiapp.cxrl.provider/thirdAuth"
                // This is the only place hiQualerixConnected is set; a later call that picks the
                // regular provider leaves it unchanged.
                hiQualerixConnected = true
                Log.d("AuthorizationHelper", "choose authProvider:Global ")

            }else{
                providerUri = "content://com.qualerix.sprite.aiapp.cxrl.provider/thirdAuth"
            }
            // 1. 先尝试从 ContentProvider 获取 Token
            val cursor = activity.contentResolver.query(
                Uri.parse(providerUri),
                permissions?.map { it.permission }?.toTypedArray(),
                activity.packageName,
                null,
                null
            )
            if (cursor == null) {
                Log.e("AuthorizationHelper", "cursor null")
            } else {
                var token: String? = null

                if (cursor != null) {
                    try {
                        val columnIndex = cursor.getColumnIndex("token")
                        // Only the first row is read, and a cursor without a "token" column leaves
                        // token null so the authorization screen is started.
                        if (columnIndex >= 0 && cursor.moveToFirst()) {

                            token = cursor.getString(columnIndex)
                            Log.d("AuthorizationHelper", "token received: ${token != null}")
                        }
                    } catch (e: Exception) {
                        Log.e("AuthorizationHelper", "error = ${e.message}")
                    } finally {
                        // Closed here in every case, so the cursor is never used after this block.
                        cursor.close()
                    }
                }
                //应用返回"LOGIN" 代表app未登陆
                if (token != null) {
                    val data = Intent().apply {
                        if(token=="LOGIN"){
                            Log.d("AuthorizationHelper", "需要先登陆app")
                            putExtra("auth_result", 2002)
                        }else{
                            putExtra("auth_result", 2001)
                            putExtra("auth_token", token)
                        }
                    }
                    // This is android.util.Pair, not Kotlin's Pair, so callers read first and
                    // second as fields.
                    return Pair(Activity.RESULT_OK, data)
                }
            }


            // 2. 未获取到 Token，启动授权页面
            val intent = Intent().apply {
                // The regular app is preferred over the global one. If neither meets the minimum
                // version the intent has no target, and any exception from starting it is caught
                // below and a canceled result is returned.
                if (isRequiredQualerixAppInstalled(activity)) {
                    component = ComponentName("com.qualerix.sprite.aiapp", "com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationActivity")
                } else if (isRequiredHiQualerixInstalled(activity)) {
                    component = ComponentName("com.qualerix.sprite.global.aiapp", "com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationActivity")
                }
            }
            // Falls back to an empty array, so the screen always receives a key_permission extra,
            // even when permissions is null.
            intent.putExtra("key_permission", requestedPermissions?.map { it.permission }?.toTypedArray() ?: emptyArray())
            activity.startActivityForResult(intent, requestCode)
            Log.d("AuthorizationHelper", "启动授权页面")
            // Null means the outcome will arrive later in onActivityResult under requestCode and
            // should be passed to parseAuthorizationResult.
            return null
        } catch (e: Exception) {
            Log.e("AuthorizationHelper", "启动授权页面失败", e)
            return Pair<Int, Intent?>(Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * 检测 qualerix 官方应用是否已安装
     * @param activity 当前 Activity
     * @return 是否已安装
     */
    @Deprecated("miss app version check",
        replaceWith = ReplaceWith("isRequiredQualerixAppInstalled()"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Succeeds for any installed version, because getPackageInfo throws only when the package is
     * absent.
     */
    fun isQualerixAppInstalled(activity: Activity): Boolean {
        return try {
            activity.packageManager.getPackageInfo("com.qualerix.sprite.aiapp", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检测 qualerix 官方应用是否已安装，并且官方版本达到最低版本要求
     * @param activity 当前 Activity
     * @return 是否已安装
     */
    fun isRequiredQualerixAppInstalled(activity: Activity): Boolean {
        val pm = activity.packageManager
        // A missing package throws NameNotFoundException, which returns false straight from the
        // function.
        val version = try {
            pm.getPackageInfo("com.qualerix.sprite.aiapp", 0).versionCode
            .also {
                Log.d("AuthorizationHelper", "cxrl-- find aiapp vercode:$it,required at least:${minQualerixAppRequired} ")
            }
        } catch (e: Exception) {
            Log.w("AuthorizationHelper", "cxrl-- Required Ai app not available ")
            return false
        }
        // A versionCode exactly equal to minQualerixAppRequired passes, and one lower fails.
        return version >= minQualerixAppRequired
    }

    /**
     * Same version check as isRequiredQualerixAppInstalled, applied to the global package with the
     * same minimum.
     */
    fun isRequiredHiQualerixInstalled(activity: Activity): Boolean {
        val pm = activity.packageManager
        val version = try {
            pm.getPackageInfo("com.qualerix.sprite.global.aiapp", 0).versionCode
                .also {
                    Log.d(
                        "AuthorizationHelper",
                        "cxrl-- find aiappGLOBAL vercode:$it ,required at least:${minQualerixAppRequired}"
                    )
                }
        } catch (e: Exception) {
            Log.w("AuthorizationHelper", "cxrl-- Required Hi qualerix app not available ")
            return false
        }
        return version >= minQualerixAppRequired
    }

    /**
     * 检查是否可以启动应用
     * @param activity 当前 Activity
     * @param packageName 包名
     * @return 是否可以启动
     */
    fun canLaunchApp(activity: Activity, packageName: String): Boolean {
        return try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // which gives false.
            val intent = activity.packageManager.getLaunchIntentForPackage(packageName)
            intent != null
        } catch (e: Exception) {
            false
        }
    }

    fun hasGlassPermission(permission: GlassPermission): Boolean {
        // The elvis binds tighter than &&, so this reads as (contains ?: false) && authorized. For
        // example, with requestedPermissions null the result is false, and with the permission
        // listed but no successful parse the result is also false.
        val result = requestedPermissions?.contains(permission) ?: false && authorized
        Log.d("AuthorizationHelper", "hasGlassPermission : $permission ?, result: $result")
        return result
    }


    /**
     * 获取授权结果（当从授权页面返回时调用）
     * @param resultCode 结果码
     * @param data 返回的 Intent
     * @return 授权结果
     */
    fun parseAuthorizationResult(resultCode: Int, data: Intent?): AuthResult {
        // A non-OK result code or null data gives AuthCancel. A missing auth_result extra defaults
        // to 2002 and gives AuthFail.
        return try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val authResult = data.getIntExtra("auth_result", 2002)
                if (authResult == 2001) {
                    val token = data.getStringExtra("auth_token")
                    // For example, RESULT_OK with auth_result 2001 and an empty auth_token gives
                    // AuthFail and leaves authorized false.
                    if (!token.isNullOrEmpty()) {
                        authorized = true
                        AuthResult.AuthSuccess(token)
                    } else {
                        AuthResult.AuthFail
                    }
                } else if (authResult == 2003) {
                    AuthResult.AuthCancel
                } else {
                    AuthResult.AuthFail
                }
            } else {
                // 用户取消或返回
                Log.d("AuthorizationHelper", "授权被取消或失败")
                AuthResult.AuthCancel
            }
        } catch (e: Exception) {
            Log.e("AuthorizationHelper", "解析授权结果失败", e)
            AuthResult.AuthFail
        }
    }
}
