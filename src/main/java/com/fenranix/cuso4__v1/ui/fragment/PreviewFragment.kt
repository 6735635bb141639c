/*
 * Previews a `.cu` animation. A file comes from one of three places: the newest generated file, a
 * document picked with the system picker and copied into the cache, or the path saved in instance
 * state. It is opened and validated on a background coroutine, then applied to the views on the
 * main thread. Playback runs on a main-looper Handler that reposts `ticker` every TICK_MS while
 * `playing` is true, and FramePacer decides from the clock when the next plan slot is due.
 * `slotPos`, `frameDeadline` and `currentIndex` must stay consistent with the current plan, which
 * is rebuilt whenever speed, decoder or developer mode changes. The fragment owns the decoder: it
 * closes it on pause, on view destruction and before every new load, and reopens it in onResume.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.databinding.FragmentPreviewBinding
import com.fenranix.cuso4__v1.ui.adapter.FrameListAdapter
import com.fenranix.cuso4__v1.util.CuCodecProfile
import com.fenranix.cuso4__v1.util.CuDecoder
import com.fenranix.cuso4__v1.util.CuFileValidator
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.FramePacer
import com.google.android.material.slider.Slider
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 动画预览：逐帧解码 `.cu` 文件并按 [FramePacer] 计划回放。
 */
class PreviewFragment : Fragment() {

    /**
     * Result that the background prepare step hands back to the main thread; Ok carries an open
     * decoder whose ownership passes to applyLoaded, Failed carries text for display.
     */
    internal sealed class PrepareResult {
        /**
         * A null validationFailReason means CuFileValidator accepted the file; a non-null one
         * still lets the file play but marks it bad in bindInfo.
         */
        class Ok(
            val decoder: CuDecoder,
            val maxRowOps: Long,
            val validationFailReason: String?,
        ) : PrepareResult()

        /**
         * When reasonIsFinal is true, text is a ready message shown as is; otherwise it is a raw
         * reason that showLoadFailure wraps in the generic failure strings.
         */
        class Failed(
            val text: String,
            val reasonIsFinal: Boolean,
        ) : PrepareResult()
    }

    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws, so
     * coroutines touching views run in the view lifecycle scope.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentPreviewBinding? = null

    /**
     * Non-null only while a loaded file is shown; every playback and stepping method returns early
     * when it is null.
     */
    private var decoder: CuDecoder? = null
    /**
     * Playback schedule whose slots each pair a source frame index with a delay; several slots can
     * map to the same source frame or skip some.
     */
    private var plan: FramePacer.Plan? = null
    /**
     * Delays copied from plan.slots, index-aligned with them, and empty exactly when plan is null.
     */
    private var slotDelaysMs: LongArray = LongArray(0)
    /**
     * Assigned in onViewCreated; resetToEmpty and the loading paths submit to it, so they must not
     * run before the view exists.
     */
    private lateinit var frameAdapter: FrameListAdapter

    /**
     * Main-looper handler, so ticker runs on the UI thread alongside every other user of decoder
     * and views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 单帧 RGB565 渲染缓冲。 */
    private val frame565 = ByteArray(115200)

    /**
     * loop and speed mirror the switch and speed chips; playing is the one flag that keeps ticker
     * reposting.
     */
    private var loop = true
    private var speed = 1.0f
    private var playing = false
    /**
     * seeking is true while the slider thumb is dragged; resumeAfterSeek remembers whether
     * playback was running when the drag began.
     */
    private var seeking = false
    private var resumeAfterSeek = false

    /**
     * Index into plan.slots, not a source frame; currentIndex is the source frame actually shown,
     * and showFrame keeps both in step through planSlotFor.
     */
    private var slotPos = 0
    /**
     * uptimeMillis at which the current slot's delay expires; play, speed change, restart and seek
     * reset it to now plus the slot delay.
     */
    private var frameDeadline = 0L
    private var currentIndex = 0
    /**
     * loadedFile and loadedName are set as soon as a load starts, so a save or resume during
     * loading refers to it; loadingFile is non-null only while prepare is in flight, letting
     * onResume avoid starting a duplicate load.
     */
    private var loadedFile: File? = null
    private var loadedName: String = ""
    private var loadingFile: File? = null
    /**
     * Kept so applyDeveloperVisibility can redraw the info card when developer mode toggles
     * without reopening the file.
     */
    private var lastPrepared: PrepareResult.Ok? = null
    /**
     * At most one load runs; load cancels the previous job before starting another.
     */
    private var loadJob: Job? = null

