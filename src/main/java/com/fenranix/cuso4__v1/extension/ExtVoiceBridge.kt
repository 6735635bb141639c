package com.fenranix.cuso4__v1.extension

import com.fenranix.cuso4__v1.glasses.GlassesVoicePort
import com.fenranix.cuso4__v1.glasses.GlassesVoiceStatus
import com.fenranix.cuso4__v1.glasses.VoiceCommandFailure
import com.velsario.cuso4.contract.IGlassesExt

/**
 * Process-wide мост к расширению для голосовой фичи. Хранит IGlassesExt binder,
 * активный [GlassesVoicePort.Listener] (экран) и последний известный [GlassesVoiceStatus].
 *
 * Расширение шлёт события голоса (kind/text/long/int/int/bool/string), тут они распределяются
 * на колбэки [GlassesVoicePort.Listener] и слепок [GlassesVoiceStatus].
 */
object ExtVoiceBridge {

    /** Binder сервиса расширения. */
    @Volatile
    var ext: IGlassesExt? = null

    @Volatile
    private var listener: GlassesVoicePort.Listener? = null

    // Последний известный статус; отдаётся через currentStatus().
    @Volatile
    private var status: GlassesVoiceStatus = GlassesVoiceStatus()

    fun attach(binder: IGlassesExt?) {
        ext = binder
    }

    /**
     * Detaching clears only the binder. The listener and the last status stay as they are.
     */
    fun detach() {
        ext = null
    }

    fun setListener(l: GlassesVoicePort.Listener?) {
        listener = l
    }

    fun currentStatus(): GlassesVoiceStatus = status

    /** Обновляет флаг enabled и уведомляет listener. */
    fun updateEnabled(enabled: Boolean) {
        // Only enabled changes here. Kind 3 events never touch it.
        status = status.copy(enabled = enabled)
        // The listener is notified even when the flag did not change.
        listener?.onStateChanged(status)
    }

    /**
     * Распределяет событие по kind: 0 — wake, 1 — команда (ключ в [text]),
     * 2 — сбой команды (код в [text]), 3 — состояние.
     */
    @Suppress("CyclomaticComplexMethod")
    fun onEvent(
        kind: Int,
        text: String?,
        decodeMs: Long,
        kwsHits: Int,
        commands: Int,
        ready: Boolean,
        error: String?,
    ) {
        // Unknown kinds are ignored. decodeMs is used only for kind 1 and the status fields only
        // for kind 3.
        when (kind) {
            0 -> {
                listener?.onWake()
            }
            1 -> {
                // A command without a key is dropped and no failure is reported.
                val key = text ?: return
                listener?.onCommand(key, decodeMs)
            }
            2 -> {
                // Any other code, including null, becomes ERROR.
                val failure = when (text) {
                    "TIMEOUT" -> VoiceCommandFailure.TIMEOUT
                    "NO_TEXT" -> VoiceCommandFailure.NO_TEXT
                    else -> VoiceCommandFailure.ERROR
                }
                listener?.onCommandFailed(failure)
            }
            3 -> {
                // This overwrites all four fields, so a null error clears the previous one.
                status = status.copy(
                    kwsHits = kwsHits,
                    commands = commands,
                    engineReady = ready,
                    lastError = error,
                )
                listener?.onStateChanged(status)
            }
        }
    }
}
