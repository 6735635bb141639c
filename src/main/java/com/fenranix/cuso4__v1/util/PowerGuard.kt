/*
 * Checks whether the app is exempt from the system's battery optimizations and opens the system
 * screens for requesting or managing that exemption. isIgnoringBatteryOptimizations only reads
 * state and reports false on any failure. openBatterySettings tries the per-app request dialog
 * first and falls back to the general settings list through firstResolvable.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * 后台可靠性辅助：查询应用是否已加入系统省电白名单，并打开对应的系统入口。
 *
 * - 请求白名单是用户授权弹窗；入口可能打不开，此时退回系统省电设置页。
 * - 只有系统返回已加入白名单，才能显示成功。
 */
object PowerGuard {

    /** 当前应用是否已被系统省电策略白名单。 */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        return try {
            // A missing service, or one that is not a PowerManager, counts as not exempt rather
            // than as an error.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Throwable) {
            false
        }
    }

    /** "请求加入系统省电白名单"系统弹窗入口。 */
    fun requestIgnoreIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.fromParts("package", context.packageName, null))

    /** 兜底：打开"忽略电池优化"系统设置页。 */
    fun settingsIntent(): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /** 尝试打开请求弹窗；失败时再打开系统设置页。两项都启动失败才返回 false。 */
    fun openBatterySettings(context: Context): Boolean {
        // Order matters: the settings list is started only if starting the request dialog throws.
        return firstResolvable(context, listOf(requestIgnoreIntent(context), settingsIntent()))
    }

    private fun firstResolvable(context: Context, intents: List<Intent>): Boolean {
        for (it in intents) {
            val started = try {
                // 从非 Activity 上下文启动 Activity，必须带 NEW_TASK。
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
                true
            } catch (_: Throwable) {
                false
            }
            // Stops at the first intent whose start did not throw; a successful start does not
            // mean the user granted the exemption, so callers must re-check
            // isIgnoringBatteryOptimizations.
            if (started) return true
        }
        return false
    }
}
