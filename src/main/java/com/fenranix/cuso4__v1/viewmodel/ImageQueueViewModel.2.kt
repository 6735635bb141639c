package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.TextTimeline
import com.fenranix.cuso4__v1.util.VideoCapacity
import com.fenranix.cuso4__v1.util.VideoSource
import com.fenranix.cuso4__v1.util.VideoTimeline
import com.fenranix.cuso4__v1.util.VideoTiming
import java.util.Locale

/**
 * Holds the image queue and the speed and budget notes shown for it, falling back to stored
 * preferences when a LiveData value is null.
 */
class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {
    private val app get() = getApplication<Application>()
    private val prefs = PreferenceHelper(app)

    // ── UI 可觀察狀態 ────────────────────────────────────────────
    internal val _queue = MutableLiveData<List<QueueItem>>(emptyList())
    private val _isImportedMode = MutableLiveData(false)
    private val _genTier = MutableLiveData(prefs.getGenTier())
    private val _speedPct = MutableLiveData(prefs.gifSpeedPct)
    private val _speedNote = MutableLiveData("")
    private val _budgetText = MutableLiveData("")
    private val _imageCompress = MutableLiveData(false)

    // ── 內部生成狀態 ──────────────────────────────────────────────
    private var gifTiming: CuFileGenerator.GifTiming? = null
    private var plannedFrames: Int = 0  // 僅時序模式有意義
    private var videoInfo: VideoSource.VideoInfo? = null  // 目前影片的資訊
    internal var videoMeasuring = false  // 是否正在測量

    private fun refreshSpeedNoteInner() {
        val res = app.resources
        val item = timedItem()
        val tier = _genTier.value ?: prefs.getGenTier()
        val pct = _speedPct.value ?: 100
        if (item == null) {
            _speedNote.value = res.getString(R.string.speed_gif_only)
            plannedFrames = 0
            refreshBudgetText()
            return
        }
        if (item.type == "video") {
            refreshVideoEstimate(item, tier, pct)
            return
        }
        // Without GIF timing delays there is nothing to pace, so the note is cleared and no frames
        // are planned.
        val delays = gifTiming?.delaysMs?.map { it.toLong() } ?: emptyList()
        if (delays.isEmpty()) {
            _speedNote.value = ""
            plannedFrames = 0
            refreshBudgetText()
            return
        }
        // The display ceiling depends on the delays, the speed percent and the tier's user bytes.
        val ceiling = CuFileGenerator.displayCeilingFor(delays, pct, tier.userBytes)
        val plan = BLEConstants.pacePlan(delays, pct, ceiling)
        // 由每幀延遲上限換算的顯示 fps
        val capFps = Math.round(1000.0 / plan.ceilingDelayMs).toInt()
        // This must be set before refreshBudgetText runs, because in timed mode the budget counts
        // plannedFrames rather than queue size.
        plannedFrames = plan.shownFrames

        _speedNote.value = if (plan.dropsFrames) {
            if (DeveloperMode.isEnabled)
                res.getString(
                    R.string.speed_note_dropping,
                    plan.ceilingDelayMs, capFps,
                    plan.sourceFrames, plan.shownFrames, plan.droppedFrames,
                )
            else
                res.getString(R.string.speed_note_dropping_short)
        } else {
            if (DeveloperMode.isEnabled)
                res.getString(
                    R.string.speed_note_info,
                    plan.sourceFrames, delays.sum() / 1000.0, BLEConstants.speedFromPct(pct),
                )
            else
                res.getString(R.string.speed_note_info_short, plan.sourceFrames, BLEConstants.speedFromPct(pct))
        }
        refreshBudgetText()
    }

    private fun refreshBudgetText() {
        val tier = _genTier.value ?: prefs.getGenTier()
        val res = app.resources

        // 名單只有一個文字項目時，改顯示文字時序的預算
        val timedSingle = _queue.value?.singleOrNull()?.takeIf { it.type == "text" }
        // Outside developer mode the budget text shows only the tier label and user area size,
        // whatever the queue holds.
        if (!DeveloperMode.isEnabled) {
            _budgetText.value = res.getString(
                R.string.budget_normal_fmt, tier.label, CuFileGenerator.userAreaMb(tier),
            )
            return
        }

        // A lone text item outside imported mode uses the text timeline frame budget.
        if (timedSingle != null && _isImportedMode.value != true) {
            val trim = TextTimeline.floorWithMargin(5400)
            val fb = TextTimeline.frameBudget(tier, trim, true)
            val frames = fb.maxFrames
            _budgetText.value = res.getString(
                R.string.budget_text_fmt, tier.label, frames, TextTimeline.perFrameKbText(trim),
            )
            return
        }

        val timedMode = isTimedMode()
        // Timed mode counts planned frames; otherwise each queue item counts as one frame.
        val frames = if (timedMode) plannedFrames else (_queue.value?.size ?: 0)
        _budgetText.value = CuFileGenerator.budgetText(
            tier, frames, timedMode || (_imageCompress.value ?: false),
            slotCap(tier),
        )
    }

