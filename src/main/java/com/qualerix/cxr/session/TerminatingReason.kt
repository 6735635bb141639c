package com.qualerix.cxr.session

/**
 * 会话进入终止宽限期的原因。
 */
enum class TerminatingReason { GLASSES_APP_EXIT, LINK_CHAIN_TORN }
