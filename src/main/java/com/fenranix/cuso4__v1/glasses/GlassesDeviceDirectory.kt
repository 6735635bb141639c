/*
 * Turns a device summary into labeled display rows and slices them into clamped pages; the other
 * helpers keep indices inside the row list.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 设备目录纯数据逻辑。把 [GlassesDeviceSummary] 变成 UI 直接可渲染
 * 的行/页。
 */
class GlassesDeviceDirectory {

    /**
     * 把摘要中的配对设备转换为显示行。
     */
    fun rows(summary: GlassesDeviceSummary, devMode: Boolean = false): List<GlassesDeviceRow> =
        summary.rows.map { device ->
            GlassesDeviceRow(
                index = device.index,
                mac = device.mac,
                name = device.name,
                label = GlassesViewCodec.deviceLabel(device.name, devMode),
                state = device.state,
                connected = device.connected,
            )
        }

    companion object {
        const val PAGE_SIZE = 4

        const val SWITCH_ROWS = 8
    }

    /**
     * 切页：页号夹紧到有效范围，至少 1 页。
     */
    fun page(rows: List<GlassesDeviceRow>, page: Int, pageSize: Int = PAGE_SIZE): GlassesDevicePage {
        require(pageSize > 0) { "pageSize 必须 > 0" }
        // Ceiling division with a floor of one page: 9 rows at size 4 give 3 pages, and 0 rows
        // give 1.
        val count = maxOf(1, (rows.size + pageSize - 1) / pageSize)
        // An out-of-range page number is clamped, so asking for page 7 of 3 returns index 2.
        val index = page.coerceIn(0, count - 1)
        val from = index * pageSize
        val to = minOf(from + pageSize, rows.size)
        // from >= to only when there are no rows; then the page carries an empty list.
        return GlassesDevicePage(index, count, rows.size, if (from >= to) emptyList() else rows.subList(from, to))
    }

    /** 首个 connected=true 的行下标；无则 -1。 */
    fun currentIndex(rows: List<GlassesDeviceRow>): Int = rows.indexOfFirst { it.connected }.takeIf { it >= 0 } ?: -1

    /**
     * 把 highlight 夹紧到有效行范围；无行时返回 0。
     */
    fun clampHighlight(rows: List<GlassesDeviceRow>, highlight: Int): Int =
        if (rows.isEmpty()) 0 else highlight.coerceIn(0, rows.size - 1)
}
