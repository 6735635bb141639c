/*
 * Wraps an attached CxrSession to start and stop glasses audio streaming and to set display
 * brightness, logging each SDK outcome. attach must come first, since startAudio and setBrightness
 * return false without a session. The audio callback is registered once per start/stop cycle and
 * forwards PCM only while the streaming flag is set. A successful start or the SDK's stream-state
 * event raises that flag, and stopAudio clears it. detach stops streaming before dropping the
 * session.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.IAudioCallback

/**
 * 真机主路 [GlassesSessionIo]：包一个已连上的 [CxrSession]，做音频推流起停 + 屏幕亮度。
 *
 * 本类仅做调用与日志；所有 SDK 调用都包在 runCatching 里，异常只记日志不外抛。
 */
class CxrSessionIo(private val diag: GlassesDiag) : GlassesSessionIo {

    private var session: CxrSession? = null
    /**
     * Volatile because the SDK callback may read these on a thread other than the one calling
     * start and stop.
     */
    @Volatile private var onPcm: ((ByteArray) -> Unit)? = null
    @Volatile private var streaming: Boolean = false
    private var callbackAdded = false

    private val audioCallback = object : IAudioCallback {
        override fun onAudioReceived(data: ByteArray) {
            // Chunks that arrive after stopAudio, or while the stream is reported inactive, are
            // dropped.
            if (streaming) onPcm?.invoke(data)
        }

        override fun onAudioError(code: Int, message: String?) {
            diag.log("AUDIO", "error code=$code streaming=$streaming")
        }

        override fun onAudioStreamStateChanged(active: Boolean) {
            streaming = active
            diag.log("AUDIO", "stream active=$active")
        }
    }

    override fun attach(session: CxrSession) {
        this.session = session
    }

    override fun detach() {
        stopAudio() // 断开会话前先停掉推流
        session = null
    }

    override fun startAudio(onPcm: (ByteArray) -> Unit): Boolean {
        val s = session ?: run {
            diag.log("AUDIO", "start ignored: no session")
            return false
        }
        this.onPcm = onPcm
        // callbackAdded is set even when addAudioCallback throws, so a failed registration is not
        // retried until stopAudio resets the flag.
        if (!callbackAdded) {
            runCatching { s.addAudioCallback(audioCallback) }.onFailure {
                diag.log("AUDIO", "addAudioCallback threw: ${it.javaClass.simpleName}")
            }
            callbackAdded = true
        }
        return runCatching { s.startAudioStream() }
            .onSuccess { r ->
                if (r.isSuccess) {
                    streaming = true
                    diag.log("AUDIO", "startAudioStream sent")
                } else {
                    streaming = false
                    diag.log("AUDIO", "startAudioStream failed: ${r.code.name}(${r.code.code})")
                }
            }
            .onFailure {
                diag.log("AUDIO", "startAudioStream threw: ${it.javaClass.simpleName}")
            }
            .map { it.isSuccess }
            .getOrDefault(false)
    }

    override fun stopAudio() {
        onPcm = null
        streaming = false
        val s = session ?: return
        runCatching { s.stopAudioStream() }
            .onSuccess { r -> if (!r.isSuccess) diag.log("AUDIO", "stopAudioStream code=${r.code.name}") }
            .onFailure { diag.log("AUDIO", "stopAudioStream threw: ${it.javaClass.simpleName}") }
        if (callbackAdded) {
            runCatching { s.removeAudioCallback(audioCallback) }
            callbackAdded = false
        }
    }

    override fun setBrightness(level: Int): Boolean {
        val s = session ?: return false
        // Out-of-range levels are clamped, e.g. 150 becomes 100 and -5 becomes 0.
        val v = level.coerceIn(0, 100)
        return runCatching { s.setGlassBrightness(v) }
            .onSuccess { r ->
                if (r.isSuccess) diag.log("DISPLAY", "setGlassBrightness($v) sent")
                else diag.log("DISPLAY", "setGlassBrightness($v) failed: ${r.code.name}(${r.code.code})")
            }
            .onFailure { diag.log("DISPLAY", "setGlassBrightness threw: ${it.javaClass.simpleName}") }
            .map { it.isSuccess }
            .getOrDefault(false)
    }
}
