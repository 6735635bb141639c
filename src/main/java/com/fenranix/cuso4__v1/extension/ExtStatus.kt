package com.fenranix.cuso4__v1.extension

import androidx.annotation.StringRes

/**
 * Чистый снимок состояния экрана «Расширение».
 */
data class ExtStatus(
    val installedVersionCode: Int = -1,
    val installedVersionName: String? = null,
    val latestVersionName: String? = null,
    val latestSizeBytes: Long = 0L,
    val enabled: Boolean = false,
    val connected: Boolean = false,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val downloadPercent: Int = -1,
    val waitingInstall: Boolean = false,
    val pendingEnable: Boolean = false,
    val uninstalling: Boolean = false,
    @StringRes val errorRes: Int = 0,
) {
    /**
     * Only a positive code counts as installed, so both the default -1 and 0 mean not installed.
     */
    val installed: Boolean get() = installedVersionCode > 0
    /**
     * This is false when either version name fails to parse, even if an update exists.
     */
    val updateAvailable: Boolean
        get() = installed && ExtVersion.isNewer(latestVersionName, installedVersionName)
    /**
     * A blank or missing latest name makes install unavailable.
     */
    val installable: Boolean get() = !installed && remoteAvailable
    val remoteAvailable: Boolean get() = !latestVersionName.isNullOrBlank()
    /** Стоит, но не включено. */
    val installedNotEnabled: Boolean get() = installed && !enabled

    /** Идёт операция (но не простое «обновление статуса»). */
    val busy: Boolean
        get() = checking || downloading || waitingInstall || pendingEnable || uninstalling

    /** Кнопка действия активна, если release есть на сервере (обновить/поставить) или расширение уже стоит (удалить). */
    val actionEnabled: Boolean
        get() = !busy && (remoteAvailable || installed)
}
