package com.qualerix.cxr.session

import android.os.RemoteException
import com.qualerix.cxr.Caps
import kotlinx.coroutines.flow.StateFlow

/**
 * 会话句柄
 */
interface CxrSession {

    /**
     * 当前会话状态（同步读取）
     */
    val state: SessionState

    /**
     * 会话状态 Flow
     *
     * 调用方可 `session.stateFlow.onEach { ... }.launchIn(scope)` 订阅状态变更。
     */
    val stateFlow: StateFlow<SessionState>

    /**
     * 获取当前会话配置
     */
    val config: SessionConfig

    // ========== 连接 ==========

    /**
     * 建立连接
     *
     * @param token 授权令牌
     */
    fun connect(token: String)

    /**
     * 关闭会话
     */
    @Throws(RemoteException::class)
    fun close()

    // ========== 回调管理（生命周期） ==========

    fun addLifecycleCallback(callback: ISessionLifecycleCbk)
    /**
     * Every add has a remove that takes the same callback type. To stop deliveries, pass the same
     * instance that was added.
     */
    fun removeLifecycleCallback(callback: ISessionLifecycleCbk)

    // ========== 回调管理（事件） ==========

    fun addGlassesEventListener(listener: IGlassesEventListener)
    /**
     * onDeviceInfoChanged is where the result of queryGlassesInfo's async fetch arrives. Register
     * a listener before retrying after DATA_NOT_READY.
     */
    fun removeGlassesEventListener(listener: IGlassesEventListener)

    fun addImageCallback(callback: IImageCallback)
    fun removeImageCallback(callback: IImageCallback)

    fun addAudioCallback(callback: IAudioCallback)
    fun removeAudioCallback(callback: IAudioCallback)

    fun addCustomCmdCallback(callback: ICustomCmdSessionCallback)
    fun removeCustomCmdCallback(callback: ICustomCmdSessionCallback)

    // ========== 能力代理 ==========

    /**
     * 查询眼镜信息 — 无缓存时异步获取，通过 IGlassesEventListener.onDeviceInfoChanged 返回
     */
    fun queryGlassesInfo(): SessionResult<GlassesInfo>

    /**
     * 拍照
     */
    fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit>

    /**
     * 开启录音流
     */
    fun startAudioStream(): SessionResult<Unit>

    /**
     * 停止录音流
     */
    fun stopAudioStream(): SessionResult<Unit>

    /**
     * 设置眼镜音量 (0-100)，本方法将 UI level 线性映射至硬件 0-15 区间
     */
    fun setGlassVolume(level: Int): SessionResult<Unit>

    /**
     * 设置眼镜亮度 (0-100)，本方法将 UI level 线性映射至硬件 0-15 区间
     */
    fun setGlassBrightness(level: Int): SessionResult<Unit>

    /**
     * 发送自定义命令 — 仅 CUSTOM_APP 可用
     * @param cmd 命令字符串
     * @param payload Caps 附件包
     * @param stream 二进制流数据
     */
    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): SessionResult<Unit>

    /**
     * 推送 UI 更新 — 仅 CUSTOM_VIEW 可用
     * @param updateJson 更新 JSON 字符串
     */
    fun customViewUpdate(updateJson: String): SessionResult<Unit>
}
