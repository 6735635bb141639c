/*
 * Test double for the IGlassesExt binder stub with no SDK behind it. Each write-down call stores
 * its last argument in a volatile field, readable but not settable from outside, and appends a
 * label to calls, so tests can assert both values and order. Queries return ContractDefaults empty
 * values, and the three voice methods and onAudio do nothing.
 */
package com.velsario.cuso4.contract.stub

import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.GlassesSettings
import com.velsario.cuso4.contract.IGlassesExt
import com.velsario.cuso4.contract.Notice
import com.velsario.cuso4.contract.SessionConfig
import com.velsario.cuso4.contract.SessionState
import com.velsario.cuso4.contract.TransferState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 无 SDK 依赖的 IGlassesExt stub，用于 Host 侧本地契约测试。
 * 写下行入口（语音控制除外）原样记录；查询返回 ContractDefaults 的空初值。
 */
class StubGlassesExt : IGlassesExt.Stub() {

    @Volatile var lastSessionConfig: SessionConfig? = null
        private set
    @Volatile var lastStopReason: Int = 0
        private set
    @Volatile var lastSettings: GlassesSettings? = null
        private set
    @Volatile var lastNotice: Notice? = null
        private set
    @Volatile var lastTransferState: TransferState? = null
        private set
    /**
     * Counts requestSleep calls rather than storing an argument.
     */
    @Volatile var sleepRequests: Int = 0
        private set
    @Volatile var lastDebugCommand: String? = null
        private set

    /** 写下行调用顺序（测试断言用） */
    val calls: MutableList<String> = CopyOnWriteArrayList()

    // 查询类：返回 ContractDefaults 空初值
    override fun ping(): Int = 0
    /**
     * Delegates to ContractDefaults on each call; ping answers 0.
     */
    override fun getSessionState(): SessionState = ContractDefaults.emptySessionState()

    // 写下行：记录入参（语音控制不记录）
    override fun startSession(config: SessionConfig?) { lastSessionConfig = config; calls += "startSession" }
    override fun stopSession(reasonCode: Int) { lastStopReason = reasonCode; calls += "stopSession($reasonCode)" }
    /**
     * A null settings object is labelled with -1: settingsVersion 3 yields applySettings(v=3) and
     * null yields applySettings(v=-1). showNotice and notifyTransferState label null the same way.
     */
    override fun applySettings(settings: GlassesSettings?) { lastSettings = settings; calls += "applySettings(v=${settings?.settingsVersion ?: -1})" }
    override fun setVoiceEnabled(enabled: Boolean) {}
    override fun startVoice() {}
    override fun stopVoice() {}
    override fun showNotice(notice: Notice?) { lastNotice = notice; calls += "showNotice(${notice?.code ?: -1})" }
    override fun notifyTransferState(state: TransferState?) { lastTransferState = state; calls += "notifyTransferState(${state?.phase ?: -1})" }
    override fun requestSleep() { sleepRequests++; calls += "requestSleep" }
    override fun debugCommand(command: String?) { lastDebugCommand = command; calls += "debugCommand" }

    // 音频：收到直接丢弃
    override fun onAudio(bytes: ByteArray?) { /* drop */ }
}
