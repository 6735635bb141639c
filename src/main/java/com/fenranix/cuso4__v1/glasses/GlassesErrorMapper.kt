/*
 * Converts session error codes and close reasons from the session library into GlassesBlocker
 * states and into GlassesNotice values, each holding a user-facing string resource and an optional
 * debug detail. There are two paths: blockerFor folds many codes or reasons into a small set of
 * blockers, and noticeFor(blocker) turns a blocker back into a notice. For Failed,
 * noticeFor(blocker) hands off to noticeFor(code), so the specific text for that code comes back.
 * The object holds no state, so its functions can be called in any order.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.SessionErrorCode

/**
 * SessionErrorCode / CloseReason 向 GlassesBlocker 的归并 + 用户文案解析。
 */
object GlassesErrorMapper {

    /** SessionErrorCode → blocker；未归类的 code（含 null）归为 Failed。 */
    fun blockerFor(code: SessionErrorCode?): GlassesBlocker = when (code) {
        // Several codes fold onto one blocker. Any code not listed, for example SESSION_PAUSED,
        // becomes Failed(SESSION_PAUSED). Later, noticeFor(blocker) passes it to noticeFor(code),
        // which gives glasses_paused with a code detail.
        SessionErrorCode.NOT_AUTHENTICATED,
        SessionErrorCode.TOKEN_EXPIRED -> GlassesBlocker.NeedAuthorization
        SessionErrorCode.QUALERIX_APP_NOT_INSTALLED -> GlassesBlocker.NotInstalled
        SessionErrorCode.QUALERIX_APP_VERSION_LOW -> GlassesBlocker.VersionTooLow
        // These lists set the mapping, not the similar names: LINK_NOT_READY joins
        // BT_NOT_CONNECTED under AiAppNotConnected, while LINK_LOST and LINK_TIMEOUT map to
        // LinkNotReady.
        SessionErrorCode.LINK_NOT_READY,
        SessionErrorCode.BT_NOT_CONNECTED -> GlassesBlocker.AiAppNotConnected
        SessionErrorCode.LINK_LOST,
        SessionErrorCode.LINK_TIMEOUT -> GlassesBlocker.LinkNotReady
        else -> GlassesBlocker.Failed(code)
    }

    /** 会话关闭原因 → blocker。 */
    fun blockerFor(reason: CloseReason): GlassesBlocker = when (reason) {
        // This when is an expression with no else, so it must cover every CloseReason constant. A
        // new reason will not compile until it is added here and in noticeFor(reason).
        CloseReason.CHAIN_TORN,
        CloseReason.LINK_LOST,
        CloseReason.FATAL_ERROR -> GlassesBlocker.LinkNotReady
        // Failed(null) carries no code, so noticeFor(blocker) resolves it through noticeFor(null)
        // to glasses_error_generic with a null detail. That differs from the connect-failed or
        // disconnected text that noticeFor(reason) gives for these same reasons.
        CloseReason.CONNECT_FAILED -> GlassesBlocker.Failed(null)
        CloseReason.USER_CLOSED,
        CloseReason.GLASSES_EXIT -> GlassesBlocker.Failed(null)
    }

    /** blocker → 用户文案 + 调试详情。 */
    fun noticeFor(blocker: GlassesBlocker?): GlassesNotice? = when (blocker) {
        // A null blocker gives no notice; every other branch gives one.
        null -> null
        // The plain blockers pass only the string resource, with no detail argument.
        GlassesBlocker.NotInstalled -> GlassesNotice(R.string.glasses_ai_missing)
        GlassesBlocker.VersionTooLow -> GlassesNotice(R.string.glasses_ai_outdated)
        GlassesBlocker.NeedBtPermission -> GlassesNotice(R.string.glasses_need_bluetooth)
        GlassesBlocker.BluetoothOff -> GlassesNotice(R.string.glasses_bt_off)
        GlassesBlocker.NeedAuthorization -> GlassesNotice(R.string.glasses_need_auth)
        is GlassesBlocker.AuthDenied ->
            GlassesNotice(
                if (blocker.canceled) R.string.glasses_auth_canceled else R.string.glasses_need_auth,
                "authDenied canceled=${blocker.canceled}",
            )
        GlassesBlocker.AiAppNotConnected -> GlassesNotice(R.string.glasses_ai_not_connected)
        GlassesBlocker.LinkNotReady -> GlassesNotice(R.string.glasses_link_lost)
        is GlassesBlocker.Failed -> noticeFor(blocker.code)
    }

