/*
 * Maps a nullable GlassesStatus to one string resource id for the card's status line, and a listen
 * mode to its keepalive label. stateRes checks in a fixed order: a null status reads as idle, then
 * any blocker returns its own text and ends the lookup. Only a status with no blocker falls
 * through to the phase. The phase, paused-reason and mode matches are expressions, so adding a
 * value to any of those enums fails to compile until it gets a text.
 */
package com.fenranix.cuso4__v1.ui.glasses

import androidx.annotation.StringRes
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.GlassesBlocker
import com.fenranix.cuso4__v1.glasses.GlassesListenMode
import com.fenranix.cuso4__v1.glasses.GlassesPhase
import com.fenranix.cuso4__v1.glasses.GlassesStatus
import com.qualerix.cxr.session.PausedReason

/**
 * 眼镜卡片状态文案的纯映射。
 *
 * 把 [GlassesStatus]（阻断原因 / Phase / 暂停原因）映射为文案资源 id：
 *  - **blocker 优先**：有阻断原因时按 [GlassesBlocker] 穷尽匹配给出精确文案
 *  - 无阻断时按 Phase（及暂停原因）给出文字状态
 */
object GlassesCardStatus {

    /** 文字状态行的文案资源 id。 */
    @StringRes
    fun stateRes(status: GlassesStatus?): Int {
        // A missing status shows the same text as IDLE with no close reason.
        if (status == null) return R.string.glasses_state_idle
        // 阻断原因优先于 Phase
        status.blocker?.let { when (it) {
            GlassesBlocker.NotInstalled   -> return R.string.glasses_ai_missing
            GlassesBlocker.VersionTooLow  -> return R.string.glasses_ai_outdated
            GlassesBlocker.NeedBtPermission -> return R.string.glasses_need_bluetooth
            GlassesBlocker.BluetoothOff   -> return R.string.glasses_bt_off
            GlassesBlocker.NeedAuthorization -> return R.string.glasses_need_auth
            // 用户取消授权单独提示，其余拒绝按"未授权"处理
            is GlassesBlocker.AuthDenied -> return if (it.canceled) R.string.glasses_auth_canceled else R.string.glasses_need_auth
            GlassesBlocker.AiAppNotConnected -> return R.string.glasses_ai_not_connected
            GlassesBlocker.LinkNotReady   -> return R.string.glasses_link_lost
            is GlassesBlocker.Failed      -> return R.string.glasses_connect_failed      // 真连接失败兜底
        } }
        // Reached only when blocker is null, because every blocker branch returns.
        return when (status.phase) {
            // IDLE splits on closeReason: any non-null reason shows the closed text instead of
            // plain idle.
            GlassesPhase.IDLE ->
                if (status.closeReason != null) R.string.glasses_state_closed else R.string.glasses_state_idle
            GlassesPhase.STARTING -> R.string.glasses_state_connecting
            GlassesPhase.STARTED  -> R.string.glasses_state_connected
            // pausedReason may be absent, so the null branch is needed and gives the generic
            // paused text.
            GlassesPhase.PAUSED -> when (status.pausedReason) {
                PausedReason.AI_ASSIST      -> R.string.glasses_state_paused_ai
                PausedReason.BT_DISCONNECTED -> R.string.glasses_state_paused_bt
                null                        -> R.string.glasses_paused
            }
            GlassesPhase.TERMINATING -> R.string.glasses_state_terminating
        }
    }

    /** 监听模式 → 文案资源 id。 */
    @StringRes
    fun listenModeRes(mode: GlassesListenMode): Int = when (mode) {
        // Each mode maps to its own keepalive text.
        GlassesListenMode.OFF -> R.string.glasses_keepalive_off
        GlassesListenMode.BACKGROUND -> R.string.glasses_keepalive_bg
        GlassesListenMode.FOREGROUND_ONLY -> R.string.glasses_keepalive_fg
    }
}
