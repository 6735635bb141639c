/*
 * Maps an ExtStatus to one ExtAction by checking its flags in a fixed order, then decides whether
 * that action is clickable, so a row's label and its clickability both come from these two
 * functions.
 */
package com.fenranix.cuso4__v1.extension

/**
 * 扩展行显示动作的**单一源头**（状态机）：标签与可点击性都从这里推导。
 * 优先级：进行态(检查/下载/待装/待启用/卸载) > 可更新 > 可安装 > 待启用 > 已安装(打开) > 不可用。
 */
object ExtActionPolicy {
    /**
     * The first true flag wins, so a status that is both downloading and updateAvailable yields
     * DOWNLOADING.
     */
    fun actionOf(status: ExtStatus): ExtAction = when {
        status.checking -> ExtAction.CHECKING
        status.downloading -> ExtAction.DOWNLOADING
        status.waitingInstall -> ExtAction.WAITING_INSTALL
        status.pendingEnable -> ExtAction.ENABLING
        status.uninstalling -> ExtAction.UNINSTALLING // 进行态优先于 updateAvailable：卸载中不可更新/不可启用
        status.updateAvailable -> ExtAction.UPDATE
        status.installable -> ExtAction.INSTALL
        status.installedNotEnabled -> ExtAction.ENABLE
        status.installed -> ExtAction.OPEN
        else -> ExtAction.UNAVAILABLE
    }

    /** 进行态（检查/下载/待装/待启用/卸载）与不可用不可点；其余可点。 */
    fun clickable(action: ExtAction): Boolean = when (action) {
        ExtAction.CHECKING, ExtAction.DOWNLOADING,
        ExtAction.WAITING_INSTALL, ExtAction.ENABLING, ExtAction.UNINSTALLING,
        ExtAction.UNAVAILABLE -> false
        ExtAction.UPDATE, ExtAction.INSTALL, ExtAction.ENABLE, ExtAction.OPEN -> true
    }
}
