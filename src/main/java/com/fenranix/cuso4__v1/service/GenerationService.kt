package com.fenranix.cuso4__v1.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.fenranix.cuso4__v1.R

/**
 * 生成保活的前台服务：[GenerationController] 开始生成时 [start]，进度经 [update] 刷新通知上的百分比，
 * 结束、取消或中止时 [stop]。服务本身不做生成，只让进程在后台生成期间保持前台。
 */
class GenerationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 前台通知失败只记日志；生成本身不依赖服务。
        runCatching { startForeground(NOTIFICATION_ID, notification(this, label, percent)) }
            .onFailure { Log.w(TAG, "前台通知失败: ${it.message}") }
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "GenerationService"
        private const val CHANNEL_ID = "cu_generation"
        /** Apart from AgentService's 24935 and GlassesVoiceService's 24936: each service keeps its own notification. */
        private const val NOTIFICATION_ID = 24937

        /** 最近一次 [start] 的 Application Context；[stop] 用它停服务。 */
        @Volatile private var appContext: Context? = null
        @Volatile private var label: String = ""
        @Volatile private var percent: Int = 0

        fun start(context: Context, label: String) {
            val app = context.applicationContext
            appContext = app
            this.label = label
            percent = 0
            runCatching { app.startForegroundService(Intent(app, GenerationService::class.java)) }
                .onFailure { Log.w(TAG, "启动生成保活服务失败: ${it.message}") }
        }

        fun update(context: Context, pct: Int) {
            // Only a running generation (started and not yet stopped) refreshes its notification.
            if (appContext == null || pct == percent) return
            percent = pct
            runCatching {
                context.getSystemService(NotificationManager::class.java)
                    ?.notify(NOTIFICATION_ID, notification(context, label, pct))
            }
        }

        fun stop() {
            val app = appContext ?: return
            appContext = null
            runCatching { app.stopService(Intent(app, GenerationService::class.java)) }
                .onFailure { Log.w(TAG, "停止生成保活服务失败: ${it.message}") }
        }

        private fun notification(context: Context, label: String, pct: Int): Notification {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.gen_notification_channel), NotificationManager.IMPORTANCE_LOW,
                ))
            }
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
            }
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.gen_notification_title))
                .setContentText(context.getString(R.string.gen_notification_text, label, pct))
                .setProgress(100, pct, false)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }
}