    private fun refreshVideoEstimate(item: QueueItem, tier: BLEConstants.GenTier, pct: Int) {
        val res = app.resources
        val info = videoInfo
        if (info == null) {
            _speedNote.value = res.getString(R.string.video_estimate_reading)
            plannedFrames = 0
            refreshBudgetText()
            return
        }
        // 仍在測量且尚無 probe 結果
        if (videoMeasuring && item.probe == null) {
            _speedNote.value = res.getString(R.string.video_estimate_probing)
            plannedFrames = 0
            refreshBudgetText()
            return
        }
        val trim = VideoTiming.trimOf(item.trimStartMs, item.trimEndMs, info.durationMs)
        val planned = videoTableFor(info, trim, tier, item)
        val row = planned.rowFor(pct)
        // Reset here so that every early return below reports zero planned frames; only a usable
        // row sets a real count.
        plannedFrames = 0

        if (row == null) {
            _speedNote.value = ""
            refreshBudgetText()
            return
        }

        // slot 數超出上限
        if (row.tooManySlots) {
            val cap = slotCapFor(tier, item)
            _speedNote.value = if (DeveloperMode.isEnabled)
                CuFileGenerator.slotCapMessage(
                    row.slots, planned.maxSlots, res.getString(R.string.dev_media_video),
                    cap.reason, tier, cap.perFrameBytes, cap.bytesMeasured,
                )
            else
                res.getString(R.string.video_slot_cap_short)
            refreshBudgetText()
            return
        }

        // 容量不足
        if (!row.usable) {
            // When byte sizes have not been measured, an unusable row gets the
            // conservative-estimate message rather than over-capacity.
            if (!planned.bytesVerified) {
                // 位元組尚未實測：以保守估算顯示
                _speedNote.value = if (DeveloperMode.isEnabled)
                    res.getString(
                        R.string.dev_video_estimate_conservative_fmt,
                        row.slots, planned.maxSlots, VideoCapacity.criterion(tier, null).perFrameKbText,
                    )
                else
                    res.getString(R.string.video_estimate_conservative_fmt, row.slots)
                refreshBudgetText()
                return
            }
            _speedNote.value = if (DeveloperMode.isEnabled)
                CuFileGenerator.overCapacityMessage(tier, row.budget, res.getString(R.string.dev_media_video))
            else
                res.getString(R.string.video_over_capacity_short)
            refreshBudgetText()
            return
        }

        // ── 正常估算 ──
        plannedFrames = row.slots
        // A guaranteed mode is shown alone; otherwise the whole format ladder is shown, joined by
        // arrows.
        val formats = row.guaranteedMode?.let { listOf(it) } ?: row.ladder
        // A measured floor above zero sets the per-frame criterion; otherwise the conservative
        // criterion is used.
        val criterion = if (planned.measuredFloorBytes > 0)
            VideoCapacity.criterion(tier, planned.measuredFloorBytes).perFrameKbText
        else
            VideoCapacity.criterion(tier, null).perFrameKbText
        val fmtText = formats.joinToString(" → ") { m ->
            when (m) {
                // Modes 0 to 2 have fixed names; any other mode is shown as compressed with the
                // criterion text.
                0 -> res.getString(R.string.video_codec_raw565)
                1 -> res.getString(R.string.video_codec_delta)
                2 -> res.getString(R.string.video_codec_raw420)
                else -> res.getString(R.string.video_codec_compressed, criterion)
            }
        }
        // Decode time is appended only when positive.
        val decodeTimeText = if (row.estimatedMs > 0) {
            val dur = formatDuration(row.estimatedMs)
            res.getString(R.string.video_estimate_time, dur)
        } else ""
        val playbackText = res.getString(
            R.string.video_estimate_playback, VideoTimeline.formatPlayback(row.playbackMs),
        )

        // fpsX1000 / 1000 is integer division, so 29970 shows as 29; playback and decode text
        // follow both forms.
        _speedNote.value = (if (DeveloperMode.isEnabled)
            res.getString(
                R.string.video_estimate,
                formatSeconds(trim.endMs - trim.startMs),
                info.displayWidth, info.displayHeight, info.fpsX1000 / 1000,
                row.slots, row.droppedFrames, fmtText, row.decodes,
            )
        else
            res.getString(R.string.video_estimate_short, formatSeconds(trim.endMs - trim.startMs), row.slots)) +
                playbackText + decodeTimeText
        refreshBudgetText()
    }

    /** 「自動調整」是否可用：非匯入模式、未在測量，且影片在目前速度下無法投出時。 */
    fun videoAutoAdjustAvailable(): Boolean {
        if (_isImportedMode.value == true) return false
        if (videoMeasuring) return false
        val info = videoInfo ?: return false
        val item = _queue.value?.firstOrNull { it.type == "video" } ?: return false
        val tier = _genTier.value ?: prefs.getGenTier()
        val trim = VideoTiming.trimOf(item.trimStartMs, item.trimEndMs, info.durationMs)
        val row = videoTableFor(info, trim, tier, item).rowFor(_speedPct.value ?: 100) ?: return false
        // Offered only when the current speed gives an unusable row and some trim end fits the
        // slot cap.
        if (row.usable) return false
        // 有可行的 trim 才給按
        val delays = delaysFor(info, trim)
        val slotCap = videoSlotCap(tier, item)
        // Availability checks against slotCap.slots, while applying the adjustment uses
        // autoAdjustFrameCap of that value.
        return VideoCapacity.trimEndMsForFrames(delays, trim.startMs, slotCap.slots) != null
    }

