package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.SessionErrorCode

/**
 * 会话关闭或报错时是否保留 token 的策略。
 */
internal object GlassesTokenPolicy {

    /**
     * 用户主动关闭、连接失败、眼镜端退出时保留 token;
     * 链路丢失、链路断裂、致命错误时清除。
     */
    fun keepOnClose(reason: CloseReason): Boolean = when (reason) {
        // This when has no else branch, so any new CloseReason must be classified here before it
        // compiles.
        CloseReason.USER_CLOSED,
        CloseReason.CONNECT_FAILED,
        CloseReason.GLASSES_EXIT -> true
        CloseReason.LINK_LOST,
        CloseReason.CHAIN_TORN,
        CloseReason.FATAL_ERROR -> false
    }

    /**
     * 凭证失效 (NOT_AUTHENTICATED / TOKEN_EXPIRED) 时清除 token; 其余错误 (含 null) 保留。
     */
    fun keepOnError(code: SessionErrorCode?): Boolean =
        code != SessionErrorCode.NOT_AUTHENTICATED && code != SessionErrorCode.TOKEN_EXPIRED
}
