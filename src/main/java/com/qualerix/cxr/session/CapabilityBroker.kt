/*
 * Gates calls to glasses features on the current session state and turns each link call's outcome
 * into a SessionResult. Every public method except stopAudioStream runs checkSessionState, which
 * reads the live state through stateProvider and lets calls through only in Started, copying a
 * rejection's code and message into a result of the caller's type. The action methods wrap the
 * link call so that a false or negative reply, or a thrown exception with its message, becomes
 * INTERNAL_ERROR. The two custom methods also require the matching session type from config.
 */
package com.qualerix.cxr.session

import android.util.Log
import com.qualerix.cxr.Caps
import com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient

/**
 * 能力代理
 *
 * 管理所有眼镜侧能力调用，统一状态检查和错误处理。
 */
class CapabilityBroker(
    private val config: SessionConfig,
    private val linkClient: ExternalAppClient,
    private val stateProvider: () -> SessionState,
    private val logTag: String,
) {

    /**
     * Returns null, meaning go ahead, only for Started. Paused and Terminating get their own
     * codes, and every other state, such as Starting or Idle, gets SESSION_NOT_STARTED. The return
     * type is SessionResult<*>, so callers rebuild the result with their own type parameter.
     */
    private fun checkSessionState(): SessionResult<*>? {
        return when (stateProvider()) {
            SessionState.Paused -> SessionResult(SessionErrorCode.SESSION_PAUSED, null, SessionErrorCode.SESSION_PAUSED.message)
            SessionState.Started -> null
            SessionState.Terminating -> SessionResult(SessionErrorCode.SESSION_TERMINATING, null, SessionErrorCode.SESSION_TERMINATING.message)
            else -> SessionResult(SessionErrorCode.SESSION_NOT_STARTED, null, SessionErrorCode.SESSION_NOT_STARTED.message)
        }
    }

    /**
     * State is checked before the cache, so a paused session gets SESSION_PAUSED even when cached
     * info exists.
     */
    fun queryGlassesInfo(cachedInfo: GlassesInfo?): SessionResult<GlassesInfo> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        if (cachedInfo != null) {
            return SessionResult(SessionErrorCode.OK, cachedInfo)
        }
        Log.w(logTag, "queryGlassesInfo: no cached info, triggering async fetch")
        // The call only starts the fetch; the report arrives later. Callers get
        // DATA_NOT_READY and should retry after onDeviceInfoChanged.
        linkClient.getGlassDeviceInfo()
        return SessionResult(
            SessionErrorCode.DATA_NOT_READY,
            null,
            "Device info not yet available. Retry after onDeviceInfoChanged callback."
        )
    }

    fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            // ok is the link's own report; false becomes INTERNAL_ERROR with a fixed message
            // naming the call.
            val ok = linkClient.takePhoto(width, height, quality)
            if (ok) {
                Log.i(logTag, "takePhoto: OK")
                SessionResult(SessionErrorCode.OK)
            } else {
                SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "takePhoto 返回 false")
            }
        } catch (e: Exception) {
            Log.e(logTag, "capability error", e)
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    fun startAudioStream(): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            val ok = linkClient.startAudioStream(1)
            if (ok) {
                Log.i(logTag, "startAudioStream: OK")
                SessionResult(SessionErrorCode.OK)
            } else {
                SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "startAudioStream 返回 false")
            }
        } catch (e: Exception) {
            Log.e(logTag, "capability error", e)
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    /**
     * Unlike the other calls, this runs without a session-state check, so it still reaches the
     * link while Paused, Terminating or Idle. A thrown exception is returned in the result without
     * being logged.
     */
    fun stopAudioStream(): SessionResult<Unit> = try {
        linkClient.stopAudioStream()
        Log.i(logTag, "stopAudioStream: OK")
        SessionResult(SessionErrorCode.OK)
    } catch (e: Exception) {
        SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
    }

    /**
     * The UI level is mapped to the hardware range before the call, and the log line records both
     * values, for example level=50→8.
     */
    fun setGlassVolume(level: Int): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            val hwLevel = mapLevelToHardware(level)
            val ok = linkClient.setGlassVolume(hwLevel)
            if (ok) {
                Log.i(logTag, "setGlassVolume: OK level=$level→$hwLevel")
                SessionResult(SessionErrorCode.OK)
            } else {
                SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "setGlassVolume 返回 false")
            }
        } catch (e: Exception) {
            Log.e(logTag, "capability error", e)
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    fun setGlassBrightness(level: Int): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            val hwLevel = mapLevelToHardware(level)
            val ok = linkClient.setGlassBrightness(hwLevel)
            if (ok) {
                Log.i(logTag, "setGlassBrightness: OK level=$level→$hwLevel")
                SessionResult(SessionErrorCode.OK)
            } else {
                SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "setGlassBrightness 返回 false")
            }
        } catch (e: Exception) {
            Log.e(logTag, "capability error", e)
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    /**
     * The session-type check comes before the state check, so a CUSTOM_VIEW session gets
     * INVALID_ARGUMENT here even while paused.
     */
    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): SessionResult<Unit> {
        if (config.sessionType != SessionType.CUSTOM_APP) {
            return SessionResult(
                SessionErrorCode.INVALID_ARGUMENT,
                null,
                "sendCustomCmd 仅 CUSTOM_APP 可用"
            )
        }
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            Log.i(logTag, "sendCustomCmd: cmd=$cmd capsSize=${payload.size()} streamSize=${stream.size}")
            val resultCode = linkClient.sendCustomCmd(cmd, payload, stream)
            // A null or negative result code is a failure; zero and any positive value count as
            // OK.
            if (resultCode != null && resultCode >= 0) {
                Log.i(logTag, "sendCustomCmd: OK cmd=$cmd resultCode=$resultCode")
                SessionResult(SessionErrorCode.OK)
            } else {
                SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "sendCustomCmd 返回 $resultCode")
            }
        } catch (e: Exception) {
            Log.e(logTag, "capability error", e)
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    /**
     * Uses the same ordering as sendCustomCmd, reporting a wrong session type before session
     * state. The link call returns nothing, so success means only that it did not throw.
     */
    fun customViewUpdate(updateJson: String): SessionResult<Unit> {
        if (config.sessionType != SessionType.CUSTOM_VIEW) {
            return SessionResult(
                SessionErrorCode.INVALID_ARGUMENT,
                null,
                "customViewUpdate 仅 CUSTOM_VIEW 可用"
            )
        }
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            linkClient.customViewUpdate(updateJson)
            Log.i(logTag, "customViewUpdate: OK jsonLen=${updateJson.length}")
            SessionResult(SessionErrorCode.OK)
        } catch (e: Exception) {
            Log.e(logTag, "capability error", e)
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    companion object {
        /**
         * Clamps to 0..100, then rounds to the nearest of 16 steps. For example, 50 gives
         * (750+50)/100 = 8, 100 gives 15, 3 gives 0 and 4 gives 1, while out-of-range input such
         * as -5 or 200 lands on 0 or 15.
         */
        fun mapLevelToHardware(level: Int): Int {
            // UI level 0-100 四舍五入线性映射至硬件 0-15
            return ((level.coerceIn(0, 100) * 15 + 50) / 100).coerceIn(0, 15)
        }
    }
}
