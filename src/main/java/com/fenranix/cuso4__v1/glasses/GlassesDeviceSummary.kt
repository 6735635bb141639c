package com.fenranix.cuso4__v1.glasses

/**
 * Summary of device info.
 * @property total Total paired number.
 * @property currentName Current connected device name.
 * @property currentMac Current connected device MAC.
 * @property connected Whether connection is active.
 * @property rows Rows of paired devices.
 */
data class GlassesDeviceSummary(
    val total: Int = 0,
    val currentName: String? = null,
    val currentMac: String? = null,
    val connected: Boolean = false,
    val rows: List<GlassesPairedDevice> = emptyList(),
) {
    /**
     * Gets row of current device.
     *
     * @return Row of current device
     */
    fun currentRow(): GlassesPairedDevice? =
        rows.firstOrNull { it.connected } ?: rows.firstOrNull { currentMac != null && it.mac.equals(currentMac, ignoreCase = true) }

    /**
     * Gets row of most recent device.
     *
     * @return 'rows' first item.
     */
    fun mostRecentRow(): GlassesPairedDevice? = rows.firstOrNull()
}
