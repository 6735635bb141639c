/*
 * Reports the three conditions that keep the voice service alive on a real device, and starts or
 * stops that service through GlassesVoiceService's static calls.
 */
package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.fenranix.cuso4__v1.service.GlassesVoiceService

/** 真机保活观测：通知是否开启、是否豁免电池优化、语音服务是否在运行。 */
class AndroidGlassesKeepAlive(private val context: Context) : GlassesKeepAlivePort {

    /**
     * Each platform query is wrapped in runCatching, so a thrown exception reads as false instead
     * of failing the whole status snapshot.
     */
    override fun status(): GlassesKeepAliveStatus = GlassesKeepAliveStatus(
        notificationsGranted =
            runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(false),
        batteryUnrestricted =
            runCatching {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(context.packageName)
            }.getOrDefault(false),
        serviceRunning = GlassesVoiceService.running,
    )

    override fun startService(): Boolean = GlassesVoiceService.start(context)

    override fun stopService() {
        GlassesVoiceService.stop(context)
    }
}