    /**
     * Registered at construction, as the Activity Result API requires; a null uri means the picker
     * was cancelled and nothing happens.
     */
    private val openCuLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { copyAndLoad(it) }
    }

    /**
     * Each run asks FramePacer.nextSlot, using the stored deadline and the current uptime, whether
     * the slot is due, so timing comes from the clock rather than from counting ticks.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Guards against a tick that runs after playing was cleared.
            if (!playing) return
            val p = plan
            // Without a plan or delays nothing can advance, so playback stops instead of polling
            // forever.
            if (p == null || p.slots.isEmpty() || slotDelaysMs.isEmpty()) { pause(); return }

            // Result tells whether playback ended (stopped) or reached a new slot (moved) with its
            // next deadline.
            val tick = FramePacer.nextSlot(
                slotPos, frameDeadline, slotDelaysMs, SystemClock.uptimeMillis(), loop,
                120,
            )
            // Ends through pause so the button label is updated too.
            if (tick.stopped) { pause(); return }
            // Ticks before the deadline render nothing and only repost.
            if (tick.moved) {
                slotPos = tick.slotPos
                frameDeadline = tick.deadlineMs
                // showFrame afterwards resets slotPos to the first slot whose srcIndex is at least
                // this index.
                showFrame(p.slots[slotPos].srcIndex)
            }
            // Rechecks playing because showFrame pauses on a render failure, and reposting then
            // would restart the loop.
            if (playing) handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Created here and set to null in onDestroyView.
        _binding = FragmentPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tapped row pauses first, so the ticker does not immediately move off the chosen frame.
        frameAdapter = FrameListAdapter { index ->
            pause()
            showFrame(index)
        }
        binding.recyclerFrames.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerFrames.adapter = frameAdapter

        binding.btnLoadLatest.setOnClickListener { loadLatestGenerated(showToast = true) }
        binding.btnOpenFile.setOnClickListener { openCuLauncher.launch(arrayOf("*/*")) }

        binding.btnPlayPause.setOnClickListener { if (playing) pause() else play() }
        binding.btnRestart.setOnClickListener { restart() }
        // Stepping works on source frame indices, clamped by stepFrame to the first and last
        // frame, independent of the plan.
        binding.btnPrevFrame.setOnClickListener { pause(); stepFrame(-1) }
        binding.btnNextFrame.setOnClickListener { pause(); stepFrame(+1) }

        // Needs no plan rebuild because loop is passed to nextSlot on every tick.
        binding.switchLoop.setOnCheckedChangeListener { _, on -> loop = on }
        // No checked chip makes firstOrNull null, which speedOfChip maps to 1.
        binding.chipGroupSpeed.setOnCheckedStateChangeListener { _, checkedIds ->
            speed = speedOfChip(checkedIds.firstOrNull())
            rebuildPlan()
            // 变速后立即按新计划重设当前帧截止时间。
            if (playing) frameDeadline = SystemClock.uptimeMillis() + currentSlotDelay()
        }
        // Rotation is a count of quarter turns: chipRot180 gives 2, no selection gives 0.
        binding.chipGroupRotation.setOnCheckedStateChangeListener { _, checkedIds ->
            val q = when (checkedIds.firstOrNull()) {
                R.id.chipRot90 -> 1
                R.id.chipRot180 -> 2
                R.id.chipRot270 -> 3
                else -> 0
            }
            binding.playerView.rotationQuarter = q
        }
        // Slider value is a percent: 75 becomes 0.75 for the view and the label "75%".
        binding.sliderBrightness.addOnChangeListener { _, value, _ ->
            binding.playerView.brightness = value / 100f
            binding.tvBrightnessValue.text = String.format(Locale.US, "%d%%", value.toInt())
        }

        // Only user-driven changes seek; updateProgressUi sets value programmatically with
        // fromUser false, which is ignored here.
        binding.seekBar.addOnChangeListener { _, value, fromUser -> if (fromUser) seekTo(value.toLong()) }
        binding.seekBar.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            // Drag start pauses and records whether to resume; drag end does a final seek to the
            // released position before possibly resuming.
            override fun onStartTrackingTouch(slider: Slider) { seeking = true; resumeAfterSeek = playing; pause() }
            override fun onStopTrackingTouch(slider: Slider) { seeking = false; seekTo(slider.value.toLong()); if (resumeAfterSeek) play() }
        })

        // Pushes the slider's starting value to the view, since the listener above reacts only to
        // later changes.
        binding.playerView.brightness = binding.sliderBrightness.value / 100f
        binding.tvBrightnessValue.text = String.format(Locale.US, "%d%%", binding.sliderBrightness.value.toInt())

        // Transport stays disabled until applyLoaded succeeds.
        setTransportEnabled(false)
        updatePlayButton()

        // Observed with the view lifecycle so the callback stops with the view; the direct call
        // applies the current mode right away.
        DeveloperMode.enabled.observe(viewLifecycleOwner) { applyDeveloperVisibility() }
        applyDeveloperVisibility()

        // A fresh start loads the newest generated file without a toast; a recreated view reloads
        // the saved file and frame.
        if (savedInstanceState == null) {
            loadLatestGenerated(showToast = false)
        } else {
            restoreFromState(savedInstanceState)
        }
    }

    /**
     * Runs after widgets restore their checked state, so the fields and player view are re-synced
     * from the restored switch and chips rather than the defaults.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        loop = binding.switchLoop.isChecked
        speed = speedOfChip(binding.chipGroupSpeed.checkedChipId)
        // If the load started in onViewCreated has not finished, decoder is null and this only
        // clears the plan; applyLoaded rebuilds it later.
        rebuildPlan()
        binding.playerView.rotationQuarter =
            when (binding.chipGroupRotation.checkedChipId) {
                R.id.chipRot90 -> 1
                R.id.chipRot180 -> 2
                R.id.chipRot270 -> 3
                else -> 0
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null path when nothing is loaded makes restoreFromState fall back to the newest
        // generated file.
        outState.putString(STATE_PATH, loadedFile?.absolutePath)
        outState.putString(STATE_NAME, loadedName)
        outState.putInt(STATE_INDEX, currentIndex)
    }

    override fun onResume() {
        super.onResume()
        // 尚未载入或正显示自动生成的动画时，切换到最新生成的文件；否则在 decoder 被释放后重新载入当前文件。
        val loaded = loadedFile
        val latest = if (loaded == null) {
            newestGenerated()
        } else if (loaded.parentFile == requireContext().cacheDir && loaded.name.startsWith("animation_")) {
            newestGenerated()
        } else {
            null
        }
        // Skipped when the newest file is already shown or is the one being loaded, so repeated
        // resumes do not restart the same load.
        if (latest != null && latest.absolutePath != loaded?.absolutePath &&
            latest.absolutePath != loadingFile?.absolutePath
        ) {
            load(latest, latest.name)
            return
        }
        // Reopens a file whose decoder onPause closed, keeping its frame index; skipped when that
        // file is already loading.
        if (decoder == null && loaded != null && loadingFile?.absolutePath != loaded.absolutePath) {
            // A vanished file clears the screen instead of showing a load failure.
            if (loaded.exists()) load(loaded, loadedName, currentIndex)
            else resetToEmpty()
        }
    }

    override fun onPause() {
        super.onPause()
        pause()
        // Cancelling makes the job's finally block close any decoder it opened but never handed
        // over.
        loadJob?.cancel()
        // 放弃尚未生效的载入并释放 decoder。
        loadingFile = null
        decoder?.close()
        decoder = null
    }

    /**
     * 源文件已不存在时清空画面、进度和信息卡；不删除磁盘上的文件。
     */
    private fun resetToEmpty() {
        pause()
        decoder?.close()
        decoder = null
        loadedFile = null
        loadedName = ""
        currentIndex = 0
        binding.tvSourceName.text = getString(R.string.preview_no_source)
        binding.tvSourceMeta.text = ""
        binding.tvEmptyHint.visibility = View.VISIBLE
        binding.playerView.showBlank()
        binding.tvFrameIndex.text = ""
        binding.tvTime.text = ""
        // Clearing lastPrepared stops applyDeveloperVisibility from redrawing info for the removed
        // file.
        lastPrepared = null
        clearInfoTexts()
        binding.tvSourceMeta.text = ""
        binding.tvSourceMeta.visibility = View.GONE
        binding.tvFileSummary.text = ""
        binding.tvFileSummary.visibility = View.GONE
        // Range 0 to 1 rather than 0 to 0, because the Material Slider requires valueFrom below
        // valueTo and value inside the range.
        binding.seekBar.valueFrom = 0f
        binding.seekBar.valueTo = 1f
        binding.seekBar.value = 0f
        frameAdapter.submit(emptyList())
        setTransportEnabled(false)
    }

    /**
     * Stops the ticker, cancels the load and closes the decoder before dropping the binding, so no
     * callback later reaches a null binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(ticker)
        playing = false
        loadJob?.cancel()
        loadJob = null
        loadingFile = null
        decoder?.close()
        decoder = null
        _binding = null
    }

    // ── 载入 ───────────────────────────────────────────────

    private fun newestGenerated(): File? =
        (requireContext().applicationContext as CUSO4Application).newestGenerated()

    /** 文件长度足够且以 `.cu` 魔数开头时返回 true；读取出错时返回 false。 */
    internal fun hasValidCuMagic(file: File): Boolean = runCatching {
        // Files that are not regular or are shorter than 16 bytes are rejected without opening
        // them.
        if (!file.isFile || file.length() < 16L) return@runCatching false
        FileInputStream(file).use { stream ->
            val bs = ByteArray(4)
            // Fewer than four bytes read counts as invalid.
            if (stream.read(bs) != 4) return@use false
            // Big-endian assembly: the first byte lands in the top eight bits.
            val magic = ((bs[0].toInt() and 0xff) shl 24) or
                ((bs[1].toInt() and 0xff) shl 16) or
                ((bs[2].toInt() and 0xff) shl 8) or
                (bs[3].toInt() and 0xff)
            magic == 0x43555F03
        }
    }.getOrDefault(false)

    /** 在后台挑选第一个魔数有效的候选文件并载入。 */
    private fun loadLatestGenerated(showToast: Boolean) {
        val app = requireContext().applicationContext as CUSO4Application
        // Candidates come newest first, so firstOrNull picks the newest one with a valid header.
        val candidates = app.generatedCandidatesNewestFirst()
        if (candidates.isEmpty()) {
            if (showToast) toast(getString(R.string.preview_no_generated))
            return
        }
        // The header checks read files, so they run on Dispatchers.IO; the view lifecycle scope
        // cancels them if the view goes away.
        viewLifecycleOwner.lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) { candidates.firstOrNull { hasValidCuMagic(it) } }
            if (file == null) {
                if (showToast) toast(getString(R.string.preview_no_generated))
                return@launch
            }
            // Runs back on the main thread after withContext returns.
            load(file, file.name)
        }
    }

    /**
     * 把 SAF 选中的文件复制到缓存后再载入。
     */
    private fun copyAndLoad(uri: Uri) {
        // Always the same cache name, so each opened document overwrites the previous copy;
        // applyLoaded deletes it once a generated animation is shown.
        val dest = File(requireContext().cacheDir, "preview_opened.cu")
        // Taken on the main thread, before the IO switch, while requireContext is valid.
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Null on success, an empty string when the resolver returns no stream, otherwise the
            // exception message or class name.
            val failure = withContext(Dispatchers.IO) {
                try {
                    val input = context.contentResolver.openInputStream(uri)
                        ?: return@withContext ""
                    input.use { src -> dest.outputStream().use { src.copyTo(it) } }
                    null
                } catch (e: Exception) {
                    e.message ?: e.javaClass.simpleName
                }
            }
            // An empty failure shows only the generic text, because loadFailureText appends a
            // reason only when it is not blank.
            if (failure != null) {
                toast(loadFailureText(failure))
                return@launch
            }
            // Keeps the part after the last slash, so a segment like dir/clip.cu gives clip.cu; a
            // null or blank result falls back to the cache file name.
            val name = uri.lastPathSegment?.substringAfterLast('/')
                ?.takeIf { it.isNotBlank() } ?: dest.name
            load(dest, name)
        }
    }

    /**
     * 恢复保存的文件与帧位置；文件已不存在时改为载入最新生成的文件。
     */
    private fun restoreFromState(state: Bundle) {
        val path = state.getString(STATE_PATH)
        val file = path?.let { File(it) }
        // A saved path whose file is gone falls back to the newest generated file.
        if (file != null && file.exists()) {
            load(file, state.getString(STATE_NAME) ?: file.name,
                startIndex = state.getInt(STATE_INDEX, 0))
        } else {
            loadLatestGenerated(showToast = false)
        }
    }

    /**
     * `.cu` 解码与校验放在后台协程中，避免大文件阻塞主线程；
     * 被取消或失败时关闭尚未交付的 decoder。
     */
    internal fun load(file: File, displayName: String, startIndex: Int = 0) {
        // Pauses and cancels any earlier load first, so this fragment has at most one decoder open
        // or being prepared.
        pause()
        loadJob?.cancel()
        decoder?.close()
        decoder = null
        loadedFile = file
        loadedName = displayName
        loadingFile = file
        // The view shows the loading state before prepare starts, so no control acts on the old
        // file meanwhile.
        showLoadingState(displayName)
        // Holds the decoder while prepare owns it; clearing it to null hands ownership on, so the
        // finally block closes only a decoder that never reached applyLoaded.
        val liveDecoder = AtomicReference<CuDecoder?>(null)
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val prepared = withContext(Dispatchers.IO) { prepare(file, liveDecoder) }
                // Back on the main thread; the load is no longer pending whatever the outcome.
                loadingFile = null
                when (prepared) {
                    is PrepareResult.Ok -> {
                        applyLoaded(file, displayName, startIndex, prepared)
                        // Clearing it after applyLoaded stored the decoder in the field keeps
                        // finally from closing it.
                        liveDecoder.set(null)
                    }
                    is PrepareResult.Failed -> showLoadFailure(
                        file, displayName, prepared.text, prepared.reasonIsFinal)
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine ends as cancelled rather than showing a failure;
                // finally still runs.
                throw e
            } catch (e: Exception) {
                showLoadFailure(
                    file, displayName, e.message ?: e.javaClass.simpleName,
                )
            } finally {
                liveDecoder.getAndSet(null)?.close()
                // Clears the marker only if no newer load has replaced it.
                if (loadingFile == file) loadingFile = null
            }
        }
    }

    /** 在后台打开 decoder 并校验文件。 */
    internal suspend fun prepare(
        file: File,
        liveDecoder: AtomicReference<CuDecoder?>,
    ): PrepareResult {
        val opened = CuDecoder.open(file)
        if (opened is CuDecoder.OpenResult.Fail) {
            // A final reason is replaced by the fixed regenerate message; otherwise the decoder's
            // own reason is passed on, asserted non-null.
            val text = if (opened.reasonIsFinal) getString(R.string.verify_failed_regenerate)
            else opened.reason!!
            return PrepareResult.Failed(text, opened.reasonIsFinal)
        }
        val decoder = (opened as CuDecoder.OpenResult.Ok).decoder
        // Registered before further work so a cancellation or exception from here on still gets
        // the decoder closed by load.
        liveDecoder.set(decoder)
        val maxRowOps = decoder.info.maxRowOps
        // Stops a cancelled load before the separate validation pass.
        coroutineContext.ensureActive()
        // A validation failure does not abort: the file still plays, with the reason attached.
        val validation = CuFileValidator.validate(file)
        return PrepareResult.Ok(
            decoder,
            maxRowOps,
            if (validation.valid) null else validation.reason,
        )
    }

    /** 只在解码、校验成功后调用。 */
    private fun applyLoaded(file: File, displayName: String, startIndex: Int, prepared: PrepareResult.Ok) {
        val d = prepared.decoder
        decoder = d
        // 显示自动生成的动画时，删除之前打开文件留下的缓存副本。
        if (file.parentFile == requireContext().cacheDir && file.name.startsWith("animation_")) {
            File(requireContext().cacheDir, "preview_opened.cu").delete()
        }
        lastPrepared = prepared
        val info = d.info
        binding.tvSourceName.text = displayName
        renderSourceMeta(info.fileSize, file.lastModified())
        binding.tvEmptyHint.visibility = View.GONE

        binding.seekBar.valueFrom = 0f
        // At least 1 so valueTo stays above valueFrom even for a zero-length animation.
        binding.seekBar.valueTo = info.totalDurationMs.coerceAtLeast(1L).toFloat()
        frameAdapter.submit(info.records)
        bindInfo(info, prepared)

        setTransportEnabled(true)
        // Must follow the decoder assignment, since rebuildPlan reads records from the decoder
        // field.
        rebuildPlan()

        // Clamps a saved index into range: a saved 50 on a 10-frame file shows frame 9.
        showFrame(startIndex.coerceIn(0, info.frameCount - 1))
    }

    /**
     * Clears everything tied to the previous file while a load is pending, leaving only the name.
     */
    private fun showLoadingState(displayName: String) {
        binding.tvSourceName.text = displayName
        binding.tvSourceMeta.text = ""
        binding.tvSourceMeta.visibility = View.GONE
        // The empty hint is hidden during loading, unlike in resetToEmpty and on load failure.
        binding.tvEmptyHint.visibility = View.GONE
        binding.tvFrameIndex.text = ""
        binding.tvTime.text = ""
        lastPrepared = null
        clearInfoTexts()
        binding.tvFileSummary.text = ""
        binding.tvFileSummary.visibility = View.GONE
        binding.seekBar.valueFrom = 0f
        binding.seekBar.valueTo = 1f
        binding.seekBar.value = 0f
        frameAdapter.submit(emptyList())
        setTransportEnabled(false)
    }

    private fun showLoadFailure(
        file: File,
        displayName: String,
        reason: String,
        reasonIsFinal: Boolean = false,
    ) {
        binding.tvSourceName.text = displayName
        binding.tvEmptyHint.visibility = View.VISIBLE
        binding.playerView.showBlank()
        binding.tvFrameIndex.text = ""
        binding.tvTime.text = ""
        lastPrepared = null
        // Developer mode keeps size, date and reason on screen; otherwise only the bad-file
        // summary and the toast remain.
        if (DeveloperMode.isEnabled()) {
            // Reads size and date from the file on disk, as no decoder info exists after a
            // failure.
            renderSourceMeta(file.length(), file.lastModified())
            binding.tvValidation.text = if (reasonIsFinal) reason
            else getString(R.string.preview_validation_fail, reason)
            // Keeps the reason just written to tvValidation.
            clearInfoExceptValidation()
        } else {
            binding.tvSourceMeta.text = ""
            binding.tvSourceMeta.visibility = View.GONE
            clearInfoTexts()
        }
        binding.tvFileSummary.setText(R.string.preview_file_bad)
        binding.tvFileSummary.visibility = View.VISIBLE
        binding.seekBar.valueFrom = 0f
        binding.seekBar.valueTo = 1f
        binding.seekBar.value = 0f
        frameAdapter.submit(emptyList())
        setTransportEnabled(false)
        toast(if (reasonIsFinal) reason else loadFailureText(reason))
    }

    private fun profileText(info: CuDecoder.Info): String =
        getString(R.string.preview_info_profile, CuCodecProfile.codecName(info.codec))

    private fun applyDeveloperVisibility() {
        val dev = DeveloperMode.isEnabled()
        binding.cardFileInfo.visibility = if (dev) View.VISIBLE else View.GONE
        binding.tvSourceName.visibility = if (dev) View.VISIBLE else View.GONE
        binding.tvFrameIndex.visibility = if (dev) View.VISIBLE else View.GONE
        binding.tvTime.visibility = if (dev) View.VISIBLE else View.GONE
        if (dev) {
            // Redraws from the last successful load, so turning developer mode on fills the card
            // without reopening the file.
            lastPrepared?.let {
                renderSourceMeta(it.decoder.info.fileSize, loadedFile?.lastModified() ?: 0L)
                bindInfo(it.decoder.info, it)
            }
        } else {
            binding.tvSourceMeta.text = ""
            binding.tvSourceMeta.visibility = View.GONE
            clearInfoTexts()
        }
        // Rebuilt because the speed notice text depends on developer mode.
        rebuildPlan()
        updateProgressUi()
    }

    /** 开发者切换时立即生效，不等下次读取。 */
    private fun renderSourceMeta(sizeBytes: Long, modifiedMs: Long) {
        if (!DeveloperMode.isEnabled()) {
            binding.tvSourceMeta.text = ""
            binding.tvSourceMeta.visibility = View.GONE
            return
        }
        binding.tvSourceMeta.text = buildString {
            append(Formatter.formatShortFileSize(requireContext(), sizeBytes))
            append(" · ")
            // A zero time, which File.lastModified returns for a missing file, leaves only the
            // size and the separator.
            if (modifiedMs > 0L) {
                append(
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(Date(modifiedMs)),
                )
            }
        }
        binding.tvSourceMeta.visibility = View.VISIBLE
    }

    private fun clearInfoTexts() {
        binding.tvInfoRecords.text = ""
        binding.tvInfoProfile.text = ""
        binding.tvInfoDuration.text = ""
        binding.tvInfoSize.text = ""
        binding.tvInfoRatio.text = ""
        binding.tvInfoTier.text = ""
        binding.tvInfoRowOps.text = ""
        binding.tvInfoRowOps.visibility = View.GONE
        binding.tvValidation.text = ""
    }

    /**
     * Same as clearInfoTexts but keeps tvValidation, so a failure reason written just before
     * survives.
     */
    private fun clearInfoExceptValidation() {
        binding.tvInfoRecords.text = ""
        binding.tvInfoProfile.text = ""
        binding.tvInfoDuration.text = ""
        binding.tvInfoSize.text = ""
        binding.tvInfoRatio.text = ""
        binding.tvInfoTier.text = ""
        binding.tvInfoRowOps.text = ""
        binding.tvInfoRowOps.visibility = View.GONE
    }

    /**
     * With developer mode on and reason "bad header" the text is the load-failed string plus "
     * [bad header]"; a blank reason or developer mode off gives the string alone.
     */
    private fun loadFailureText(reason: String): String =
        getString(R.string.preview_load_failed) +
            if (DeveloperMode.isEnabled() && reason.isNotBlank()) " [$reason]" else ""

    private fun bindInfo(info: CuDecoder.Info, prepared: PrepareResult.Ok) {
        val badge = prepared.validationFailReason
        binding.tvFileSummary.setText(
            if (badge != null) R.string.preview_file_bad else R.string.preview_file_ok)
        binding.tvFileSummary.visibility = View.VISIBLE
        // The summary badge is shown for everyone; the detailed lines only in developer mode.
        if (!DeveloperMode.isEnabled()) {
            clearInfoTexts()
            return
        }
        binding.tvInfoRecords.text = getString(
            R.string.preview_info_records,
            info.frameCount, info.fullRecords, info.deltaRecords,
            info.ycbcrRecords, info.compressedRecords,
        )
        binding.tvInfoProfile.text = profileText(info)
        val durationMs = info.totalDurationMs
        // Average rate over the whole animation: 30 frames over 1500 ms gives 20.0; zero duration
        // gives 0.
        val fps = if (durationMs > 0) info.frameCount * 1000.0 / info.totalDurationMs else 0.0
        binding.tvInfoDuration.text =
            getString(R.string.preview_info_duration, formatMs(info.totalDurationMs), fps)
        binding.tvInfoSize.text =
            getString(R.string.preview_info_size, Formatter.formatShortFileSize(requireContext(), info.fileSize))
        val rawBytes = info.rawFrameBytes
        // File size as a percent of raw frame bytes: 50,000 of 200,000 gives 25.0; zero raw bytes
        // gives 0.
        val ratio = if (rawBytes > 0) info.fileSize * 100.0 / rawBytes else 0.0
        binding.tvInfoRatio.text = getString(
            R.string.preview_info_ratio, ratio, Formatter.formatShortFileSize(requireContext(), info.fileSize),
            Formatter.formatShortFileSize(requireContext(), rawBytes),
        )
        // Sorted by budget, so the first tier that fits is the smallest one holding the file; if
        // none fits, the largest budget is shown with the over-budget note.
        val tierSorted = BLEConstants.GenTier.values().sortedBy { it.userBytes }
        val tier = tierSorted.firstOrNull { info.fileSize <= it.userBytes }
        val tierStr = tier?.let { "${it.label} ${Formatter.formatShortFileSize(requireContext(), it.userBytes)}" }
            ?: (Formatter.formatShortFileSize(requireContext(), tierSorted.last().userBytes) +
                " (" + getString(R.string.preview_over_budget) + ")")
        binding.tvInfoTier.text = getString(
            R.string.preview_info_tier,
            Formatter.formatShortFileSize(requireContext(), info.fileSize),
            tierStr,
        )
        bindRowOpsLine(prepared.maxRowOps)
        // A validation failure outranks decoder warnings, which outrank the OK text.
        binding.tvValidation.text = when {
            badge != null ->
                getString(R.string.preview_validation_fail, badge)
            info.warnings.isNotEmpty() ->
                getString(R.string.preview_validation_warn, info.warnings.joinToString("; "))
            else -> getString(R.string.preview_validation_ok)
        }
    }

    /** 仅在含压缩记录时显示行操作数。 */
    private fun bindRowOpsLine(maxRowOps: Long) {
        // Reads the count from the decoder field, so this relies on applyLoaded having set it
        // first.
        val deltas = decoder?.info?.compressedRecords ?: 0
        if (deltas <= 0) { binding.tvInfoRowOps.visibility = View.GONE; return }
        binding.tvInfoRowOps.visibility = View.VISIBLE
        // A non-positive maxRowOps shows the unavailable text instead of a number.
        binding.tvInfoRowOps.text = if (maxRowOps > 0) {
            getString(
                R.string.preview_info_row_ops,
                maxRowOps,
                60_000L,
            )
        } else {
            getString(R.string.preview_info_row_ops_unavailable)
        }
    }

    // ── 传输状态 ────────────────────────────────────────────

    private fun setTransportEnabled(enabled: Boolean) {
        binding.btnPlayPause.isEnabled = enabled
        binding.btnPrevFrame.isEnabled = enabled
        binding.btnNextFrame.isEnabled = enabled
        binding.btnRestart.isEnabled = enabled
        binding.seekBar.isEnabled = enabled
    }

    private fun play() {
        val d = decoder ?: return
        if (d.info.frameCount <= 0) return
        // Builds the plan on demand when it is absent or empty.
        if (plan == null || plan!!.slots.isEmpty()) rebuildPlan()
        // rebuildPlan leaves plan null when there are no records, and then nothing plays.
        val p = plan ?: return
        // 不循环且已在末帧时从头播放。
        if (!loop && currentIndex >= d.info.frameCount - 1) {
            slotPos = 0
            showFrame(p.slots[0].srcIndex)
        }
        playing = true
        updatePlayButton()
        // Counts from now, so resuming gives the shown frame a full delay rather than catching up
        // on time spent paused.
        frameDeadline = SystemClock.uptimeMillis() + currentSlotDelay()
        // Removing before posting keeps a single ticker chain even if play is called twice.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, TICK_MS)
    }

    /**
     * Can be called repeatedly; it only clears the flag, drops queued ticks and relabels the
     * button.
     */
    private fun pause() {
        playing = false
        handler.removeCallbacks(ticker)
        updatePlayButton()
    }

    /**
     * Keeps the current play state; while playing, the first slot gets a fresh deadline.
     */
    private fun restart() {
        if (decoder == null) return
        slotPos = 0
        // Falls back to frame 0 when there is no plan.
        showFrame(plan?.slots?.firstOrNull()?.srcIndex ?: 0)
        if (playing) frameDeadline = SystemClock.uptimeMillis() + currentSlotDelay()
    }

    private fun stepFrame(delta: Int) {
        val d = decoder ?: return
        showFrame((currentIndex + delta).coerceIn(0, d.info.frameCount - 1))
    }

    /**
     * Any other id, or null, gives 1.
     */
    private fun speedOfChip(chipId: Int?): Float = when (chipId) {
        R.id.chipSpeed01 -> 0.1f
        R.id.chipSpeed025 -> 0.25f
        R.id.chipSpeed05 -> 0.5f
        R.id.chipSpeed2 -> 2f
        else -> 1f
    }

    /**
     * 按源帧延时、倍速和显示刷新上限重建回放计划。
     */
    private fun rebuildPlan() {
        val d = decoder
        val records = d?.info?.records
        if (records.isNullOrEmpty()) {
            plan = null
            slotDelaysMs = LongArray(0)
            binding.tvSpeedNotice.text = ""
            return
        }
        val displayCeilingMs = displayCeiling()
        val srcDelaysMs = records.map { it.delayMs }
        // Speed goes to FramePacer as a percent: 0.25 becomes 25, 2.0 becomes 200.
        val p = FramePacer.plan(srcDelaysMs, (speed * 100f).roundToInt(), displayCeilingMs)
        plan = p
        slotDelaysMs = LongArray(p.slots.size) { p.slots[it].delayMs }
        // Realigns slotPos with the frame now shown, so a speed change does not jump playback.
        slotPos = planSlotFor(currentIndex)

        // With the fixed 50 ms ceiling this is 1000 / 50 = 20.
        val deviceFps = (1000.0 / displayCeilingMs).roundToInt()
        // Users outside developer mode get a short notice; developers also see the ceiling, rate
        // and frame counts.
        binding.tvSpeedNotice.text = when {
            !DeveloperMode.isEnabled() && p.dropsFrames ->
                getString(R.string.preview_speed_notice_dropping_short)
            !DeveloperMode.isEnabled() ->
                getString(R.string.preview_speed_notice_kept_short)
            p.dropsFrames -> getString(
                R.string.preview_speed_notice_dropping,
                p.ceilingDelayMs, deviceFps, p.sourceFrames, p.shownFrames, p.droppedFrames,
            )
            else -> getString(
                R.string.preview_speed_notice_kept, p.ceilingDelayMs, deviceFps, p.shownFrames,
            )
        }
    }

    /** 首个不早于 srcIndex 的计划槽号；找不到时为 0。 */
    private fun planSlotFor(srcIndex: Int): Int {
        // Slots with srcIndex 0, 2, 4 map srcIndex 3 to slot 2; srcIndex 5 finds nothing and gives
        // 0.
        val p = plan ?: return 0
        val idx = p.slots.indexOfFirst { it.srcIndex >= srcIndex }
        return if (idx < 0) 0 else idx
    }

    /**
     * Falls back to the display ceiling when there is no plan or slotPos lies outside it.
     */
    private fun currentSlotDelay(): Long = plan?.slots?.getOrNull(slotPos)?.delayMs
        ?: displayCeiling()

    private fun seekTo(timeMs: Long) {
        val d = decoder ?: return
        // Maps the time to a source frame through the decoder; showFrame then aligns slotPos.
        showFrame(d.info.frameIndexAt(timeMs))
        if (playing) frameDeadline = SystemClock.uptimeMillis() + currentSlotDelay()
    }

    /**
     * 解码并显示第 index 帧；渲染失败时暂停并提示。
     */
    private fun showFrame(index: Int) {
        val d = decoder ?: return
        try {
            // Renders into the shared buffer; on failure, currentIndex and slotPos keep their old
            // values.
            d.renderFrame(index, frame565)
        } catch (e: Exception) {
            Log.e(TAG, "预览渲染失败: index=$index", e)
            pause()
            toast(loadFailureText(e.message ?: e.javaClass.simpleName))
            return
        }
        binding.playerView.showFrame(frame565)
        // Updated only after a successful render, so saved state and stepping always refer to a
        // frame that was drawn.
        currentIndex = index
        slotPos = planSlotFor(index)
        frameAdapter.setCurrentIndex(index)
        updateProgressUi()
    }

    private fun updateProgressUi() {
        val d = decoder ?: return
        val info = d.info
        // Returns quietly when currentIndex is outside the records.
        val rec = info.records.getOrNull(currentIndex) ?: return
        if (DeveloperMode.isEnabled()) {
            binding.tvFrameIndex.text =
                getString(R.string.preview_frame_format, currentIndex + 1, info.frameCount, rec.delayMs)
            binding.tvTime.text = getString(
                R.string.preview_time_format,
                formatMs(info.startMs[currentIndex]), formatMs(info.totalDurationMs),
            )
        } else {
            binding.tvFrameIndex.text = ""
            binding.tvTime.text = ""
        }
        // Left alone while dragging so the thumb follows the finger.
        if (!seeking) {
            // Clamped to the slider range, since the Material Slider throws on a value outside
            // valueFrom..valueTo.
            binding.seekBar.value = info.startMs[currentIndex].toFloat()
                .coerceIn(binding.seekBar.valueFrom, binding.seekBar.valueTo)
        }
    }

    private fun updatePlayButton() {
        binding.btnPlayPause.setText(if (playing) R.string.preview_pause else R.string.preview_play)
    }

    /**
     * 1234 ms gives "1.23s"; 65,500 ms gives "1:05.5s", seconds zero-padded to width four.
     */
    private fun formatMs(ms: Long): String = if (ms < 60_000) {
        String.format(Locale.US, "%.2fs", ms / 1000.0)
    } else {
        String.format(Locale.US, "%d:%04.1fs", ms / 60_000, (ms % 60_000) / 1000.0)
    }

    internal fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    /**
     * Fixed 50 ms value used as the display ceiling for planning and as the fallback slot delay.
     */
    private fun displayCeiling(): Long = 50L

    private companion object {
        const val TAG = "PreviewFragment"
        /**
         * Keys for the path, display name and frame index saved in onSaveInstanceState.
         */
        const val STATE_PATH = "preview_path"
        const val STATE_NAME = "preview_name"
        const val STATE_INDEX = "preview_index"

        /**
         * `Handler` 轮询间隔；回放时刻由 [FramePacer.nextSlot] 按 `uptimeMillis` 计算。
         */
        const val TICK_MS = 16L
    }
}
