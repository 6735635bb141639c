/*
 * Turns a screen choice plus snapshots of glasses facts, paired-device summary and capture
 * preferences into a GlassesUiState whose texts are still resource references with arguments; the
 * renderer resolves them later. build works out the directory rows once, then dispatches on the
 * screen variant to one private builder per screen. Each builder fills in the title, subtitle,
 * content lines and notice. Blank content slots are null, and every footer is GlassesText(0).
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ui.device.DeviceStates

/**
 * 眼镜各屏内容生成。
 *
 * 纯函数：`facts + summary + deviceDirectory + prefs + 当前 screen → GlassesUiState`，不读 Android Context、不读 DataStore。
 * 每屏固定 8 行内容，余下置空。设备目录顺序归 [GlassesDeviceDirectory]。
 */
object GlassesScreenContent {

    /**
     * rows is computed once so Status, Devices, Switch and NoDevice all see the same device order
     * and labels; Camera, Notice and Sleep ignore it. notice passes through unchanged to Status,
     * Devices, Switch and Camera, serves as the fallback body on Notice, and is dropped on
     * NoDevice and Sleep.
     */
    fun build(
        screen: GlassesScreen,
        facts: GlassesFacts,
        summary: GlassesDeviceSummary,
        prefs: GlassesPrefsSnapshot,
        notice: GlassesText? = null,
        devMode: Boolean = false,
        shotCount: Int = 0,
        lastShotIndex: Int = 0,
        directory: GlassesDeviceDirectory = GlassesDeviceDirectory(),
    ): GlassesUiState {
        val rows = directory.rows(summary, devMode)
        return when (screen) {
            GlassesScreen.Status -> status(facts, summary, rows, prefs, notice, devMode)
            is GlassesScreen.Devices -> devices(screen, facts, rows, notice)
            is GlassesScreen.Switch -> switchScreen(screen, rows, notice)
            GlassesScreen.Camera -> camera(facts, prefs, notice, shotCount, lastShotIndex)
            is GlassesScreen.Notice -> noticeScreen(screen.text, notice)
            GlassesScreen.NoDevice -> noDevice(summary, rows, devMode)
            GlassesScreen.Sleep -> sleep()
        }
    }

    /**
     * Every field is blank: no title text, no content, no notice, so a pending notice is not shown
     * while asleep.
     */
    private fun sleep(): GlassesUiState = GlassesUiState(
        screen = GlassesScreen.Sleep,
        title = GlassesText(0),
        subtitle = null,
        notice = null,
        contentLines = List(GlassesUiState.LINE_COUNT) { null },
        footer = GlassesText(0),
    )

    private fun status(
        facts: GlassesFacts,
        summary: GlassesDeviceSummary,
        rows: List<GlassesDeviceRow>,
        prefs: GlassesPrefsSnapshot,
        notice: GlassesText?,
        devMode: Boolean,
    ): GlassesUiState {
        // The current device is looked up in the directory rows by MAC so Status shows the same
        // label and index as the Devices screen. If it is absent, the label falls back to
        // deviceLabel of the summary's current name, or else the name the glasses report.
        val mainRow = summary.currentRow()
        val mainEntry = mainRow?.let { current -> rows.firstOrNull { it.mac == current.mac } }
        val deviceName = mainEntry?.label
            ?: GlassesViewCodec.deviceLabel(summary.currentName ?: facts.deviceName, devMode)
        // No subtitle while disconnected. Otherwise the subtitle shows the directory label with
        // its index, or only the fallback name when the device has no directory entry.
        val subtitle = if (!facts.connected) null
        else if (mainEntry != null) GlassesText.of(
            R.string.glasses_subtitle_status, mainEntry.label, mainEntry.index
        )
        else GlassesText.of(R.string.glasses_subtitle_current_device, deviceName)
        // First match wins: disconnected overrides everything, and a known percent such as 85
        // gives the connected-with-battery line. A connection with no reading shows the plain
        // connected state.
        val battery = when {
            !facts.connected -> GlassesText.of(R.string.glasses_line_not_connected)
            facts.batteryPercent != null -> GlassesText.of(
                R.string.glasses_line_conn_battery, facts.batteryPercent
            )
            else -> GlassesText.of(R.string.device_state_s3_connected)
        }
        val playLine = when (facts.playState) {
            GlassesPlayState.PLAYING -> GlassesText.of(R.string.glasses_state_playing)
            GlassesPlayState.PAUSED -> GlassesText.of(R.string.glasses_state_paused)
            GlassesPlayState.IDLE -> GlassesText.of(R.string.glasses_state_standby)
            GlassesPlayState.UNKNOWN -> GlassesText.of(R.string.glasses_state_unknown)
        }
        // Temperature is optional, so brightness alone is shown when it is null.
        val brightness = if (facts.temperatureC != null) {
            GlassesText.of(R.string.glasses_line_brightness_temp, facts.brightnessPercent, facts.temperatureC)
        } else {
            GlassesText.of(R.string.glasses_line_brightness, facts.brightnessPercent)
        }
        val modeLabel = when (prefs.mode) {
            GlassesCaptureMode.SINGLE -> R.string.glasses_mode_single
            GlassesCaptureMode.MULTI -> R.string.glasses_mode_multi
        }
        // Fixed layout: device header, battery, playback, brightness; file header, file status;
        // queue header, queue size with the capture mode label.
        val lines = listOf(
            GlassesText.of(R.string.glasses_section_device),
            battery,
            playLine,
            brightness,
            GlassesText.of(R.string.glasses_section_file),
            GlassesText.of(facts.fileStatus.textRes),
            GlassesText.of(R.string.glasses_section_queue),
            GlassesText.of(R.string.glasses_line_queue_mode, facts.queueSize, GlassesText.of(modeLabel)),
        )
        return GlassesUiState(
            screen = GlassesScreen.Status,
            title = GlassesText.of(R.string.glasses_title_status),
            subtitle = subtitle,
            notice = notice,
            contentLines = lines,
            footer = GlassesText(0),
        )
    }

