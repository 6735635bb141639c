/*
 * Test double for the IGlassesHost binder stub with no SDK behind it. Queries answer with
 * ContractDefaults values and with a ProtocolInfo built once from the constructor arguments.
 * attach and executeCommand answer NOT_IMPLEMENTED, detach does nothing, and getExtCallback hands
 * out one shared no-op callback. Photo handoffs and voice intents are recorded in volatile fields
 * with private setters so tests can read what arrived, and each received photo descriptor is
 * closed.
 */
package com.velsario.cuso4.contract.stub

import com.velsario.cuso4.contract.AttachResult
import com.velsario.cuso4.contract.CommandAccept
import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.CuMeta
import com.velsario.cuso4.contract.DeviceFacts
import com.velsario.cuso4.contract.ErrorCode
import com.velsario.cuso4.contract.IGlassesExt
import com.velsario.cuso4.contract.IGlassesExtCallback
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.PhotoHandoff
import com.velsario.cuso4.contract.PhotoResult
import com.velsario.cuso4.contract.ProtocolInfo
import com.velsario.cuso4.contract.SessionState
import com.velsario.cuso4.contract.VoiceIntent
import java.io.IOException

/**
 * 无 SDK 依赖的 IGlassesHost stub。
 * 查询返回对应类的 ContractDefaults 空初值；attach 返回 NOT_IMPLEMENTED。
 */
class StubGlassesHost(
    versionCode: Int = 0,
    versionName: String? = "stub-host",
) : IGlassesHost.Stub() {

    /**
     * Holds the result of the most recent attach, the same object that call returned.
     */
    @Volatile var lastAttachResult: AttachResult? = null
        private set
    @Volatile var lastPhotoBytes: Long = 0
        private set
    @Volatile var lastPhotoCaptureId: Int = 0
        private set
    @Volatile var closedPhotoFdCount: Int = 0
        private set
    @Volatile var lastVoiceRequestId: Int = 0
        private set
    @Volatile var lastVoiceIntent: Int = 0
        private set
    @Volatile var lastDebugCommand: String? = null
        private set

    /**
     * The one instance returned by getProtocolInfo and passed as hostInfo to each attach result.
     */
    private val protocolInfo: ProtocolInfo =
        ContractDefaults.hostProtocolInfo(versionCode, versionName, 0)

    /** getExtCallback 返回的 noop 实例 */
    private val noopExtCallback: IGlassesExtCallback = object : IGlassesExtCallback.Stub() {
        override fun onPhotoReady(result: PhotoResult?) {}
        override fun onSessionStateChanged(state: SessionState?) {}
        override fun onVoiceEvent(
            kind: Int,
            text: String?,
            decodeMs: Long,
            kwsHits: Int,
            commands: Int,
            ready: Boolean,
            error: String?,
        ) {}
        override fun onVoiceIntentResult(result: CommandResult?) {}
    }

    // 查询类
    override fun ping(): Int = 0
    override fun getProtocolInfo(): ProtocolInfo = protocolInfo
    /**
     * Returns the same no-op instance every time, and its methods all do nothing.
     */
    override fun getExtCallback(): IGlassesExtCallback = noopExtCallback

    override fun requestDeviceFacts(): DeviceFacts = ContractDefaults.emptyDeviceFacts()
    override fun getLatestCu(): CuMeta = ContractDefaults.emptyCuMeta()

    // attach：→ NOT_IMPLEMENTED
    override fun attach(extInfo: ProtocolInfo?, ext: IGlassesExt?, hostCallback: IGlassesHostCallback?): AttachResult {
        // Every attach reports NOT_IMPLEMENTED with zero caps. attachedAtMs is read at call time,
        // so two results differ in that field.
        val result = ContractDefaults.attachResult(
            code = ErrorCode.NOT_IMPLEMENTED,
            hostInfo = protocolInfo,
            attachedAtMs = System.currentTimeMillis(),
        )
        lastAttachResult = result
        return result
    }

    override fun detach(ext: IGlassesExt?) {}

    // executeCommand：→ NOT_IMPLEMENTED
    override fun executeCommand(command: CommandRequest?, callback: IGlassesHostCallback?): CommandAccept =
        ContractDefaults.commandAccept(ErrorCode.NOT_IMPLEMENTED)

    // 照片交付：收 fd 即关
    override fun openPhotoHandoff(handoff: PhotoHandoff?) {
        // A null handoff is ignored and leaves every recorded field unchanged.
        handoff ?: return
        // Capture id and size are recorded before the descriptor check, so a handoff without an fd
        // still updates them.
        lastPhotoCaptureId = handoff.captureId
        lastPhotoBytes = handoff.sizeBytes
        val fd = handoff.fd
        if (fd != null) {
            try {
                fd.close()
            } catch (_: IOException) { /* best-effort */ }
            // Counted even when close throws IOException, so the count is of descriptors received
            // and closed, whether or not the close succeeded.
            closedPhotoFdCount++
        }
    }

    // 语音：收到即记录
    override fun deliverVoiceIntent(intent: VoiceIntent?) {
        // A null intent changes nothing; otherwise the request id and intent code overwrite the
        // previous ones.
        intent ?: return
        lastVoiceRequestId = intent.requestId
        lastVoiceIntent = intent.intent
    }

    /**
     * Only the last command is kept, and unlike StubGlassesExt no call list is recorded.
     */
    override fun debugCommand(command: String?) { lastDebugCommand = command }
}
