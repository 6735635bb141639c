package com.fenranix.cuso4__v1.extension

/** Строка списка устройств: индекс, mac, имя, sn, состояние и флаг подключения. */
data class FactsDeviceRow(
    val index: Int,
    val mac: String?,
    val name: String?,
    val sn: Long,
    val state: Int,
    val connected: Boolean,
)