    private fun devices(
        screen: GlassesScreen.Devices,
        facts: GlassesFacts,
        rows: List<GlassesDeviceRow>,
        notice: GlassesText?,
    ): GlassesUiState {
        // The directory slices rows for normalizedPage and returns that page's rows plus
        // pageIndex, pageCount and total. For example, pageIndex 0 of 3 pages with 7 devices shows
        // in the subtitle as 1, 3, 7.
        val page = GlassesDeviceDirectory().page(rows, screen.normalizedPage())
        val lines = MutableList<GlassesText?>(GlassesUiState.LINE_COUNT) { null }
        // 每台设备占两行：名称行 + 状态行
        page.rows.forEachIndexed { idx, r ->
            val base = idx * 2
            if (base < lines.size) {
                lines[base] = GlassesText.of(R.string.glasses_line_device, r.index, r.label)
            }
            if (base + 1 < lines.size) {
                lines[base + 1] = deviceStateLine(r, facts)
            }
        }
        if (rows.isEmpty()) lines[0] = GlassesText.of(R.string.glasses_line_no_paired)
        return GlassesUiState(
            screen = screen,
            title = GlassesText.of(R.string.glasses_title_devices),
            subtitle = GlassesText.of(
                R.string.glasses_line_page, page.pageIndex + 1, page.pageCount, page.total
            ),
            notice = notice,
            contentLines = lines,
            footer = GlassesText(0),
        )
    }

    private fun deviceStateLine(
        row: GlassesDeviceRow,
        facts: GlassesFacts,
    ): GlassesText {
        val state = GlassesText.of(DeviceStates.subtitleRes(row.state))
        // A battery reading is appended only when the row itself is connected, the glasses report
        // a connection and a percent is known. The single percent from facts goes to each such
        // row.
        return if (row.connected && facts.connected && facts.batteryPercent != null) {
            GlassesText.of(R.string.glasses_line_device_battery, state, facts.batteryPercent)
        } else {
            state
        }
    }

    private fun switchScreen(
        screen: GlassesScreen.Switch,
        rows: List<GlassesDeviceRow>,
        notice: GlassesText?,
    ): GlassesUiState {
        // Only the first 8 rows are selectable, with no paging.
        val visible = rows.take(8)
        // The highlight is clamped to the visible rows. With 3 rows, a normalized highlight of 5
        // becomes 2, and the subtitle reads 3 of 3 with that row's label.
        val highlight = if (visible.isEmpty()) 0
            else screen.normalizedHighlight().coerceIn(0, visible.lastIndex)
        val lines = MutableList<GlassesText?>(GlassesUiState.LINE_COUNT) { null }
        visible.forEachIndexed { idx, r ->
            lines[idx] = if (idx == highlight) GlassesText.of(R.string.glasses_line_device_selected, r.index, r.label)
                         else GlassesText.of(R.string.glasses_line_device, r.index, r.label)
        }
        // Same empty-directory message as Devices; the subtitle is null in that case.
        if (rows.isEmpty()) lines[0] = GlassesText.of(R.string.glasses_line_no_paired)
        val subtitle = if (visible.isEmpty()) null
            else GlassesText.of(
                R.string.glasses_subtitle_current_pos,
                highlight + 1, visible.size, visible[highlight].label,
            )
        return GlassesUiState(
            screen = screen,
            title = GlassesText.of(R.string.glasses_title_switch),
            subtitle = subtitle,
            notice = notice,
            contentLines = lines,
            footer = GlassesText(0),
        )
    }

