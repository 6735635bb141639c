package com.qualerix.cxr.session

/**
 * 音频流接收回调
 */
interface IAudioCallback {
    /** 音频数据到达 */
    fun onAudioReceived(data: ByteArray) {}

    /** 音频流异常 */
    fun onAudioError(errorCode: Int, errorMessage: String?) {}

    /** 音频流状态变更 */
    fun onAudioStreamStateChanged(isStreaming: Boolean) {}
}
