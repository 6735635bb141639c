package com.qualerix.cxr.session

/**
 * 眼镜侧 AI 唤醒的处理策略。
 */
enum class AiInterceptMode {
    /** AI 唤醒时会话暂停，AI 结束后恢复 */
    ALLOW_WITH_PAUSE,

    /** 打断 AI 唤醒，仅通知 onAiWake，不改变会话状态 */
    @Deprecated("仅通知 onAiWake，不改变会话状态；请用 ALLOW_WITH_PAUSE")
    BLOCK_AI,
}
