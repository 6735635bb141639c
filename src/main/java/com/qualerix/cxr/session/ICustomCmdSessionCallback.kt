package com.qualerix.cxr.session

/**
 * 自定义命令回复监听回调
 */
interface ICustomCmdSessionCallback {
    /**
     * 自定义命令回复到达
     * @param channelKey 通道标识
     * @param data 回复数据
     */
    fun onCustomCmdResult(channelKey: String, data: ByteArray?) {}
}
