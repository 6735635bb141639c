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
 * 眼镜语音保活前台服务。
 *
 * 眼镜会话开启语音监听时由 [com.fenranix.cuso4__v1.glasses.AndroidGlassesKeepAlive] 启动，
 * 以常驻通知让进程在后台继续收眼镜麦克风音频；监听关闭或会话结束时停止。
 * 通知上的「停止」只停本服务：监听退回仅前台（GlassesListenMode.FOREGROUND_ONLY）。
 */
class GlassesVoiceService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            // Not sticky, so the system does not recreate a service the user stopped.
            return START_NOT_STICKY
        }
        startForegroundSafely()
        return START_STICKY
    }

    private fun startForegroundSafely() {
        // 前台通知失败只记日志，服务继续运行。
        runCatching {
            val nm = getSystemService(NotificationManager::class.java)!!
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, getString(R.string.glasses_voice_channel_name), NotificationManager.IMPORTANCE_LOW)
                ch.description = getString(R.string.glasses_voice_channel_desc)
                nm.createNotificationChannel(ch)
            }
            startForeground(NOTIFICATION_ID, buildNotification())
        }.onFailure { Log.w(TAG, "前台通知失败（继续运行）: ${it.message}") }
    }

    private fun buildNotification(): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val content = launch?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Request code 1 and the stop action keep this PendingIntent separate from the content intent.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, GlassesVoiceService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.glasses_voice_notify_title))
            .setContentText(getString(R.string.glasses_voice_notify_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(content)
            .addAction(0, getString(R.string.glasses_voice_notify_stop), stop)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "GlassesVoiceService"
        private const val CHANNEL_ID = "glasses_voice"
        private const val NOTIFICATION_ID = 24936
        private const val ACTION_STOP = "com.fenranix.cuso4__v1.action.GLASSES_VOICE_STOP"

        /** 服务是否在运行（onCreate 到 onDestroy）。 */
        @Volatile
        var running = false
            private set

        /** 启动保活服务；启动被拒（如后台启动限制）时返回 false。 */
        fun start(context: Context): Boolean =
            runCatching { context.startForegroundService(Intent(context, GlassesVoiceService::class.java)) != null }
                .onFailure { Log.w(TAG, "启动语音保活服务失败: ${it.message}") }
                .getOrDefault(false)

        fun stop(context: Context) {
            // 停止服务时的异常一律忽略。
            runCatching { context.stopService(Intent(context, GlassesVoiceService::class.java)) }
        }
    }
}