    /**
     * Each branch attaches describeCode output as its detail. A null code falls to else and gets
     * the generic text with a null detail.
     */
    fun noticeFor(code: SessionErrorCode?): GlassesNotice = when (code) {
        SessionErrorCode.NOT_AUTHENTICATED,
        SessionErrorCode.TOKEN_EXPIRED -> GlassesNotice(R.string.glasses_need_auth, describeCode(code))
        SessionErrorCode.QUALERIX_APP_NOT_INSTALLED -> GlassesNotice(R.string.glasses_ai_missing, describeCode(code))
        SessionErrorCode.QUALERIX_APP_VERSION_LOW -> GlassesNotice(R.string.glasses_ai_outdated, describeCode(code))
        SessionErrorCode.LINK_NOT_READY,
        SessionErrorCode.BT_NOT_CONNECTED -> GlassesNotice(R.string.glasses_ai_not_connected, describeCode(code))
        SessionErrorCode.LINK_LOST,
        SessionErrorCode.LINK_TIMEOUT -> GlassesNotice(R.string.glasses_link_lost, describeCode(code))
        SessionErrorCode.SESSION_NOT_STARTED,
        SessionErrorCode.SESSION_TERMINATING,
        SessionErrorCode.DATA_NOT_READY -> GlassesNotice(R.string.glasses_not_ready, describeCode(code))
        SessionErrorCode.SESSION_ALREADY_EXISTS,
        SessionErrorCode.OPERATION_IN_PROGRESS,
        SessionErrorCode.GLASSES_MEMORY_PRESSURE -> GlassesNotice(R.string.glasses_busy, describeCode(code))
        SessionErrorCode.SESSION_PAUSED,
        SessionErrorCode.OPERATION_CANCELLED -> GlassesNotice(R.string.glasses_paused, describeCode(code))
        SessionErrorCode.CONNECT_FAILED,
        SessionErrorCode.SCENE_OPEN_FAILED,
        SessionErrorCode.RESOURCE_PREPARE_FAILED -> GlassesNotice(R.string.glasses_connect_failed, describeCode(code))
        SessionErrorCode.GLASSES_SIGNAL_TIMEOUT -> GlassesNotice(R.string.glasses_no_response, describeCode(code))
        SessionErrorCode.GLASSES_CAMERA_ERROR -> GlassesNotice(R.string.glasses_photo_failed, describeCode(code))
        else -> GlassesNotice(R.string.glasses_error_generic, describeCode(code))
    }

    /**
     * The detail is built from the constant name, so LINK_LOST gives "close=LINK_LOST".
     */
    fun noticeFor(reason: CloseReason): GlassesNotice = when (reason) {
        CloseReason.CHAIN_TORN,
        CloseReason.LINK_LOST -> GlassesNotice(R.string.glasses_link_lost, "close=${reason.name}")
        CloseReason.FATAL_ERROR -> GlassesNotice(R.string.glasses_error_generic, "close=${reason.name}")
        CloseReason.CONNECT_FAILED -> GlassesNotice(R.string.glasses_connect_failed, "close=${reason.name}")
        CloseReason.USER_CLOSED,
        CloseReason.GLASSES_EXIT -> GlassesNotice(R.string.glasses_disconnected, "close=${reason.name}")
    }

    /**
     * Writes the constant name followed by its code property in parentheses, as in
     * "code=TOKEN_EXPIRED(…)"; a null code stays null, so the notice has no detail.
     */
    private fun describeCode(code: SessionErrorCode?): String? =
        if (code == null) null else "code=${code.name}(${code.code})"
}
