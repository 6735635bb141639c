package com.qualerix.cxr.session

/**
 * 会话关闭原因。
 */
enum class CloseReason { USER_CLOSED, CONNECT_FAILED, GLASSES_EXIT, LINK_LOST, CHAIN_TORN, FATAL_ERROR }
