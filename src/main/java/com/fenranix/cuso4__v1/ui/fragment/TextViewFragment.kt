/*
 * Lets the user edit a text-display spec in page or scroll mode, shows a looping 240×240 preview
 * of it, and adds it to the activity-wide queue. Control listeners change the private fields and
 * call scheduleRefresh, which submits refresh to a CoalescingRunner. refresh runs prepare/planOf
 * on Dispatchers.IO and hands the result to applyPrepared on the main thread; that swaps the
 * renderer and posts the tick loop. When the plan asks for a deferred probe, refresh waits, probes
 * again on IO, and passes a re-plan to applyRefined. The fragment owns one live TextRenderer at a
 * time and closes every one it replaces or discards.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.ImmersiveMode
import com.fenranix.cuso4__v1.databinding.FragmentTextBinding
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CoalescingRunner
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.FontFamily
import com.fenranix.cuso4__v1.util.GraphemeClusters
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.TextAlign
import com.fenranix.cuso4__v1.util.TextFormat
import com.fenranix.cuso4__v1.util.TextPerf
import com.fenranix.cuso4__v1.util.textProbeKey
import com.fenranix.cuso4__v1.util.TextProbeCache
import com.fenranix.cuso4__v1.util.TextProbePolicy
import com.fenranix.cuso4__v1.util.pageBudget
import com.fenranix.cuso4__v1.util.planScroll
import com.fenranix.cuso4__v1.util.TextRenderer
import com.fenranix.cuso4__v1.util.TextSpec
import com.fenranix.cuso4__v1.util.TextTimeline
import com.fenranix.cuso4__v1.util.VideoTimeline
import com.fenranix.cuso4__v1.viewmodel.ImageQueueViewModel
import com.google.android.material.button.MaterialButton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class TextViewFragment : Fragment() {

    private var _b: FragmentTextBinding? = null
    /**
     * Throws outside the window between onCreateView and onDestroyView. Code that can run after
     * the view is gone (persistSpec, scheduleRefresh, updateQueueButtonLabel, refresh,
     * applyRefined) checks _b first instead of using this.
     */
    private val b get() = _b!!

    /**
     * Scoped to the activity, so the queue, the message and genTier are shared with other
     * fragments of the same activity rather than owned by this page.
     */
    private val vm: ImageQueueViewModel by activityViewModels()
    /**
     * Lazy because requireContext() is not available while the fragment is being constructed.
     */
    private val prefs by lazy { PreferenceHelper(requireContext()) }

    // 可编辑参数（单一状态源）
    private var mode = TextTimeline.Mode.PAGE
    private var direction = TextTimeline.Direction.LEFT
    private var fontFamily = FontFamily.SANS
    private var bold = false
    private var italic = false
    private var seamless = true
    private var textColor = Color.WHITE
    private var bgColor = Color.BLACK
    /**
     * Kept inside TextTimeline.fontRange(mode) by restoreSpec and applyModeVisibility, so the
     * slider can always accept it as a value.
     */
    private var fontSizePx = TextSpec.DEFAULT_PAGE_FONT_PX
    /**
     * Every write goes through TextTimeline.snapSpeed, so only snapped speeds reach the spec and
     * the slider.
     */
    private var speedPxPerSec = TextTimeline.SPEED_DEFAULT_PX_PER_SEC
    // 逐字显现：仅分页模式；每帧多显一个字，逐字延迟可调
    private var typing = false
    /**
     * restoreSpec clamps a saved value to 50..3600000 ms. Typed input that
     * typingDelayMsFromSeconds rejects leaves the old value in place and shows an error citing
     * those same bounds.
     */
    private var stayDelayMs = TextSpec.DEFAULT_STAY_DELAY_MS
    // 沉浸传输是否可开（仅非逐字的分页模式）
    private var immersiveAllowed = false

    // 预览/生成共用的中间产物（renderer 同时作预览源）
    internal class Prepared(
        val renderer: TextRenderer,
        val frames: Int,
        val delayMs: Long,
        val totalMs: Long,
        val estimatedBytes: Long,
        val stepPx: Int,
        val speedPxPerSec: Int,
        val notes: List<TextTimeline.Note>,
        val pageFit: TextTimeline.PageFit?,
        val capacity: TextTimeline.PageCapacity,
        val budget: TextTimeline.FrameBudget?,
        val reject: TextTimeline.Reject?,
        /** 滚动模式：用户请求的速度(px/s) */
        val requestedSpeedPxPerSec: Int = 0,
        /** 展示用：实际等效帧率×10(1 位小数) */
        val fpsX10: Int = 200,
        val tier: BLEConstants.GenTier = BLEConstants.GenTier.DEFAULT,
        /** 是否还需后台测算：true 时文案先显示「更新中」 */
        val needsProbe: Boolean = false,
        /** 本次测算得到的下界字节数；未测算 = null */
        val probeFloorBytes: Int? = null,
    )
    /**
     * Normally prepared?.renderer and renderer are the same object. applyPrepared sets both
     * together. applyRefined replaces only prepared, and only while the renderer is unchanged.
     * Auto-fit and the probe re-plan read renderer directly.
     */
    private var prepared: Prepared? = null
    private var renderer: TextRenderer? = null

    // 防抖刷新：连续变更只取末值，过期结果由 isCurrent 丢弃
    private var refreshRunner: CoalescingRunner? = null
    /** 已出预览、后台测算尚未完成 */
    private var probePending = false
    /**
     * Holds the id returned by the latest submit and is used only for logging. Staleness is
     * decided by refreshRunner.isCurrent(gen), not by this field.
     */
    private var refreshGen = 0

    // 预览播放（复用后台实际用的逐帧渲染）
    private val handler = Handler(Looper.getMainLooper())
    private var playing = true
    /**
     * Frame index of the next tick, counted modulo the number of frames shown. applyPrepared
     * resets it to 0; applyRefined leaves it as it is.
     */
    private var previewIndex = 0
    /** 诊断计数：tick 累计次数 + 期望出帧时刻(late = uptime - due) */
    private var tickCount = 0
    /**
     * 0 means no due time is known yet, so that tick reports lateMs as 0.
     */
    private var tickDueAtMs = 0L
    /** 最近一次刷新请求的时刻 */
    private var requestedAtMs = 0L
    /** 首帧标记：进入新预览时置 true，首帧画出后打 preview.first 并复位 */
    private var firstFramePending = false
    private var firstFrameGen = 0
    /**
     * Copied from requestedAtMs when a preview is applied, so preview.first measures the time from
     * that request to the first paint even if a newer request arrives meanwhile.
     */
    private var firstFrameRequestedAtMs = 0L
    /** 预览位图 240×240，随视图创建/销毁 */
    private var previewBitmap: Bitmap? = null
    /** 预览渲染缓冲（复用，避免每帧分配） */
    private val previewPixels = IntArray(240 * 240)

    /**
     * Paints one preview frame into the reused pixel buffer, copies it into previewBitmap and
     * invalidates the view, then reposts itself after p.delayMs while playing is true. With 3
     * frames the index runs 0,1,2,0,… Because it reads b, every path that destroys the view
     * removes this callback first.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = prepared ?: return
            val r = renderer ?: return
            // 帧索引按展示张数循环
            val shown = previewFrames(p)
            val t0 = SystemClock.uptimeMillis()
            val lateMs = if (tickDueAtMs != 0L) t0 - tickDueAtMs else 0L
            // The modulo keeps the index valid if applyRefined swapped in a plan with fewer frames
            // without resetting previewIndex.
            r.previewArgb(previewIndex % shown, previewPixels)
            previewBitmap?.setPixels(previewPixels, 0, 240, 0, 0, 240, 240)
            b.imageTextPreview.invalidate()
            updatePreviewHint(p)
            val paintMs = SystemClock.uptimeMillis() - t0
            // Counts every tick, including the first frame, so the periodic sample fires every
            // TextPerf.tickLogEvery ticks since the last applyPrepared.
            tickCount++
            if (firstFramePending) {
                // 新预览的首帧：记录请求→首画的端到端耗时
                firstFramePending = false
                TextPerf.log("preview.first", "gen" to firstFrameGen, "index" to previewIndex, "shown" to shown,
                    "frames" to p.frames, "hash" to previewPixels.contentHashCode(),
                    "e2eMs" to (t0 - firstFrameRequestedAtMs))
            } else if (paintMs >= SLOW_TICK_MS || tickCount % TextPerf.tickLogEvery == 0) {
                // 常规 tick：慢帧逐条记录 + 周期采样
                TextPerf.log("tick", "gen" to refreshGen, "frame" to previewIndex,
                    "costMs" to paintMs, "lateMs" to lateMs, "delayMs" to p.delayMs)
            }
            previewIndex++
            if (previewIndex >= shown) previewIndex = 0
            if (playing) {
                // The next due time is stamped before posting, so the next tick's lateMs measures
                // only the handler's own lag.
                tickDueAtMs = SystemClock.uptimeMillis() + p.delayMs
                handler.postDelayed(this, p.delayMs)
            }
        }
    }

    /**
     * Inflated without attaching to the container; the binding is kept until onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FragmentTextBinding.inflate(inflater, container, false).also { _b = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before the first refresh can post tick, so tick always has a bitmap to write
        // into.
        previewBitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        b.imageTextPreview.setImageBitmap(previewBitmap)
        // Bound to the view lifecycle scope, so pending debounced refreshes end with the view and
        // never outlive the binding.
        refreshRunner = CoalescingRunner(viewLifecycleOwner.lifecycleScope, PREVIEW_DEBOUNCE_MS)
        // Runs before wireControls, so the setText and check calls made while restoring do not
        // fire listeners. It also runs before buildColorRow, so the rows highlight the restored
        // colors.
        restoreSpec()
        buildPresetRow()
        buildColorRow(b.layoutTextColors, TEXT_PALETTE, textColor) {
            textColor = it
            scheduleRefresh()
        }
        buildColorRow(b.layoutBgColors, BG_PALETTE, bgColor) {
            bgColor = it
            scheduleRefresh()
        }
        wireControls()
        // Must follow restoreSpec: it sets the slider ranges for the restored mode and clamps
        // fontSizePx before writing the slider values.
        applyModeVisibility()
        applyBoldItalicButtons()
        // No listener fired during restore, so this explicit call produces the first preview.
        scheduleRefresh()

        // 开发者模式切换后，本页文案按档位重绘
        DeveloperMode.enabled.observe(viewLifecycleOwner) {
            // Labels are rebuilt from the current prepared plan without replanning, because only
            // wording changes between the two views.
            updateSpeedLabel()
            updateTypingDelayInfo()
            prepared?.let {
                b.tvTextEstimate.text = estimateText(it)
                b.tvTextNote.text = notesOf(it)
                updatePreviewHint(it)
            }
        }
    }

    private fun restoreSpec() {
        prefs.loadTextSpec()?.let { s ->
            mode = s.mode
            direction = s.direction
            fontFamily = s.fontFamily
            bold = s.bold
            italic = s.italic
            seamless = s.seamless
            typing = s.typing
            textColor = s.textColorArgb
            bgColor = s.backgroundArgb
            // Clamps against the saved mode's range, because a size valid in one mode may lie
            // outside the other mode's range.
            fontSizePx = s.fontSizePx.coerceIn(
                TextTimeline.fontRange(s.mode).first,
                TextTimeline.fontRange(s.mode).last,
            )
            // 吸附到速度档位
            speedPxPerSec = TextTimeline.snapSpeed(s.speedPxPerSec)
            // 停留延迟夹到合法范围
            stayDelayMs = s.stayDelayMs.coerceIn(50L, 3600000L)
            b.etTextContent.setText(s.text)
            // Puts the cursor after the restored text.
            b.etTextContent.setSelection(s.text.length)
        }
        // Runs even when nothing was saved, so the controls always show the field defaults.
        syncControlsFromState()
        // 尚无保存的设置时，写入当前状态
        if (prefs.loadTextSpec() == null) persistSpec()
    }

    /** 把模型状态反灌到各控件 */
    private fun syncControlsFromState() {
        // Any id other than the scroll button maps to page mode. Likewise, unlisted directions and
        // fonts fall back to LEFT and SANS below.
        b.toggleTextMode.check(
            if (mode == TextTimeline.Mode.SCROLL) R.id.btnModeScroll else R.id.btnModePage
        )
        b.toggleDirection.check(
            when (direction) {
                TextTimeline.Direction.RIGHT -> R.id.btnDirRight
                TextTimeline.Direction.UP -> R.id.btnDirUp
                TextTimeline.Direction.DOWN -> R.id.btnDirDown
                else -> R.id.btnDirLeft
            }
        )
        b.toggleFont.check(
            when (fontFamily) {
                FontFamily.SERIF -> R.id.btnFontSerif
                FontFamily.MONO -> R.id.btnFontMono
                else -> R.id.btnFontSans
            }
        )
        b.switchSeamless.isChecked = seamless
        b.switchTyping.isChecked = typing
        b.etTypingDelay.setText(TextTimeline.secondsText(stayDelayMs))
        applyBoldItalicButtons()
        applyTypingVisibility()
        updateTypingDelayInfo()
        // 字号/速度滑块由 applyModeVisibility 统一设置
    }

    private fun persistSpec() {
        // Skipped without a binding because currentSpec reads the text field. Save failures are
        // swallowed by runCatching, so the UI never fails over persistence.
        if (_b == null) return
        runCatching { prefs.saveTextSpec(currentSpec()) }
    }

    override fun onResume() {
        super.onResume()
        // Resuming always restarts playback, even if the user had paused before leaving.
        playing = true
        b.btnPreviewPlay.setText(R.string.text_preview_pause)
        // Removing first ensures a single tick chain; two chains would advance two frames per
        // delay.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    override fun onPause() {
        super.onPause()
        // Only stops the loop; playing keeps its value until onResume forces it back to true.
        handler.removeCallbacks(tick)
    }

    override fun onDestroyView() {
        // Removed before the binding is nulled because tick dereferences b. The renderer is closed
        // and the bitmap recycled only after nothing can paint into them.
        handler.removeCallbacks(tick)
        // 取消防抖任务，释放排版对象与预览位图
        refreshRunner?.cancel()
        refreshRunner = null
        probePending = false
        renderer?.close()
        renderer = null
        previewBitmap?.recycle()
        previewBitmap = null
        _b = null
        super.onDestroyView()
    }

    private fun wireControls() {
        b.etTextContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimming may call setText, which re-enters this watcher once with text already
                // within the limit before the outer call continues.
                limitScrollLength(s?.toString().orEmpty())
                updateTypingDelayInfo()
                scheduleRefresh()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // The toggle also reports the button being unchecked; only the newly checked button
        // carries the new mode.
        b.toggleTextMode.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            mode = if (checkedId == R.id.btnModeScroll) TextTimeline.Mode.SCROLL else TextTimeline.Mode.PAGE
            applyModeVisibility()
            scheduleRefresh()
        }

        b.toggleDirection.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            direction = when (checkedId) {
                R.id.btnDirRight -> TextTimeline.Direction.RIGHT
                R.id.btnDirUp -> TextTimeline.Direction.UP
                R.id.btnDirDown -> TextTimeline.Direction.DOWN
                else -> TextTimeline.Direction.LEFT
            }
            scheduleRefresh()
        }

        b.toggleFont.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            fontFamily = when (checkedId) {
                R.id.btnFontSerif -> FontFamily.SERIF
                R.id.btnFontMono -> FontFamily.MONO
                else -> FontFamily.SANS
            }
            scheduleRefresh()
        }

        b.sliderFontSize.addOnChangeListener { _, value, _ ->
            fontSizePx = value.toInt()
            // Every slider move updates the label at once but schedules a debounced refresh, so a
            // drag produces one replan.
            b.tvFontSizeValue.text = getString(R.string.text_font_size_fmt, fontSizePx)
            scheduleRefresh()  // 防抖后台生成
        }

        b.sliderSpeed.addOnChangeListener { _, value, _ ->
            speedPxPerSec = TextTimeline.snapSpeed(value.toInt())
            updateSpeedLabel()
            scheduleRefresh()
        }

        b.switchSeamless.setOnCheckedChangeListener { _, isChecked ->
            seamless = isChecked
            scheduleRefresh()
        }

        // 沉浸传输：与逐字显现互斥
        b.switchImmersive.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !immersiveAllowed) {
                // 不允许开启时拒绝：弹说明 + 把开关弹回
                b.switchImmersive.isChecked = false
                ImmersiveMode.reset()
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.immersive_dialog_title)
                    .setMessage(R.string.immersive_require_message)
                    .setPositiveButton(R.string.common_got_it, null)
                    .show()
                return@setOnCheckedChangeListener
            }
            // ImmersiveMode is global state, so the choice persists beyond this view;
            // applyTypingVisibility resets it when the mode no longer allows it.
            ImmersiveMode.enabled = isChecked
            if (!isChecked) ImmersiveMode.framesSent = 0
            updateQueueButtonLabel()
        }
        // 开关不可用时点击整行：解释原因
        b.layoutImmersive.setOnClickListener {
            // Only explains; when the switch is enabled the row click does nothing and the switch
            // handles its own taps.
            if (!b.switchImmersive.isEnabled) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.immersive_dialog_title)
                    .setMessage(R.string.immersive_require_message_ping)
                    .setPositiveButton(R.string.common_got_it, null)
                    .show()
            }
        }

        b.switchTyping.setOnCheckedChangeListener { _, isChecked ->
            typing = isChecked
            applyTypingVisibility()
            scheduleRefresh()
        }
        b.etTypingDelay.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val delay = TextTimeline.typingDelayMsFromSeconds(s?.toString().orEmpty())
                // Rejected input keeps the previous stayDelayMs and schedules no refresh, so the
                // preview keeps the last valid delay.
                if (delay == null) {
                    b.layoutTypingDelay.error = getString(
                        R.string.text_typing_delay_bad,
                        TextTimeline.secondsText(50L),
                        TextTimeline.secondsText(3600000L),
                    )
                    return
                }
                b.layoutTypingDelay.error = null
                stayDelayMs = delay
                updateTypingDelayInfo()
                scheduleRefresh()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        b.toggleFontStyle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            when (checkedId) {
                // Both the check and uncheck events update the flag, because bold and italic are
                // independent buttons in one group.
                R.id.btnBold -> bold = isChecked
                R.id.btnItalic -> italic = isChecked
            }
            scheduleRefresh()
        }

        // 一键适配：整段文字放进一页的最大字号
        b.btnAutoFit.setOnClickListener {
            // Works only after a non-empty refresh has produced a renderer; the fit is measured
            // with that renderer's measurer.
            val r = renderer ?: return@setOnClickListener
            val fit = TextTimeline.fitPage(b.etTextContent.text?.toString().orEmpty(), r.measurer())
            if (fit.fits && fit.fontSizePx != fontSizePx) {
                fontSizePx = fit.fontSizePx
                // Writing the slider fires its change listener, which sets fontSizePx again from
                // the coerced value and schedules a refresh as well.
                b.sliderFontSize.value = fit.fontSizePx.toFloat()
                    .coerceIn(b.sliderFontSize.valueFrom, b.sliderFontSize.valueTo)
                scheduleRefresh()
            } else if (!fit.fits) {
                b.tvTextNote.text =
                    if (DeveloperMode.isEnabled())
                        // 240 is the preview side length in pixels, the height the wrapped text
                        // has to fit into.
                        getString(R.string.text_note_overflow, fit.lines, fit.heightPx, 240)
                    else
                        getString(R.string.text_note_overflow_short)
            }
        }

        b.btnPreviewPlay.setOnClickListener {
            // Pausing leaves the current frame on screen. Resuming posts tick at once, so the next
            // frame paints without waiting a delay.
            playing = !playing
            b.btnPreviewPlay.setText(
                if (playing) R.string.text_preview_pause else R.string.text_preview_play
            )
            handler.removeCallbacks(tick)
            if (playing) handler.post(tick)
        }

        b.btnAddTextToQueue.setOnClickListener {
            val spec = currentSpec()
            // The checks run in order: empty text, scroll text over 1000 grapheme clusters, then
            // typing frames over the tier budget. The queue is touched only after all of them
            // pass.
            if (spec.text.isBlank()) {
                b.tvTextNote.setText(R.string.text_note_empty)
                return@setOnClickListener
            }
            if (spec.mode == TextTimeline.Mode.SCROLL &&
                TextTimeline.checkScrollText(spec.text) == TextTimeline.Reject.TOO_LONG
            ) {
                b.tvTextNote.text = getString(R.string.text_note_too_long, 1000)
                return@setOnClickListener
            }
            val p = prepared
            // 逐字显现帧数超过当前档位上限 → 拒绝
            if (p != null && p.pageFit != null && p.budget != null && p.frames > p.budget.maxFrames) {
                b.tvTextNote.text = if (DeveloperMode.isEnabled())
                    getString(
                        R.string.text_note_typing_limited, p.frames, p.budget.maxFrames,
                        TextTimeline.perFrameKbText(p.budget.perFrameBytes),
                    )
                else getString(R.string.text_note_typing_short)
                return@setOnClickListener
            }
            // In immersive mode the queue is emptied first so only this item goes out. This
            // happens once the checks above have passed.
            if (ImmersiveMode.enabled && !vm.queue.value.isNullOrEmpty()) {
                // 沉浸发送只发这一条：先清空队列
                vm.clearAll()
            }
            // On failure the view model's message is shown, and the spec is neither persisted nor
            // navigated to.
            if (!vm.addTextItem(spec)) {
                b.tvTextNote.text = vm.message.value.orEmpty()
                return@setOnClickListener
            }
            // The spec is persisted only after the item has been accepted into the queue.
            persistSpec()
            b.tvTextNote.text = getString(R.string.text_added)
            // 沉浸发送：立即生成→发送；非沉浸照旧入队
            if (ImmersiveMode.enabled) {
                vm.requestQuickImmersiveSend()
                return@setOnClickListener
            }
            (activity as? MainActivity)?.showPage(ImageQueueFragment::class.java)
        }

        // 保存当前文字为预设（空文字时在提示行说明）
        b.btnSavePreset.setOnClickListener {
            // Presets are stored trimmed. The combined list passes through
            // TextSpec.sanitizePresets before saving, and the row is rebuilt from storage.
            val text = b.etTextContent.text?.toString().orEmpty().trim()
            if (text.isEmpty()) {
                b.tvPresetHint.text = getString(R.string.text_preset_need_text)
                return@setOnClickListener
            }
            prefs.saveTextPresets(TextSpec.sanitizePresets(prefs.loadTextPresets() + text))
            buildPresetRow()
            b.tvPresetHint.text = getString(R.string.text_preset_saved)
        }

        // 生成档位变更：预览/估算重算（防抖）
        b.toggleTextTier.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Any button other than 32M selects TIER_8M.
            val t = if (checkedId == R.id.btnTextTier32M) BLEConstants.GenTier.TIER_32M
                    else BLEConstants.GenTier.TIER_8M
            // The new tier comes back through the genTier observer below, which is where the
            // refresh is scheduled.
            vm.setGenTier(t)
        }
        vm.genTier.observe(viewLifecycleOwner) { t ->
            // 选中按钮跟随档位；已选中时不重复 check
            val wanted = if (t == BLEConstants.GenTier.TIER_32M)
                R.id.btnTextTier32M else R.id.btnTextTier8M
            // Checking only when the ids differ keeps the observer from re-firing the toggle
            // listener in a loop.
            if (b.toggleTextTier.checkedButtonId != wanted) b.toggleTextTier.check(wanted)
            scheduleRefresh()
        }
    }

    /**
     * Switches the visible rows and slider ranges for the current mode. The ranges are set before
     * the values because the slider requires its value to lie within valueFrom..valueTo.
     */
    private fun applyModeVisibility() {
        val scroll = mode == TextTimeline.Mode.SCROLL
        b.layoutDirection.visibility = if (scroll) View.VISIBLE else View.GONE
        b.layoutSpeed.visibility = if (scroll) View.VISIBLE else View.GONE
        // 逐字显现仅分页模式
        b.layoutTyping.visibility = if (scroll) View.GONE else View.VISIBLE
        applyTypingVisibility()
        val range = TextTimeline.fontRange(mode)
        b.sliderFontSize.valueFrom = range.first.toFloat()
        b.sliderFontSize.valueTo = range.last.toFloat()
        if (fontSizePx < range.first) fontSizePx = range.first
        if (fontSizePx > range.last) fontSizePx = range.last
        // 滚动模式下字号仍是分页默认 32 → 抬到 48
        if (fontSizePx == TextSpec.DEFAULT_PAGE_FONT_PX && scroll) fontSizePx = TextSpec.DEFAULT_SCROLL_FONT_PX
        // Setting the slider value fires its listener, which schedules a refresh with the clamped
        // size.
        b.sliderFontSize.value = fontSizePx.toFloat()
        b.tvFontSizeValue.text = getString(R.string.text_font_size_fmt, fontSizePx)
        // 速度滑块 20→240，步长 20；吸附到最近档位
        speedPxPerSec = TextTimeline.snapSpeed(speedPxPerSec)
        b.sliderSpeed.valueFrom = 20f
        b.sliderSpeed.valueTo = 240f
        b.sliderSpeed.stepSize = 20f
        b.sliderSpeed.value = speedPxPerSec.toFloat()
        updateSpeedLabel()
    }

    private fun applyTypingVisibility() {
        // The delay field and its info line appear only for page mode with typing on; scroll mode
        // hides them even if typing stays true.
        b.layoutTypingDelay.visibility =
            if (mode == TextTimeline.Mode.PAGE && typing) View.VISIBLE else View.GONE
        b.tvTypingDelayInfo.visibility =
            if (mode == TextTimeline.Mode.PAGE && typing) View.VISIBLE else View.GONE
        // 沉浸传输仅在非逐字的分页模式可用
        val canImmersive = mode == TextTimeline.Mode.PAGE && !typing
        immersiveAllowed = canImmersive
        b.switchImmersive.alpha = if (canImmersive) 1f else 0.45f
        // 切到不可用的模式时复位沉浸状态
        if (!canImmersive && ImmersiveMode.enabled) ImmersiveMode.reset()
        // Writing isChecked runs the immersive listener; when canImmersive is false this always
        // writes false, which clears the global state.
        b.switchImmersive.isChecked = ImmersiveMode.enabled && canImmersive
        updateQueueButtonLabel()
    }

    // 沉浸态下按钮改「立即发送」；binding 未就绪时不做任何事
    private fun updateQueueButtonLabel() {
        // Reads _b directly because the immersive listener and applyTypingVisibility may call it
        // while the binding is being torn down.
        val bb = _b ?: return
        if (ImmersiveMode.enabled) {
            bb.btnAddTextToQueue.setText(R.string.text_send_now)
        } else {
            bb.btnAddTextToQueue.setText(R.string.text_add_to_queue)
        }
    }

    private fun updateTypingDelayInfo() {
        // Cleared outside page typing mode, so no stale figure is left when the line becomes
        // visible again.
        if (mode != TextTimeline.Mode.PAGE || !typing) {
            b.tvTypingDelayInfo.text = ""
            return
        }
        // Frames are grapheme clusters, so an emoji built from several code points counts once. A
        // 200 ms delay over 10 clusters gives a total of 2000 ms.
        val frames = GraphemeClusters.count(TextSpec.scrollTextOf(b.etTextContent.text?.toString().orEmpty()))
        b.tvTypingDelayInfo.text =
            if (DeveloperMode.isEnabled())
                getString(
                    R.string.text_typing_delay_info,
                    stayDelayMs,
                    frames,
                    VideoTimeline.formatPlayback(stayDelayMs * frames),
                )
            else
                getString(R.string.text_typing_delay_short_fmt, TextTimeline.secondsText(stayDelayMs), frames)
    }

    /** 显示吸附后的实际速度 */
    private fun updateSpeedLabel() {
        // The developer view also shows the per-frame step from TextTimeline.stepOf and the fixed
        // slider step of 20.
        b.tvSpeedValue.text = if (DeveloperMode.isEnabled())
            getString(
                R.string.text_speed_fmt,
                speedPxPerSec,
                TextTimeline.stepOf(speedPxPerSec),
                20,
            )
        else getString(R.string.text_speed_short_fmt, speedPxPerSec)
    }

    private fun applyBoldItalicButtons() {
        // Both buttons are set explicitly, which also fires the style listener and schedules a
        // refresh.
        b.toggleFontStyle.apply {
            if (bold) check(R.id.btnBold) else uncheck(R.id.btnBold)
            if (italic) check(R.id.btnItalic) else uncheck(R.id.btnItalic)
        }
    }

    /** 滚动模式硬上限：键入/粘贴超过立刻裁回上限 */
    private fun limitScrollLength(text: String) {
        // Splitting by grapheme clusters keeps the first 1000 whole characters without cutting a
        // surrogate pair or combining sequence. The setText re-enters the text watcher once.
        if (mode != TextTimeline.Mode.SCROLL) return
        if (TextTimeline.checkScrollText(text) == TextTimeline.Reject.TOO_LONG) {
            val safe = GraphemeClusters.split(text)
                .take(1000).joinToString("")
            b.etTextContent.setText(safe)
            b.etTextContent.setSelection(safe.length)
            b.tvTextNote.text = getString(R.string.text_note_too_long, 1000)
        }
    }

    /**
     * Snapshot of the editable fields. Alignment is always centered and the format always comes
     * from TextSpec.autoFormat(), so neither can be set from this page.
     */
    private fun currentSpec() = TextSpec(
        text = b.etTextContent.text?.toString().orEmpty(),
        mode = mode,
        fontSizePx = fontSizePx,
        textColorArgb = textColor,
        backgroundArgb = bgColor,
        bold = bold,
        italic = italic,
        fontFamily = fontFamily,
        align = TextAlign.CENTER,
        direction = direction,
        speedPxPerSec = speedPxPerSec,
        seamless = seamless,
        typing = typing,
        stayDelayMs = stayDelayMs,
        format = TextSpec.autoFormat(),
    )

    /**
     * 键入式防抖：连续变更只在静默 100ms 后刷新一次；
     * 过期的结果由 [CoalescingRunner.isCurrent] 在 refresh 内丢弃。
     */
    private fun scheduleRefresh() {
        // Does nothing before onViewCreated creates the runner or after onDestroyView clears it.
        if (_b == null) return
        val runner = refreshRunner ?: return
        requestedAtMs = SystemClock.uptimeMillis()
        TextPerf.log("refresh.request", "mode" to mode, "len" to (b.etTextContent.text?.length ?: 0),
            "font" to fontSizePx, "speed" to speedPxPerSec)
        // The returned id is only remembered for logs; the id handed to refresh is what later
        // staleness checks compare.
        refreshGen = runner.submit { gen -> refresh(gen) }
    }

    /**
     * 后台准备：离主线程排版和成本统计，完成即刷新卡片/预览；
     * 需要测算时停留片刻再后台测下界，结果仍有效才回主线程再刷一次。
     */
    private suspend fun refresh(gen: Int) {
        // Runs through the runner. It must be on the main thread when it touches the UI, because
        // only the prepare calls are switched to IO.
        val tStart = SystemClock.uptimeMillis()
        val spec = currentSpec()
        val tier = vm.genTier.value ?: BLEConstants.GenTier.DEFAULT
        // 已测过的下界从缓存取，命中即免测
        val key = textProbeKey(spec, tier)
        // A cache hit passes the known floor as floorOverride, which turns off both the inline and
        // the deferred probe.
        val cachedFloor = TextProbeCache.shared.get(key)
        val tPrep = SystemClock.uptimeMillis()
        var made: Prepared? = null
        // made is captured so that, if cancellation is thrown after prepare returned but before
        // its result is delivered, the new renderer is still closed. prepare closes its own
        // renderer when it throws.
        val state = try {
            withContext(Dispatchers.IO) {
                // The guard lambda reads the IO coroutine's isActive, so long planning can stop
                // early once this refresh is cancelled.
                prepare(spec, tier, { isActive }, gen, deferProbe = true, floorOverride = cachedFloor)
                    .also { made = it }
            }
        } catch (e: CancellationException) {
            made?.renderer?.close()
            throw e
        }
        TextPerf.log("refresh.prepare", "gen" to gen, "cached" to (cachedFloor != null),
            "debounceMs" to (tStart - requestedAtMs),
            "ioMs" to (SystemClock.uptimeMillis() - tPrep),
            "frames" to (state?.frames ?: -1),
            "delayMs" to (state?.delayMs ?: -1L),
            "needsProbe" to (state?.needsProbe ?: false))
        // 过期结果丢弃：立即释放排版对象
        if (_b == null || !coroutineContext.isActive || refreshRunner?.isCurrent(gen) != true) {
            state?.renderer?.close()
            TextPerf.log("refresh.stale", "gen" to gen)
            return
        }
        // A null state (blank text) still applies, clearing the estimate, notes and preview.
        applyPrepared(state)
        val doneMs = SystemClock.uptimeMillis()
        TextPerf.log("refresh.apply", "gen" to gen, "sinceRequestMs" to (doneMs - requestedAtMs))
        // Nothing more happens unless planning deferred a probe.
        if (state == null || !state.needsProbe) return
        // 停留 PROBE_DELAY_MS 后才测算，期间若有新请求则本轮作废
        delay(PROBE_DELAY_MS)
        // The same staleness check as above: newer input during the wait abandons this probe.
        if (_b == null || !coroutineContext.isActive || refreshRunner?.isCurrent(gen) != true) return
        val tProbe = SystemClock.uptimeMillis()
        // Builds a second throwaway renderer just to measure the floor; finally closes it whether
        // or not the probe succeeds, and only the number is kept.
        val floor = withContext(Dispatchers.IO) {
            val probe = prepare(spec, tier, { isActive }, gen, deferProbe = false, floorOverride = null)
            try {
                probe?.probeFloorBytes
            } finally {
                probe?.renderer?.close()
            }
        }
        val tDone = SystemClock.uptimeMillis()
        TextPerf.log("probe.done", "gen" to gen, "ms" to (tDone - tProbe),
            "floorBytes" to (floor ?: -1), "sinceRequestMs" to (tDone - requestedAtMs))
        when {
            _b == null || !coroutineContext.isActive || refreshRunner?.isCurrent(gen) != true ->
                TextPerf.log("probe.stale", "gen" to gen)
            // The floor is cached for the same key, and the current renderer is re-planned with
            // it. The guard { true } never stops that short plan, and applyRefined drops it if the
            // renderer has changed.
            floor != null && floor > 0 -> {  // 拿到下界：入缓存，按下界重新规划并刷新
                TextProbeCache.shared.put(key, floor)
                val r = renderer ?: return
                applyRefined(planOf(spec, tier, r, { true }, gen, deferProbe = false, floorOverride = floor))
            }
            // 没测出下界：保留现有结果，解除待命标记
            else -> {
                // With no usable floor the earlier plan stays, and the hint leaves its updating
                // state.
                probePending = false
                prepared?.let { updatePreviewHint(it) }
            }
        }
    }

    /**
     * 把一份 [spec] 准备成可预览/可生成的中间产物；空文字返回 null。
     * [guard] 告知是否仍被需要。规划失败时先关闭新建的 renderer 再把异常原样抛出。
     */
    private fun prepare(
        spec: TextSpec, tier: BLEConstants.GenTier,
        guard: CuFileGenerator.RunGuard, gen: Int,
        deferProbe: Boolean, floorOverride: Int?,
    ): Prepared? {
        // A blank spec yields null without building a renderer, which applyPrepared shows as the
        // empty note.
        if (spec.text.isBlank()) return null
        val t0 = SystemClock.uptimeMillis()
        val r = TextRenderer(spec)
        val tRender = SystemClock.uptimeMillis() - t0
        // The renderer is closed on any failure here and the exception rethrown, so callers never
        // receive a half-built object.
        return try {
            planOf(spec, tier, r, guard, gen, deferProbe, floorOverride).also {
                TextPerf.log("prepare.done", "gen" to gen,
                    "rendererMs" to tRender,           // 仅构造 TextRenderer 的耗时
                    "frames" to it.frames, "delay" to it.delayMs, "needsProbe" to it.needsProbe,
                    "floor" to (it.probeFloorBytes ?: -1))
            }
        } catch (t: Throwable) {
            r.close()
            throw t
        }
    }

    /** 基于已构建的 [r] 规划：分页=排版适配 + 帧预算；滚动=滚动计划。
     *  [deferProbe]=true 时由策略决定是否把测算留给后台；
     *  [floorOverride]=已测出的下界，有值时不再测算。 */
    internal fun planOf(
        spec: TextSpec, tier: BLEConstants.GenTier, r: TextRenderer,
        guard: CuFileGenerator.RunGuard, gen: Int,
        deferProbe: Boolean, floorOverride: Int?,
    ): Prepared {
        // Text rejected by checkScrollText returns a placeholder with zero frames and the reject
        // set. The preview still paints frame 0, because previewFrames counts at least 1.
        val reject = if (spec.mode == TextTimeline.Mode.SCROLL)
            TextTimeline.checkScrollText(spec.text) else null
        if (reject != null) {
            return Prepared(r, 0, 50L, 0, 0, 1, spec.speedPxPerSec,
                emptyList(), null, TextTimeline.PageCapacity(0, 0, 0), null, reject, tier = tier)
        }
        // While generation runs, no probe happens, neither inline nor deferred.
        val generating = GenerationController.isRunning()
        val needs = deferProbe &&
            TextProbePolicy.needsDeferredProbe(spec.format, spec.mode, spec.typing, floorOverride, generating)
        // 内联测算：无已知下界、未在生成、且不留给后台
        val doProbe = floorOverride == null && !generating && !needs
        // 滚动模式或勾选逐字时按逐帧处理
        val typingLike = spec.mode == TextTimeline.Mode.SCROLL || spec.typing
        return if (spec.mode == TextTimeline.Mode.PAGE) {
            val tPlan = SystemClock.uptimeMillis()
            // Using the current size as both bounds only tests whether the text fits at that size;
            // it does not search for another size.
            val fit = TextTimeline.fitPage(spec.text, r.measurer(),
                spec.fontSizePx, spec.fontSizePx)  // 用当前字号看是否装得下
            // Page mode shows one static frame, or one frame per grapheme cluster when typing:
            // "abc" gives 3 frames.
            val frames = if (spec.typing)
                GraphemeClusters.count(spec.text) else 1
            val stepDelayMs = CuFileGenerator.imageStayDelayMs(spec.stayDelayMs)
            val pr = pageBudget(r, frames, tier, spec.format, doProbe, guard, floorOverride)
            TextPerf.log("prepare.page", "gen" to gen, "planMs" to (SystemClock.uptimeMillis() - tPlan),
                "probe" to doProbe, "frames" to frames, "font" to spec.fontSizePx)
            // totalMs is the step delay times the frame count: 3 frames at 500 ms give 1500 ms.
            Prepared(
                renderer = r, frames = frames, delayMs = stepDelayMs,
                totalMs = stepDelayMs * frames,
                estimatedBytes = TextTimeline.estimateBytesFor(pr.budget, frames),
                stepPx = 1, speedPxPerSec = spec.speedPxPerSec,
                notes = emptyList(), pageFit = fit,
                capacity = r.capacityHint(), budget = pr.budget, reject = null,
                tier = tier,
                needsProbe = needs,
                probeFloorBytes = if (doProbe && typingLike && frames > 1) pr.floorBytes else null,
            )
        } else {
            val tPlan = SystemClock.uptimeMillis()
            // Scroll planning also returns the frame budget and floor used; the plan supplies
            // timing, step, speed, fps and notes.
            val r2 = planScroll(r, spec, tier, doProbe, guard, floorOverride)
            val plan = r2.plan
            TextPerf.log("prepare.scroll", "gen" to gen, "planMs" to (SystemClock.uptimeMillis() - tPlan),
                "probe" to doProbe, "frames" to plan.frames, "delay" to plan.delayMs,
                "travel" to plan.travelPx, "len" to spec.text.length)
            Prepared(
                renderer = r, frames = plan.frames, delayMs = plan.delayMs,
                totalMs = plan.totalMs, estimatedBytes = plan.estimatedBytes,
                stepPx = plan.stepPx, speedPxPerSec = plan.speedPxPerSec,
                notes = plan.notes, pageFit = null,
                capacity = r.capacityHint(), budget = r2.budget, reject = null,
                requestedSpeedPxPerSec = plan.requestedSpeedPxPerSec,
                fpsX10 = plan.fpsX10, tier = tier,
                needsProbe = needs,
                probeFloorBytes = if (doProbe) r2.floorBytes else null,
            )
        }
    }

    @android.annotation.SuppressLint("SetTextI18n")
    private fun applyPrepared(p: Prepared?) {
        val old = renderer
        renderer = p?.renderer
        if (old !== p?.renderer) old?.close()  // 释放被替换的排版对象
        prepared = p
        previewIndex = 0
        handler.removeCallbacks(tick)
        probePending = p != null && p.needsProbe
        if (p == null) {
            b.tvTextEstimate.text = ""
            b.tvTextNote.text = getString(R.string.text_note_empty)
            // The drawable is removed for empty text; the branch below puts the bitmap back when a
            // plan returns.
            b.imageTextPreview.setImageDrawable(null)
            b.tvTextPreviewHint.text = ""
            return
        }
        b.tvTextEstimate.text = estimateText(p)
        b.tvTextNote.text = notesOf(p)
        // The spec is saved on every successful refresh, so edits persist without the user adding
        // to the queue.
        persistSpec()
        if (b.imageTextPreview.drawable == null) {
            b.imageTextPreview.setImageBitmap(previewBitmap)
        }
        // 首帧立即出（不等一个 delay）
        tickDueAtMs = SystemClock.uptimeMillis()
        tickCount = 0
        firstFramePending = true
        firstFrameGen = refreshGen
        firstFrameRequestedAtMs = requestedAtMs
        handler.post(tick)
    }

    /** 测算完成后的精化结果：renderer 未变时替换 prepared 并刷新文案，不动预览帧序。
     *  期间 renderer 已被替换则忽略。 */
    private fun applyRefined(refined: Prepared) {
        // Identity comparison: a refinement computed for a renderer that has since been replaced
        // is dropped.
        if (_b == null || renderer !== refined.renderer) {
            return
        }
        prepared = refined
        probePending = false
        b.tvTextEstimate.text = estimateText(refined)
        b.tvTextNote.text = notesOf(refined)
        updatePreviewHint(refined)
        TextPerf.log("probe.applied", "gen" to refreshGen, "frames" to refined.frames,
            "delayMs" to refined.delayMs, "sinceRequestMs" to (SystemClock.uptimeMillis() - requestedAtMs))
    }

    // ---------------- 文案（开发者/普通视角两档） ----------------

    private fun estimateText(p: Prepared): String {
        // A non-null pageFit picks the page wording; scroll plans use the frame/step/fps wording.
        val dev = DeveloperMode.isEnabled()
        return if (p.pageFit != null) {
            if (dev)
                getString(
                    R.string.text_estimate_page_fmt,
                    p.frames,
                    VideoTimeline.formatPlayback(p.totalMs),
                    p.capacity.approxChars,
                )
            else
                getString(
                    R.string.text_estimate_page_short_fmt,
                    VideoTimeline.formatPlayback(p.totalMs),
                    p.capacity.approxChars,
                )
        } else if (dev)
            getString(
                R.string.text_estimate_scroll_fmt,
                p.frames,
                p.stepPx,
                fpsText(p.fpsX10),
                p.delayMs,
                VideoTimeline.formatPlayback(p.totalMs),
                formatBytes(p.estimatedBytes),
            )
        // 普通视角：只给帧数和时长
        else
            getString(R.string.text_estimate_scroll_short_fmt, p.frames, VideoTimeline.formatPlayback(p.totalMs))
    }

    private fun formatBytes(bytes: Long): String {
        // Binary units: 1572864 bytes give "1.5MB", 500000 bytes give "488KB" through integer
        // division.
        val mb = 1024L * 1024
        return if (bytes >= mb) "%.1fMB".format(bytes / (mb.toDouble())) else "%dKB".format(bytes / 1024)
    }

    private fun notesOf(p: Prepared): String {
        // Lines are built in a fixed order: page overflow, lowered frame rate, typing over budget,
        // single pass, then output format, joined by newlines.
        val dev = DeveloperMode.isEnabled()
        val lines = ArrayList<String>(4)
        p.pageFit?.takeIf { !it.fits }?.let {
            lines.add(
                if (dev) getString(R.string.text_note_overflow, it.lines, it.heightPx, 240)
                else getString(R.string.text_note_overflow_short)
            )
        }
        val budget = p.budget
        // 降帧告知：按限制原因给出文案，非 32M 档附升档建议
        if (TextTimeline.Note.FPS_LOWERED in p.notes && budget != null) {
            if (dev) {
                // The upgrade tip quotes how many frames the 32M tier would allow at the same
                // per-frame size; it is empty when already on 32M.
                val tip = if (p.tier == BLEConstants.GenTier.TIER_32M) ""
                          else getString(R.string.text_advice_upgrade_32m,
                              TextTimeline.frameBudget(BLEConstants.GenTier.TIER_32M, budget.perFrameBytes, true).maxFrames)
                val f = fpsText(p.fpsX10)
                lines.add(
                    when (budget.limit) {
                        TextTimeline.Limit.CAPACITY_SLOTS ->
                            getString(R.string.text_note_fps_lowered, p.frames, f, p.delayMs, tip)
                        TextTimeline.Limit.COMPRESSED_BYTES ->
                            getString(R.string.text_note_v3_limited, p.frames,
                                TextTimeline.perFrameKbText(budget.perFrameBytes), f, p.delayMs, tip)
                        TextTimeline.Limit.BYTE_BUDGET ->
                            getString(R.string.text_note_byte_limited, p.frames, f, p.delayMs, budget.tierCapacitySlots)
                    }
                )
            } else {
                val short = when (budget.limit) {
                    TextTimeline.Limit.CAPACITY_SLOTS -> R.string.text_note_fps_lowered_short
                    TextTimeline.Limit.COMPRESSED_BYTES -> R.string.text_note_v3_limited_short
                    TextTimeline.Limit.BYTE_BUDGET -> R.string.text_note_byte_limited_short
                }
                // Only the capacity-limited short text takes the frame count as an argument.
                lines += if (short == R.string.text_note_fps_lowered_short)
                             getString(short, p.frames) else getString(short)
                if (p.tier != BLEConstants.GenTier.TIER_32M)
                    lines += getString(R.string.text_advice_upgrade_32m_short)
            }
        }
        // 逐字显现帧数超过档位上限：说明并给出处置建议
        if (p.pageFit != null && budget != null && p.frames > budget.maxFrames) {
            if (dev) {
                val dest = if (p.tier == BLEConstants.GenTier.TIER_32M)
                    getString(R.string.text_advice_typing_top)
                else getString(R.string.text_advice_typing_switch,
                    TextTimeline.frameBudget(BLEConstants.GenTier.TIER_32M, budget.perFrameBytes, true).maxFrames)
                lines.add(getString(R.string.text_note_typing_limited, p.frames, budget.maxFrames,
                    TextTimeline.perFrameKbText(budget.perFrameBytes), dest))
            } else {
                lines += getString(R.string.text_note_typing_short)
                lines += getString(if (p.tier == BLEConstants.GenTier.TIER_32M)
                                       R.string.text_advice_typing_top_short
                                   else R.string.text_advice_typing_switch_short)
            }
        }
        if (TextTimeline.Note.SINGLE_PASS in p.notes)
            lines.add(getString(if (dev) R.string.text_note_single_pass else R.string.text_note_single_pass_short))
        // 输出格式说明：按自动选择的格式（压缩 / 420）给出对应文案
        val compressed = specFormatIsCompressed()
        lines.add(getString(
            when {
                dev && compressed -> R.string.text_note_auto_v3
                dev -> R.string.text_note_auto_420
                compressed -> R.string.text_note_auto_v3_short
                else -> R.string.text_note_auto_420_short
            }
        ))
        return lines.joinToString("\n")
    }

    private fun specFormatIsCompressed(): Boolean = TextSpec.autoFormat() == TextFormat.V3_COMPRESSED

    /**
     * Rebuilds one decimal from the tenths value: 125 gives "12.5".
     */
    private fun fpsText(fpsX10: Int): String = "%.1f".format(fpsX10 / 10.0)

    /** 预览展示张数：不超过实际帧数，且以 PREVIEW_MAX_FRAMES 封顶，至少 1 张 */
    private fun previewFrames(p: Prepared): Int =
        p.frames.coerceAtMost(PREVIEW_MAX_FRAMES).coerceAtLeast(1)

    /**
     * Called from tick before previewIndex advances, so it shows the frame just painted. With 900
     * frames only 600 are shown and the capped suffix is appended.
     */
    private fun updatePreviewHint(p: Prepared) {
        // 后台测算进行中：显示「更新中」
        if (probePending) {
            b.tvTextPreviewHint.text = getString(R.string.text_preview_updating)
            return
        }
        val shown = previewFrames(p)
        b.tvTextPreviewHint.text = when {
            DeveloperMode.isEnabled() ->
                getString(R.string.text_preview_hint_fmt, previewIndex + 1,
                    shown, p.delayMs, fpsText(p.fpsX10))
            // 普通视角：只显示帧序号
            else -> getString(R.string.text_preview_hint_short_fmt, previewIndex + 1, shown)
        } + if (p.frames > shown) " " + getString(R.string.text_preview_capped, shown) else ""
    }

    /** 预设按钮行：点击填入文字，长按删除 */
    private fun buildPresetRow() {
        // Rebuilt from storage each time, so the row always matches the saved list after saves and
        // deletions.
        b.layoutPresets.removeAllViews()
        val presets = prefs.loadTextPresets()
        b.tvPresetHint.text = if (presets.isEmpty()) getString(R.string.text_preset_hint)
            else getString(R.string.text_preset_count, presets.size)
        presets.forEach { text ->
            val chip = MaterialButton(
                requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                // Each chip keeps the text of its own preset, which both handlers below use.
                this.text = text
                textSize = 12f
                minWidth = 0
                setPadding(dp(18), 0, dp(18), 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(36),
                ).apply { marginEnd = dp(6) }
                setOnClickListener {
                    // Setting the text runs the text watcher, which trims for scroll mode and
                    // schedules a refresh.
                    b.etTextContent.setText(text)
                    b.etTextContent.setSelection(text.length)
                    b.tvPresetHint.text = getString(R.string.text_preset_count, prefs.loadTextPresets().size)
                }
                setOnLongClickListener {
                    // Removes by value and rebuilds the row; the hint is overwritten after the
                    // rebuild, so it shows the deleted message.
                    prefs.saveTextPresets(prefs.loadTextPresets() - text)
                    buildPresetRow()
                    b.tvPresetHint.text = getString(R.string.text_preset_deleted)
                    true
                }
            }
            b.layoutPresets.addView(chip)
        }
    }

    /** 横向色块行：选中态加亮边框（纯代码,避免多 xml 样板） */
    private fun buildColorRow(row: LinearLayout, palette: IntArray, initial: Int, onPick: (Int) -> Unit) {
        // Each click redraws every swatch against the clicked color, so only matching swatches
        // carry the selected border. If initial is not in the palette, none start selected.
        row.removeAllViews()
        val swatches = ArrayList<View>(palette.size)
        palette.forEach { color ->
            val v = View(requireContext()).apply {
                val size = dp(26)
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(6) }
                background = swatchDrawable(color, selected = color == initial)
                setOnClickListener {
                    // swatches is captured by every click handler and is fully filled before any
                    // click can occur.
                    swatches.forEachIndexed { i, s -> s.background = swatchDrawable(palette[i], palette[i] == color) }
                    onPick(color)
                }
            }
            swatches.add(v)
            row.addView(v)
        }
    }

    /**
     * An oval filled with the color, with a 3 dp blue border when selected or a 1 dp gray border
     * otherwise.
     */
    private fun swatchDrawable(color: Int, selected: Boolean) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(dp(if (selected) 3 else 1), ContextCompat.getColor(
            requireContext(),
            if (selected) android.R.color.holo_blue_light else android.R.color.darker_gray,
        ))
    }

    /**
     * Truncates toward zero: 26 at density 2.75 gives 71. The result is at least 1, so small
     * values never collapse to zero.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    /**
     * PREVIEW_MAX_FRAMES bounds only the preview loop, not the generated frames. PROBE_DELAY_MS is
     * added after the debounce period, so a probe starts at least 400 ms after the last change.
     */
    private companion object {
        /** 输入防抖静默期 */
        const val PREVIEW_DEBOUNCE_MS = 100L
        /** 预览最多展示的帧数 */
        const val PREVIEW_MAX_FRAMES = 600
        /** 出预览后等待多久再开始后台测算 */
        const val PROBE_DELAY_MS = 300L
        /** 单次 tick 耗时达到此值即记录日志 */
        const val SLOW_TICK_MS = 25L

        /** 文字色板 */
        val TEXT_PALETTE = intArrayOf(
            0xFFFFFFFF.toInt(), // 白
            0xFFFF5252.toInt(), // 红
            0xFFFFD740.toInt(), // 琥珀黄
            0xFF69F0AE.toInt(), // 薄荷绿
            0xFF40C4FF.toInt(), // 天蓝
            0xFFE040FB.toInt(), // 紫红
            0xFFFFAB40.toInt(), // 橙
            0xFFB0BEC5.toInt(), // 蓝灰
        )
        /** 背景色板 */
        val BG_PALETTE = intArrayOf(
            0xFF000000.toInt(), // 黑
            0xFF102027.toInt(), // 深蓝黑
            0xFF1A237E.toInt(), // 靛蓝
            0xFF1B5E20.toInt(), // 墨绿
            0xFF4E342E.toInt(), // 棕
            0xFF37474F.toInt(), // 深蓝灰
            0xFFFFFFFF.toInt(), // 白
            0xFF7B1FA2.toInt(), // 紫
        )
    }
}
