package com.qualerix.cxr.session

/**
 * 会话状态：Starting → Started ↔ Paused → Terminating → Idle。
 */
enum class SessionState { Starting, Started, Paused, Terminating, Idle }
