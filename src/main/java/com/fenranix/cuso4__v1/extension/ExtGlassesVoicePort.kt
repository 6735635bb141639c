/*
 * Implements GlassesVoicePort by forwarding to ExtVoiceBridge: the listener and status live in the
 * bridge, commands go to its ext object, and a local enabled flag gates start and audio delivery.
 */
package com.fenranix.cuso4__v1.extension

import android.content.Context
import com.fenranix.cuso4__v1.glasses.GlassesVoicePort
import com.fenranix.cuso4__v1.glasses.GlassesVoiceStatus

/**
 * 经 [ExtVoiceBridge] 转发到扩展的眼镜语音端口；扩展调用失败一律忽略。
 */
class ExtGlassesVoicePort(context: Context) : GlassesVoicePort {

    /** 眼镜语音端口是否当前启用。 */
    @Volatile
    private var enabled: Boolean = true

    override fun setListener(listener: GlassesVoicePort.Listener?) {
        ExtVoiceBridge.setListener(listener)
    }

    override fun setEnabled(enabled: Boolean) {
        // 同步镜像到扩展与桥。
        this.enabled = enabled
        // A failure from the extension is swallowed, so the local flag and the bridge still
        // update.
        runCatching { ExtVoiceBridge.ext?.setVoiceEnabled(enabled) }
        ExtVoiceBridge.updateEnabled(enabled)
    }

    override fun isEnabled(): Boolean = enabled

    override fun start() {
        if (!enabled) return
        runCatching { ExtVoiceBridge.ext?.startVoice() }
        ExtVoiceBridge.updateEnabled(true)
    }

    override fun stop() {
        runCatching { ExtVoiceBridge.ext?.stopVoice() }
    }

    override fun onAudio(bytes: ByteArray) {
        // Audio that is disabled or empty is dropped before it reaches the extension.
        if (!enabled) return
        if (bytes.isEmpty()) return
        runCatching { ExtVoiceBridge.ext?.onAudio(bytes) }
    }

    override fun status(): GlassesVoiceStatus = ExtVoiceBridge.currentStatus()
}