    /**
     * 一鍵自動調整：依 probe 實測結果縮短 trim 結束點，並把速度重設為 100%。
     * 尚無實測結果時改為重新啟動 probe。
     */
    fun applyVideoAutoAdjust() {
        if (_isImportedMode.value == true) return
        val info = videoInfo ?: return
        val items = _queue.value?.toMutableList() ?: return
        val idx = items.indexOfFirst { it.type == "video" }
        if (idx < 0) return
        val item = items[idx]
        val tier = _genTier.value ?: prefs.getGenTier()
        val probe = item.probe
        // Without a measured probe, no trim is computed; the code below restarts the probe
        // instead.
        if (probe != null && probe.measured) {
            val trim = VideoTiming.trimOf(item.trimStartMs, item.trimEndMs, info.durationMs)
            val delays = delaysFor(info, trim)
            val cap = videoSlotCap(tier, item)
            val frameCap = VideoCapacity.autoAdjustFrameCap(cap.slots)
            val fitEnd = VideoCapacity.trimEndMsForFrames(delays, trim.startMs, frameCap)
            // A fit end at or before the start means no frame fits, which is reported as no
            // frames.
            if (fitEnd != null && fitEnd > trim.startMs) {
                var end: Long = fitEnd
                // 逐幀往前縮短結束點，直到原速下可放得進容量（最多 200 次）
                for (attempt in 0 until 200) {
                    // Each attempt re-plans at 100% speed, the speed this action resets to.
                    val candidate = VideoTiming.trimOf(trim.startMs, end, info.durationMs)
                    if (CuFileGenerator.planTimedMaterial(
                            delaysFor(info, candidate), 100, tier.userBytes, frameCap,
                        ) is CuFileGenerator.TimedPlanResult.Ok
                    ) break
                    val tail = delaysFor(info, VideoTiming.trimOf(trim.startMs, end, info.durationMs))
                    // Stop once fewer than two frames remain, so the loop cannot trim the clip
                    // down to nothing.
                    if (tail.size < 2) break
                    // Step the end back by the last frame's delay, at least 1 ms, and never to or
                    // before start + 1; for example end 10000 with a 33 ms last frame gives 9967.
                    end = (end - tail.last().coerceAtLeast(1L)).coerceAtLeast(trim.startMs + 1L)
                }
                // The result never extends past the current trim end, so this action only
                // shortens.
                val newEnd = end.coerceAtMost(trim.endMs)
                val trimmed = newEnd < trim.endMs
                // A speed other than 100% counts as a change even when no trim is needed; with
                // neither, the queue is left untouched.
                val speedChanged = (_speedPct.value ?: 100) != 100
                if (!trimmed && !speedChanged) {
                    showMessage(app.getString(R.string.video_auto_already_fits))
                    return
                }
                items[idx] = item.copy(
                    effectiveSpeed = 100,
                    trimStartMs = trim.startMs,
                    trimEndMs = if (trimmed) newEnd else item.trimEndMs,
                )
                // Queue and speed must both be updated before refreshSpeedNote, which reads them
                // to rebuild the note and planned frames.
                _queue.value = items
                _speedPct.value = 100
                prefs.gifSpeedPct = 100
                saveQueue()
                refreshSpeedNote()
                markStaleIfGenerated()
                val keptMs = newEnd - trim.startMs
                // Whole seconds rounded down with a minimum of 1, so 1500 ms shows as 1.
                val keptSec = (keptMs / 1000L).toInt().coerceAtLeast(1)
                if (trimmed) {
                    showMessage(
                        str(R.string.video_trimmed_fmt, keptSec),
                        str(
                            R.string.dev_video_trimmed_fmt, cap.slots, cap.perFrameBytes,
                            str(
                                if (cap.bytesMeasured) R.string.dev_probe_source_measured
                                else R.string.dev_probe_source_conservative
                            ),
                            delays.size, keptMs, trim.endMs - trim.startMs,
                        ),
                    )
                    return
                }
                showMessage(
                    str(R.string.video_auto_speed_fmt, String.format(Locale.US, "%.1fX", 1.0f)),
                    str(R.string.dev_video_auto_speed_fmt, cap.slots, cap.perFrameBytes, delays.size),
                )
                return
            }
            showMessage(
                app.getString(R.string.video_auto_no_frames),
                str(R.string.dev_video_auto_no_frames_fmt, delays.size, cap.slots),
            )
            return
        }
        // A probe already running is not restarted.
        if (videoMeasuring) return
        showMessage(app.getString(R.string.video_probe_retry), str(R.string.dev_video_probe_retry_fmt))
        startVideoProbe(info, item.uri)
    }
}