    private fun camera(
        facts: GlassesFacts,
        prefs: GlassesPrefsSnapshot,
        notice: GlassesText?,
        shotCount: Int,
        lastShotIndex: Int,
    ): GlassesUiState {
        val modeShort = when (prefs.mode) {
            GlassesCaptureMode.SINGLE -> GlassesText.of(R.string.glasses_mode_label_single)
            GlassesCaptureMode.MULTI -> GlassesText.of(R.string.glasses_mode_label_multi)
        }
        // A lastShotIndex of 0 or less means no shot has been taken yet.
        val lastShot = if (lastShotIndex > 0) GlassesText.of(R.string.glasses_line_shot, lastShotIndex)
                       else GlassesText.of(R.string.glasses_line_no_shot)
        val fileLine = GlassesText.of(facts.fileStatus.textRes)
        // In single mode the line shows the hold hint; in multi mode it shows whether autoGen is
        // on.
        val modeHintLine = when (prefs.mode) {
            GlassesCaptureMode.SINGLE -> GlassesText.of(R.string.glasses_line_single_hold)
            GlassesCaptureMode.MULTI -> GlassesText.of(
                if (prefs.autoGen) R.string.glasses_line_auto_gen_on else R.string.glasses_line_auto_gen_off
            )
        }
        // In single mode the line tells whether a recent photo exists; in multi mode it shows
        // queue capacity via queueLine.
        val recentLine = when (prefs.mode) {
            GlassesCaptureMode.SINGLE -> GlassesText.of(
                if (lastShotIndex > 0) R.string.glasses_line_recent_photo
                else R.string.glasses_line_recent_photo_none
            )
            GlassesCaptureMode.MULTI -> queueLine(facts)
        }
        // Positions are fixed: 0 last shot, 1 file status, 3 shot count, 4 mode hint, 7 recent or
        // queue line; 2, 5 and 6 stay blank.
        val lines = listOf(
            lastShot, fileLine, null,
            GlassesText.of(R.string.glasses_line_shot_count, shotCount), modeHintLine, null,
            null, recentLine,
        )
        return GlassesUiState(
            screen = GlassesScreen.Camera,
            title = GlassesText.of(R.string.glasses_title_camera),
            subtitle = modeShort,
            notice = notice,
            contentLines = lines,
            footer = GlassesText(0),
        )
    }

    /**
     * Checked in order: a blocked queue wins. A capacity of zero or less shows only the count.
     * Size at or above capacity shows full. Otherwise it shows size and free slots, so size 3 of
     * capacity 5 gives 3 and 2.
     */
    private fun queueLine(facts: GlassesFacts): GlassesText = when {
        facts.queueBlocked -> GlassesText.of(R.string.glasses_line_queue_blocked)
        facts.queueCapacity <= 0 -> GlassesText.of(R.string.glasses_line_queue, facts.queueSize)
        facts.queueSize >= facts.queueCapacity -> GlassesText.of(R.string.glasses_line_queue_full)
        else -> GlassesText.of(
            R.string.glasses_line_queue_can_shoot,
            facts.queueSize,
            (facts.queueCapacity - facts.queueSize).coerceAtLeast(0),
        )
    }

    private fun noticeScreen(text: GlassesText, lastNotice: GlassesText?): GlassesUiState {
        // A screen text with res 0 counts as empty, and the last notice or the no-notice line is
        // used instead. The chosen body becomes both the screen payload and the notice, and all
        // content lines stay null.
        val body = if (text.res != 0) text else lastNotice ?: GlassesText.of(R.string.glasses_line_no_notice)
        return GlassesUiState(
            screen = GlassesScreen.Notice(body),
            title = GlassesText.of(R.string.glasses_title_notice),
            subtitle = null,
            notice = body,
            contentLines = List(GlassesUiState.LINE_COUNT) { null },
            footer = GlassesText(0),
        )
    }

    private fun noDevice(
        summary: GlassesDeviceSummary,
        rows: List<GlassesDeviceRow>,
        devMode: Boolean,
    ): GlassesUiState {
        val recent = summary.mostRecentRow()
        val recentName = recent?.let { row ->
            rows.firstOrNull { it.mac == row.mac }?.label
                ?: GlassesViewCodec.deviceLabel(row.name, devMode)
        }
        return GlassesUiState(
            screen = GlassesScreen.NoDevice,
            title = GlassesText.of(R.string.glasses_title_no_device),
            subtitle = GlassesText.of(R.string.glasses_subtitle_no_device),
            notice = null,
            contentLines = listOf(
                GlassesText.of(R.string.glasses_line_pair_count, summary.total),
                recentName?.let { GlassesText.of(R.string.glasses_line_last_device, it) },
                GlassesText.of(R.string.glasses_line_go_device),
            ) + List(5) { null },
            footer = GlassesText(0),
        )
    }
}
