package com.qualerix.cxr.session

/**
 * 会话生命周期回调
 */
interface ISessionLifecycleCbk {
    /**
     * connect() 结果回调
     * @param success true=连接成功，false=连接失败
     * @param errorCode success=false 时有效
     */
    fun onConnectResult(success: Boolean, errorCode: SessionErrorCode?) {}

    /**
     * 会话正式启动
     */
    fun onSessionStarted() {}

    /**
     * 会话即将终止
     * @param gracePeriodMs 宽限时间（毫秒）
     */
    fun onSessionTerminating(reason: TerminatingReason, gracePeriodMs: Long) {}

    /**
     * 会话已暂停
     */
    fun onSessionPaused(reason: PausedReason) {}

    /**
     * 会话已恢复
     */
    fun onSessionResumed() {}

    /**
     * 会话已关闭
     */
    fun onSessionClosed(reason: CloseReason) {}
}
