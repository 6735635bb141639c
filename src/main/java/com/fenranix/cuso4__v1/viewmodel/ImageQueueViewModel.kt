/*
 * Keeps the phone-side list of material (still images, one GIF, one video, one text item, or one
 * imported .cu placeholder), turns it into a .cu file through GenerationController, and sends that
 * file to the device. Settings for tier, speed and compression, plus video probe results, feed
 * refreshSpeedNote and refreshBudgetText, which rebuild the estimate strings shown for the queue.
 * generateCuFileNow takes a snapshot of the queue and hands CuFileGenerationWork to the
 * controller. The controller's state and result LiveData come back through observers that check
 * owner and run id before applyGenerationResult stores the file in _generationResult. sendCuFile
 * validates that file and starts an erase on the FileTransferManager; the eraseCompleted observer
 * then starts the real transfer, so initFileTransferManager must run before any send. Most changes
 * to the queue first cancel a running generation and end by saving the queue and checking whether
 * an existing result is now stale.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.ble.ImmersiveMode
import com.fenranix.cuso4__v1.glasses.GlassesAppendReject
import com.fenranix.cuso4__v1.glasses.GlassesAppendResult
import com.fenranix.cuso4__v1.glasses.GlassesPhotoAppendDecision
import com.fenranix.cuso4__v1.glasses.GlassesPhotoQueuePolicy
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuCodecProfile
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.CuFileValidator
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.TextSpec
import com.fenranix.cuso4__v1.util.TextTimeline
import com.fenranix.cuso4__v1.util.VideoCapacity
import com.fenranix.cuso4__v1.util.VideoSource
import com.fenranix.cuso4__v1.util.VideoTimeline
import com.fenranix.cuso4__v1.util.VideoTiming
import com.fenranix.cuso4__v1.util.generateTextCuFile
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the image queue and the speed and budget notes shown for it, falling back to stored
 * preferences when a LiveData value is null.
 *
 * Holds the phone-side queue, the latest .cu result (generated or imported) and the send flow.
 * sendCuFile only ever sends the file in _generationResult.
 */
class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val TAG = "ImageQueueViewModel"
        const val TYPE_TEXT = "text"

        /**
         * Upper bound for a still image's delay: 3,600,000 ms is one hour; updateDelay and
         * setAllImageDelays clamp to the range 50..this value.
         */
        const val MAX_IMAGE_DELAY_MS = 3_600_000L

        const val DEFAULT_GLASSES_PHOTO_DELAY_MS = 1_000L

        const val VIDEO_FRAME_CACHE = 4
    }

    /**
     * 队列中的一个条目。
     * type: "image" / "gif" / "video"
     * trimStartMs/trimEndMs: 视频裁剪
     */
    data class QueueItem(
        val uri: Uri,
        val displayName: String,
        val type: String = "image",
        val delayMs: Long = 1000L,
        val speedPct: Int = 100,
        val trimStartMs: Long = 0L,
        val trimEndMs: Long = 0L,
        val text: TextSpec? = null,
        val probe: VideoCapacity.Probe? = null
    )

    /**
     * Pairs the short user text with a detail string; showMessage writes both and uses an empty
     * detail when none is passed.
     */
    data class MessageDetail(val normal: String, val detail: String)

    /**
     * Internal rather than private, so other code in the module can reach it. Every method here
     * builds a new list and assigns it instead of changing the current one, which is what makes
     * observers see the change.
     */
    internal val _queue = MutableLiveData<List<QueueItem>>(emptyList())

    val queue: LiveData<List<QueueItem>> = _queue

    private val _isProcessing = MutableLiveData(false)
    val isProcessing: LiveData<Boolean> = _isProcessing

    /**
     * Mirrors GenerationController state for runs owned by the phone queue; cancelGeneration and
     * clearAll also force it to false.
     */
    private val _isGenerating = MutableLiveData(false)
    val isGenerating: LiveData<Boolean> = _isGenerating

    private val _generationPercent = MutableLiveData(0)
    val generationPercent: LiveData<Int> = _generationPercent

    /** True while the loaded queue was imported from a .cu file and is read-only in the UI. */
    private val _isImportedMode = MutableLiveData(false)
    val isImportedMode: LiveData<Boolean> = _isImportedMode

    /**
     * Holds either a freshly generated result or one built from an imported file; sendCuFile and
     * exportCuFile read only its file.
     */
    private val _generationResult = MutableLiveData<CuFileGenerator.CuGenerationResult?>(null)
    val generationResult: LiveData<CuFileGenerator.CuGenerationResult?> = _generationResult

    private val _transferState = MutableLiveData(FileTransferManager.TransferState.IDLE)
    val transferState: LiveData<FileTransferManager.TransferState> = _transferState

    private val _transferProgress = MutableLiveData(0.0f)
    val transferProgress: LiveData<Float> = _transferProgress

    private val _message = MutableLiveData("")
    val message: LiveData<String> = _message

    private val _messageDetail = MutableLiveData<MessageDetail?>(null)
    val messageDetail: LiveData<MessageDetail?> = _messageDetail

    /**
     * Follows the transfer manager's erase flag; sendCuFile sets it to false before each new
     * erase.
     */
    private val _eraseCompleted = MutableLiveData(false)
    val eraseCompleted: LiveData<Boolean> = _eraseCompleted

    private val _genTier = MutableLiveData(BLEConstants.GenTier.DEFAULT)
    val genTier: LiveData<BLEConstants.GenTier> = _genTier

    /**
     * Speed in percent, clamped by BLEConstants.clampSpeedPct. previewSpeed changes only this
     * value; commitSpeed and applyVideoAutoAdjust also write it to preferences and to the timed
     * queue items.
     */
    private val _speedPct = MutableLiveData(100)
    val speedPct: LiveData<Int> = _speedPct

    private val _speedNote = MutableLiveData("")
    val speedNote: LiveData<String> = _speedNote

    private val _budgetText = MutableLiveData("")
    val budgetText: LiveData<String> = _budgetText

    private val _imageCompress = MutableLiveData(false)
    val imageCompress: LiveData<Boolean> = _imageCompress

    private val _imageCapacityNote = MutableLiveData("")
    val imageCapacityNote: LiveData<String> = _imageCapacityNote

    /**
     * True when a successful result exists but tier, speed or video trim changed after it was
     * made; markStaleIfGenerated sets it and markGenerated clears it.
     */
    private val _needRegenerate = MutableLiveData(false)
    val needRegenerate: LiveData<Boolean> = _needRegenerate

    private val prefs: PreferenceHelper = PreferenceHelper(application)
    private val app get() = getApplication<Application>()

    /**
     * Null until initFileTransferManager runs; sendCuFile shows a not-ready message while it is
     * null.
     */
    private var fileTransferManager: FileTransferManager? = null
    /**
     * These three record the settings at the moment a result was applied, so markStaleIfGenerated
     * can compare against current values; null means nothing to compare.
     */
    private var generatedSpeedPct: Int? = null
    private var generatedTierCode: Int? = null
    private var generatedVideoKey: String? = null
    /**
     * Filled asynchronously by CuFileGenerator.readGifTiming in addGif and loadQueue, and set back
     * to null whenever the queue stops holding a GIF.
     */
    private var gifTiming: CuFileGenerator.GifTiming? = null
    /** 导入的原始 .cu 文件副本（内部存储，不暴露外部路径） */
    private var importedCuFile: File? = null
    /**
     * Frame count that refreshBudgetText uses in timed mode. The speed-note code resets it to 0 on
     * every path that has no usable plan, so the budget never shows a stale count.
     */
    private var plannedFrames = 0

    /**
     * Metadata of the queued video, read on the IO dispatcher; null while reading, after a failed
     * read, or when no video is queued.
     */
    private var videoInfo: VideoSource.VideoInfo? = null
    /**
     * True while a probe job is measuring the video; refreshVideoEstimate shows the probing text
     * while this is set and the item has no probe result yet.
     */
    internal var videoMeasuring = false
    private var videoProbeJob: Job? = null
    /**
     * Job that waits for a cancelled probe to finish before generating; while it is non-null,
     * generateCuFile ignores further requests.
     */
    internal var videoProbeStopJob: Job? = null

    /** Set once generation is requested; no new video probe starts after that. */
    private var videoProbeSuppressed = false
    /**
     * Cached timeline, valid only while the four values below and the table's own trim, slot cap
     * and ms-per-frame still match; the floor of -1 can never equal a measured floor, which is 0
     * or more, so an empty cache never matches.
     */
    private var videoTable: VideoTimeline.Table? = null
    private var videoTableBytesVerified = false
    private var videoTableTierBytes = 0L
    private var videoTableFloorBytes = -1

    /**
     * Thumbnail cache in insertion order, so the first key is the oldest and is evicted first.
     * These three collections are only touched inside synchronized(videoFrames), because frames
     * are stored from coroutines after an IO switch.
     */
    private val videoFrames = LinkedHashMap<String, Bitmap>()
    private val videoFramesInFlight = HashSet<String>()
    private val videoFramesFailed = HashSet<String>()

    /** Bumps on every extracted frame. */
    private val _videoFrameTick = MutableLiveData(0L)
    val videoFrameTick: LiveData<Long> = _videoFrameTick

    /**
     * Set by requestQuickImmersiveSend and read and cleared by the result observer; volatile
     * because the flag is written and read across different call paths.
     */
    @Volatile private var quickSendPending = false

    /**
     * Not stored in this ViewModel: reads and writes go straight to the shared ImmersiveMode
     * object.
     */
    var immersiveMode: Boolean
        get() = ImmersiveMode.enabled
        set(value) { ImmersiveMode.enabled = value }

    // 是否已注册生成状态观察者
    private var generationObserved = false

    // LiveData 观察者引用，在 onCleared 时移除
    private var genStateObserver: Observer<GenerationController.State>? = null
    /**
     * Both generation observers are registered with observeForever, so they stay alive until
     * removeGenerationObservers removes them in onCleared.
     */
    private var genResultObserver: Observer<GenerationController.Outcome?>? = null
    /** The last run seen running for the queue; a stalled run's outcome still carries its id. */
    private var queueRunId = 0
    private var transferStateObserver: Observer<FileTransferManager.TransferState>? = null
    private var transferProgressObserver: Observer<Float>? = null
    private var transferFailureObserver: Observer<String?>? = null
    private var eraseCompletedObserver: Observer<Boolean>? = null

    /**
     * Settings are read from preferences before the notes are built, and observers are registered
     * before loadQueue, so restored material and any finished run are both handled.
     */
    init {
        _genTier.value = prefs.getGenTier()
        _speedPct.value = prefs.gifSpeedPct
        _imageCompress.value = prefs.getImageCompress()
        refreshImageCapacityNote()
        refreshBudgetText()
        observeGeneration()
        loadQueue()
    }

    /**
     * Guarded so that a second call cannot register a second pair of forever-observers.
     */
    private fun observeGeneration() {
        if (generationObserved) return
        generationObserved = true
        genStateObserver = Observer { st ->
            // Only reflect state owned by the phone queue and belonging to the current run.
            if (!GenerationController.Ownership.accepts(st.owner, GenerationController.Owner.PHONE_QUEUE)) return@Observer
            // A state from an earlier run, for example one that was cancelled and replaced, would
            // otherwise overwrite the progress of the current run.
            if (st.runId != GenerationController.currentRunId()) return@Observer
            // Records the run id while running, so its outcome is still accepted if the
            // controller's current run id has moved on by the time the result arrives.
            if (st.running) queueRunId = st.runId
            _isGenerating.value = st.running
            // Progress drops to 0 whenever the run is not running, so a finished or failed run
            // never leaves a partial percent on screen.
            _generationPercent.value = if (st.running) st.percent else 0
        }
        GenerationController.state.observeForever(genStateObserver!!)
        genResultObserver = Observer { outcome ->
            if (outcome == null) return@Observer
            // Ignore results from an older run or from another owner.
            if (outcome.runId != GenerationController.currentRunId() && outcome.runId != queueRunId) return@Observer
            // Even a run with a matching id is ignored unless the controller's ownership rule
            // accepts it for the phone queue.
            if (!GenerationController.Ownership.accepts(outcome.owner, GenerationController.Owner.PHONE_QUEUE)) return@Observer
            val g = outcome.result ?: return@Observer
            // The tier comes from the result's own tier code when present, so staleness is
            // measured against what was actually built; otherwise it falls back to the current
            // tier, then the default.
            val tier = g.tierCode?.let { BLEConstants.GenTier.fromTierCode(it) }
                ?: _genTier.value ?: BLEConstants.GenTier.DEFAULT
            applyGenerationResult(g, tier)
            // The quick-send flag is cleared on every owned result, success or failure, but
            // sending happens only when generation succeeded and immersive mode is still on.
            if (quickSendPending) {
                quickSendPending = false
                if (g.success && immersiveMode) sendCuFile()
            }
            // Own result has been applied; mark it consumed.
            GenerationController.consumeResult()
        }
        GenerationController.result.observeForever(genResultObserver!!)
    }

    /**
     * Manual tier choice: besides storing the tier, it clears the stored auto-tier MAC, which
     * applyAutoTier leaves in place.
     */
    fun setGenTier(tier: BLEConstants.GenTier) {
        _genTier.value = tier
        prefs.setGenTier(tier)
        prefs.clearLastAutoTierMac()
        refreshSpeedNote()
        // A tier change after generation marks the result stale, because markStaleIfGenerated
        // compares generatedTierCode with the new tier code.
        markStaleIfGenerated()
    }

    /** Same side effects as [setGenTier], but keeps the last auto-tier MAC. */
    fun applyAutoTier(tier: BLEConstants.GenTier) {
        _genTier.value = tier
        prefs.setGenTier(tier)
        refreshSpeedNote()
        markStaleIfGenerated()
    }

    /**
     * Returns early when the value is unchanged, so repeated toggles to the same state neither
     * write preferences nor mark the result stale.
     */
    fun setImageCompress(on: Boolean) {
        if ((_imageCompress.value ?: false) == on) return
        _imageCompress.value = on
        prefs.setImageCompress(on)
        refreshImageCapacityNote()
        refreshBudgetText()
        markStaleIfGenerated()
    }

    /**
     * All three notes pick between short and developer strings by DeveloperMode, so they must be
     * rebuilt when that mode changes.
     */
    fun refreshDeveloperVisibility() {
        refreshImageCapacityNote()
        refreshBudgetText()
        refreshSpeedNote()
    }

    /**
     * Outside developer mode a fixed short string is shown; in developer mode the note lists raw
     * 4:2:0, compressed and full RGB565 capacities for the 8M and 32M tiers side by side.
     */
    private fun refreshImageCapacityNote() {
        val res = getApplication<Application>().resources
        if (!DeveloperMode.isEnabled()) {
            _imageCapacityNote.value = res.getString(R.string.image_capacity_short)
            return
        }
        val c8 = CuFileGenerator.imageCapacity(BLEConstants.GenTier.TIER_8M)
        val c32 = CuFileGenerator.imageCapacity(BLEConstants.GenTier.TIER_32M)
        _imageCapacityNote.value = res.getString(
            R.string.image_ladder_note,
            c8.raw420, c32.raw420,
            c8.compressed, c32.compressed,
            c8.full565, c32.full565
        )
    }

    /**
     * Only updates the displayed speed and its note; nothing is persisted and queue items keep
     * their old speed until commitSpeed runs. Does nothing unless the queue holds a GIF or video
     * outside imported mode.
     */
    fun previewSpeed(pct: Int) {
        if (!isTimedMode()) return
        val clamped = BLEConstants.clampSpeedPct(pct)
        if (clamped == (_speedPct.value ?: 100)) return
        _speedPct.value = clamped
        refreshSpeedNote()
    }

    /**
     * Persists the current speed and copies it into every GIF or video item whose speed differs;
     * the queue is only reassigned and saved when at least one item changed.
     */
    fun commitSpeed() {
        if (!isTimedMode()) return
        val pct = _speedPct.value ?: return
        prefs.gifSpeedPct = pct
        val q = _queue.value?.toMutableList()
        if (q != null) {
            var changed = false
            for (i in q.indices) {
                if (isTimedType(q[i].type) && q[i].speedPct != pct) {
                    q[i] = q[i].copy(speedPct = pct)
                    changed = true
                }
            }
            if (changed) {
                _queue.value = q
                saveQueue()
            }
        }
        // Runs even when no item changed, because the stale check also compares the generated
        // speed with the current one.
        markStaleIfGenerated()
    }

    /**
     * Convenience path: preview then commit in one call.
     */
    fun setGifSpeed(pct: Int) {
        previewSpeed(pct)
        commitSpeed()
    }

    /**
     * Returns the first GIF or video item; in imported mode it returns null, so the timed-mode
     * checks built on it are all false there.
     */
    private fun timedItem(): QueueItem? {
        if (_isImportedMode.value == true) return null
        return _queue.value?.firstOrNull { isTimedType(it.type) }
    }

    private fun isTimedMode(): Boolean = timedItem() != null

    /**
     * True only when the first timed item is a video, not merely when some video is queued.
     */
    private fun isVideoMode(): Boolean = timedItem()?.type == "video"

    private fun isTimedType(type: String): Boolean =
        type == "gif" || type == "video"

    /**
     * Estimate failures are caught here and only replace the note text, logging the exception; the
     * queue and generation state are left as they were.
     */
    internal fun refreshSpeedNote() {
        runCatching { refreshSpeedNoteInner() }.onFailure { e ->
            Log.e(TAG, "倍速/预估提示刷新失败（显示层问题，不影响队列与生成）", e)
            _speedNote.value = if (DeveloperMode.isEnabled())
                str(R.string.dev_speed_estimate_failed_fmt, e.javaClass.simpleName, e.message ?: "")
            else
                getApplication<Application>().getString(R.string.speed_estimate_failed)
        }
    }

    /**
     * Chooses between no timed material, video and GIF. Each branch either calls refreshBudgetText
     * itself or delegates to refreshVideoEstimate, which does so.
     */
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
        // Until the GIF timing has been read, delays are empty, so the note stays blank and
        // plannedFrames stays 0.
        val delays = gifTiming?.delaysMs?.map { it.toLong() } ?: emptyList()
        if (delays.isEmpty()) {
            _speedNote.value = ""
            plannedFrames = 0
            refreshBudgetText()
            return
        }
        // The ceiling depends on delays, speed and the tier's user bytes, and pacePlan uses it to
        // decide how many source frames can be shown.
        val ceiling = CuFileGenerator.displayCeilingFor(delays, pct, tier.userBytes)
        val plan = BLEConstants.pacePlan(delays, pct, ceiling)
        // 由每幀延遲上限換算的顯示 fps
        val capFps = Math.round(1000.0 / plan.ceilingDelayMs).toInt()
        // The budget line uses the shown frame count, which is lower than the source count when
        // the plan drops frames.
        plannedFrames = plan.shownFrames

        // When frames are dropped, the developer string reports ceiling delay, fps, source, shown
        // and dropped counts; otherwise it reports frame count, total seconds and the speed
        // factor.
        _speedNote.value = if (plan.dropsFrames) {
            if (DeveloperMode.isEnabled())
                res.getString(
                    R.string.speed_note_dropping,
                    plan.ceilingDelayMs, capFps,
                    plan.sourceFrames, plan.shownFrames, plan.droppedFrames,
                )
            else
                res.getString(R.string.speed_note_dropping_short)
        } else {
            // Total source time is the sum of delays in seconds, for example 10 frames of 100 ms
            // give 1.0.
            if (DeveloperMode.isEnabled())
                res.getString(
                    R.string.speed_note_info,
                    plan.sourceFrames, delays.sum() / 1000.0, BLEConstants.speedFromPct(pct),
                )
            else
                res.getString(R.string.speed_note_info_short, plan.sourceFrames, BLEConstants.speedFromPct(pct))
        }
        refreshBudgetText()
    }

    /**
     * Builds the tier budget line shown under the queue; outside developer mode it only shows the
     * tier label and user-area size.
     */
    private fun refreshBudgetText() {
        val tier = _genTier.value ?: prefs.getGenTier()
        val res = app.resources

        // 名單只有一個文字項目時，改顯示文字時序的預算
        val timedSingle = _queue.value?.singleOrNull()?.takeIf { it.type == "text" }
        // This check comes before the text and timed branches, so non-developer users always see
        // the plain tier line.
        if (!DeveloperMode.isEnabled()) {
            _budgetText.value = res.getString(
                R.string.budget_normal_fmt, tier.label, CuFileGenerator.userAreaMb(tier),
            )
            return
        }

        // A lone text item outside imported mode gets a text-timeline frame budget built from a
        // fixed input value instead of a queue-based count.
        if (timedSingle != null && _isImportedMode.value != true) {
            val trim = TextTimeline.floorWithMargin(5400)
            val fb = TextTimeline.frameBudget(tier, trim, true)
            val frames = fb.maxFrames
            _budgetText.value = res.getString(
                R.string.budget_text_fmt, tier.label, frames, TextTimeline.perFrameKbText(trim),
            )
            return
        }

        // Timed material uses plannedFrames from the speed note, while a still-image queue counts
        // one frame per item. The compressed flag is forced on in timed mode and otherwise follows
        // the compression setting.
        val timedMode = isTimedMode()
        val frames = if (timedMode) plannedFrames else (_queue.value?.size ?: 0)
        _budgetText.value = CuFileGenerator.budgetText(
            tier, frames, timedMode || (_imageCompress.value ?: false),
            slotCap(tier),
        )
    }

    /**
     * Checks run in a fixed order: no video info, probing without a result, no row for this speed,
     * too many slots, over capacity with and without verified bytes, and finally the normal
     * estimate. Every exit refreshes the budget line.
     */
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
        // trimOf turns the item's stored trim and the video duration into the range that all later
        // video math uses.
        val trim = VideoTiming.trimOf(item.trimStartMs, item.trimEndMs, info.durationMs)
        // Uses the cached timeline when its inputs are unchanged, so dragging the speed slider
        // does not rebuild it each time.
        val planned = videoTableFor(info, trim, tier, item)
        val row = planned.rowFor(pct)
        // Reset before the checks, so only the normal-estimate path leaves a non-zero planned
        // frame count.
        plannedFrames = 0

        if (row == null) {
            _speedNote.value = ""
            refreshBudgetText()
            return
        }

        // slot 數超出上限
        if (row.tooManySlots) {
            // The slot cap is recomputed here so the developer message can report the reason, the
            // per-frame bytes and whether those bytes were measured.
            val cap = slotCapFor(tier, item)
            _speedNote.value = if (DeveloperMode.isEnabled())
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
            // Without measured bytes the capacity failure is only an estimate, so a conservative
            // wording is shown instead of the over-capacity message.
            if (!planned.bytesVerified) {
                // 位元組尚未實測：以保守估算顯示
                _speedNote.value = if (DeveloperMode.isEnabled())
                    res.getString(
                        R.string.dev_video_estimate_conservative_fmt,
                        row.slots, planned.maxSlots, VideoCapacity.criterion(tier, null).perFrameKbText,
                    )
                else
                    res.getString(R.string.video_estimate_conservative_fmt, row.slots)
                refreshBudgetText()
                return
            }
            _speedNote.value = if (DeveloperMode.isEnabled())
                CuFileGenerator.overCapacityMessage(tier, row.budget, res.getString(R.string.dev_media_video))
            else
                res.getString(R.string.video_over_capacity_short)
            refreshBudgetText()
            return
        }

        // ── 正常估算 ──
        plannedFrames = row.slots
        // A row with a guaranteed mode shows just that format; otherwise the whole ladder is
        // listed in order, for example codes 2 then 3 become raw 4:2:0 followed by compressed.
        val formats = row.guaranteedMode?.let { listOf(it) } ?: row.ladder
        // The compressed label carries a per-frame size taken from the probe's measured floor when
        // one exists, and from the tier's default criterion otherwise.
        val criterion = if (planned.measuredFloorBytes > 0)
            VideoCapacity.criterion(tier, planned.measuredFloorBytes).perFrameKbText
        else
            VideoCapacity.criterion(tier, null).perFrameKbText
        val fmtText = formats.joinToString(" → ") { m ->
            when (m) {
                0 -> res.getString(R.string.video_codec_raw565)
                1 -> res.getString(R.string.video_codec_delta)
                2 -> res.getString(R.string.video_codec_raw420)
                else -> res.getString(R.string.video_codec_compressed, criterion)
            }
        }
        // The decode-time text is left out entirely when the row has no positive time estimate.
        val decodeTimeText = if (row.estimatedMs > 0) {
            val dur = formatDuration(row.estimatedMs)
            res.getString(R.string.video_estimate_time, dur)
        } else ""
        val playbackText = res.getString(
            R.string.video_estimate_playback, VideoTimeline.formatPlayback(row.playbackMs),
        )

        // The developer text adds resolution, integer fps (fpsX1000 / 1000, so 29970 gives 29),
        // slots, dropped frames, format ladder and decode count; both versions end with playback
        // and decode time.
        _speedNote.value = (if (DeveloperMode.isEnabled())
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
        // No adjustment while the probe is still running, since the estimate would change once its
        // measurement arrives.
        if (_isImportedMode.value == true) return false
        if (videoMeasuring) return false
        val info = videoInfo ?: return false
        val item = _queue.value?.firstOrNull { it.type == "video" } ?: return false
        val tier = _genTier.value ?: prefs.getGenTier()
        val trim = VideoTiming.trimOf(item.trimStartMs, item.trimEndMs, info.durationMs)
        // If the current speed already gives a usable row, there is nothing to adjust.
        val row = videoTableFor(info, trim, tier, item).rowFor(_speedPct.value ?: 100) ?: return false
        if (row.usable) return false
        // 有可行的 trim 才給按
        val delays = delaysFor(info, trim)
        val slotCap = videoSlotCap(tier, item)
        // Returns true only when trimEndMsForFrames finds an end point for the slot cap's frame
        // count.
        return VideoCapacity.trimEndMsForFrames(delays, trim.startMs, slotCap.slots) != null
    }

    /**
     * 一鍵自動調整：依 probe 實測結果縮短 trim 結束點，並把速度重設為 100%。
     * 尚無實測結果時改為重新啟動 probe。
     */
    fun applyVideoAutoAdjust() {
        // Adjustment needs a measured probe; without one it restarts the probe, unless a probe is
        // already running.
        if (_isImportedMode.value == true) return
        val info = videoInfo ?: return
        val items = _queue.value?.toMutableList() ?: return
        val idx = items.indexOfFirst { it.type == "video" }
        if (idx < 0) return
        val item = items[idx]
        val tier = _genTier.value ?: prefs.getGenTier()
        val probe = item.probe
        // The measured-probe path shortens the trim and resets speed to 100%.
        if (probe != null && probe.measured) {
            val trim = VideoTiming.trimOf(item.trimStartMs, item.trimEndMs, info.durationMs)
            val delays = delaysFor(info, trim)
            val cap = videoSlotCap(tier, item)
            // The frame cap used here comes from autoAdjustFrameCap applied to the slot cap, not
            // the raw slot count.
            val frameCap = VideoCapacity.autoAdjustFrameCap(cap.slots)
            val fitEnd = VideoCapacity.trimEndMsForFrames(delays, trim.startMs, frameCap)
            // A fit end at or before the start means no frames fit, which falls through to the
            // no-frames message.
            if (fitEnd != null && fitEnd > trim.startMs) {
                var end: Long = fitEnd
                // 逐幀往前縮短結束點，直到原速下可放得進容量（最多 200 次）
                for (attempt in 0 until 200) {
                    val candidate = VideoTiming.trimOf(trim.startMs, end, info.durationMs)
                    if (CuFileGenerator.planTimedMaterial(
                            delaysFor(info, candidate), 100, tier.userBytes, frameCap,
                        ) is CuFileGenerator.TimedPlanResult.Ok
                    ) break
                    // Built from the same range as the candidate above, so it is that candidate's
                    // delay list.
                    val tail = delaysFor(info, VideoTiming.trimOf(trim.startMs, end, info.durationMs))
                    // Stops when fewer than two frames remain, leaving the end as it is.
                    if (tail.size < 2) break
                    end = (end - tail.last().coerceAtLeast(1L)).coerceAtLeast(trim.startMs + 1L)
                }
                // The loop starts from the fit end, which can lie past the current end, so the
                // result is capped at the current end.
                val newEnd = end.coerceAtMost(trim.endMs)
                val trimmed = newEnd < trim.endMs
                val speedChanged = (_speedPct.value ?: 100) != 100
                // When neither the trim shrinks nor the speed changes, nothing is written and the
                // user is told it already fits.
                if (!trimmed && !speedChanged) {
                    showMessage(app.getString(R.string.video_auto_already_fits))
                    return
                }
                // The item keeps its end unless it was actually shortened, and its speed is forced
                // to 100 to match the plan that was checked.
                items[idx] = item.copy(
                    speedPct = 100,
                    trimStartMs = trim.startMs,
                    trimEndMs = if (trimmed) newEnd else item.trimEndMs,
                )
                _queue.value = items
                _speedPct.value = 100
                prefs.gifSpeedPct = 100
                saveQueue()
                refreshSpeedNote()
                markStaleIfGenerated()
                // Seconds shown to the user are truncated with a minimum of 1: 4,500 ms shows 4
                // and 800 ms shows 1.
                val keptMs = newEnd - trim.startMs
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
        // With no measured probe, a running probe is left to finish; otherwise the probe is
        // restarted and the user is told so.
        if (videoMeasuring) return
        showMessage(app.getString(R.string.video_probe_retry), str(R.string.dev_video_probe_retry_fmt))
        startVideoProbe(info, item.uri)
    }

    private fun formatDuration(ms: Long): String = VideoTimeline.formatPlayback(ms)

    /**
     * 视频帧延时表：采样时间戳（[VideoSource.VideoInfo.sampleTimesUs] 按修剪过滤）经
     * [VideoTiming.frameDelays] 差分得帧延时；无时间戳时回退均匀帧率。
     */
    private fun delaysFor(info: VideoSource.VideoInfo, trim: VideoTiming.Trim): List<Long> {
        val sampleTimes = VideoTiming.samplesIn(info.sampleTimesUs, trim)
        return if (sampleTimes.isNotEmpty())
            VideoTiming.frameDelays(sampleTimes, trim).toList()
        else
            VideoTiming.uniformDelays(trim).toList()
    }

    /**
     * 该素材实测的每帧字节数下限（读 [QueueItem.probe]）；无探测结果或值不为正时返 null。
     */
    private fun measuredFloorOf(item: QueueItem?): Int? {
        // A missing probe, a missing value or a value of zero or less all give null, which callers
        // pass on as "no measured floor".
        val pf = item?.probe?.perFrameBytes ?: return null
        return if (pf > 0) pf else null
    }

    /**
     * 视频生成成本键：uri + 视频时长（按档位区分由 [generationMsPerFrame] 传入档位 code）。
     */
    private fun videoCostKey(item: QueueItem): String {
        // Key for generation cost lookup: a 12,000 ms video gives "video|" + uri + "|12000", and
        // unknown info gives 0 for the duration, so the key changes once info has been read.
        val info = videoInfo
        return "video|${item.uri}|${info?.durationMs ?: 0}"
    }

    /**
     * Only GIF and video items have a cost key; images, text and imported placeholders give null.
     */
    private fun generationCostKey(item: QueueItem?): String? = when {
        item == null -> null
        item.type == "video" -> videoCostKey(item)
        item.type == "gif" -> "gif|${item.uri}"
        else -> null
    }

    /**
     * Gives 0 when the item has no key or the controller has no recorded cost for that key and
     * tier code.
     */
    private fun generationMsPerFrame(item: QueueItem?, tier: BLEConstants.GenTier): Long =
        generationCostKey(item)?.let { GenerationController.costOf(it, tier.code) } ?: 0L

    /**
     * 带生成耗时校验的格位上限：视频按实测每帧字节与生成耗时，动图按生成耗时；其余素材按理论上限。
     */
    private fun slotCapFor(tier: BLEConstants.GenTier, item: QueueItem?): VideoTiming.SlotCap =
        when (item?.type) {
            "video" -> VideoTimeline.videoSlotCap(tier, measuredFloorOf(item), generationMsPerFrame(item, tier))
            "gif" -> VideoTimeline.effectiveSlotCap(tier, generationMsPerFrame(item, tier))
            else -> VideoTimeline.effectiveSlotCap(tier, 0L)
        }

    /** 当前定时素材的格位上限。 */
    private fun slotCap(tier: BLEConstants.GenTier): VideoTiming.SlotCap = slotCapFor(tier, timedItem())

    /** 只代表视频；动图请用 [slotCapFor]。 */
    private fun videoSlotCap(tier: BLEConstants.GenTier, item: QueueItem?): VideoTiming.SlotCap =
        VideoTimeline.videoSlotCap(tier, measuredFloorOf(item), generationMsPerFrame(item, tier))

    /**
     * 当前视频在某档位下的落格时间线。
     * 修剪区间、档位、格位上限、生成耗时与实测字节均未变时复用缓存的 [videoTable]。
     */
    private fun videoTableFor(
        info: VideoSource.VideoInfo,
        trim: VideoTiming.Trim,
        tier: BLEConstants.GenTier,
        item: QueueItem
    ): VideoTimeline.Table {
        // These values together decide whether the cached table is still valid.
        val cap = slotCapFor(tier, item)
        val ms = generationMsPerFrame(item, tier)
        val measured = measuredFloorOf(item) ?: 0
        val verified = item.probe?.measured == true
        // The cached table is reused only if it covers the trim and matches tier bytes, slot cap,
        // ms per frame, measured floor and verified flag; any single difference rebuilds it.
        videoTable?.let {
            if (it.coversTrim(trim.startMs, trim.endMs) && videoTableTierBytes == tier.userBytes
                && it.maxSlots == cap.slots && it.msPerFrame == ms
                && videoTableFloorBytes == measured && videoTableBytesVerified == verified)
                return it
        }
        // The rebuilt table replaces the cache, and the side keys are written with it so the next
        // call can compare them.
        val t = VideoTimeline.build(
            delaysFor(info, trim), trim, tier.userBytes, cap.slots,
            msPerFrame = ms, measuredFloorBytes = measured, bytesVerified = verified
        )
        videoTable = t
        videoTableTierBytes = tier.userBytes
        videoTableFloorBytes = measured
        videoTableBytesVerified = verified
        return t
    }

    /**
     * Uses Locale.US so the decimal point stays a dot: 4,500 ms gives "4.5s".
     */
    private fun formatSeconds(ms: Long): String = String.format(Locale.US, "%.1fs", ms / 1000.0)

    /** 待生成判定：成图后参数变了 → [_needRegenerate] 置 true 并提示；导入模式不适用。 */
    private fun markStaleIfGenerated() {
        // Only a successful result with a file, outside imported mode, can become stale.
        val res = _generationResult.value
        if (res == null || !res.success || res.file == null || _isImportedMode.value == true) return
        // A missing current tier compares as code 0. Speed is only compared in timed mode and the
        // video key only in video mode, so unrelated settings never flag a still-image result.
        val tierStale = generatedTierCode != null && generatedTierCode != (_genTier.value?.code ?: 0)
        val speedStale = isTimedMode() && generatedSpeedPct != null && generatedSpeedPct != (_speedPct.value ?: 0)
        val videoStale = isVideoMode() && generatedVideoKey != null && generatedVideoKey != videoKey()
        val stale = tierStale || speedStale || videoStale
        // Writes only when the flag actually flips, so the regenerate hint is shown once per
        // change rather than on every edit.
        if (stale != (_needRegenerate.value == true)) {
            _needRegenerate.value = stale
            if (stale) _message.value = app.getString(R.string.need_regenerate_hint)
        }
    }

    /** 消息展示后清空，避免重复显示。 */
    fun onMessageShown() { if (_message.value?.isNotEmpty() == true) _message.value = "" }

    /**
     * The short text goes to message and the pair goes to messageDetail, which lets the UI show
     * either.
     */
    private fun showMessage(normal: String, detail: String? = null) {
        _message.value = normal
        _messageDetail.value = MessageDetail(normal, detail ?: "")
    }

    /**
     * Formats a string resource with the application context.
     */
    private fun str(resId: Int, vararg args: Any): String = app.getString(resId, *args)

    /** 记录成图时的参数，供 [markStaleIfGenerated] 比较。 */
    private fun markGenerated(tierCode: Int? = null) {
        // Prefers the tier code reported by the result, falling back to the current tier.
        generatedTierCode = tierCode ?: _genTier.value?.code
        generatedSpeedPct = _speedPct.value
        generatedVideoKey = videoKey()
        _needRegenerate.value = false
    }

    /** 视频参数键：视频时长 + 第一个视频的修剪区间（无视频返 null）。 */
    private fun videoKey(): String? {
        // For example a 12,000 ms video trimmed from 0 to 5,000 gives "12000|0|5000"; with no
        // queued video it is null, which markStaleIfGenerated treats as not comparable.
        val q = _queue.value ?: return null
        val v = q.firstOrNull { it.type == "video" } ?: return null
        return "${videoInfo?.durationMs ?: 0}|${v.trimStartMs}|${v.trimEndMs}"
    }

    // ── 图片添加 ─────────────────────────────────────────────────

    /**
     * 批量添加图片：逐张裁剪并缓存后加入队列。
     */
    fun addImages(uris: List<Uri>) {
        // Cancels a phone-queue generation before the read-only check, so it runs even when the
        // images are refused.
        cancelGeneration("换图片素材")
        if (_isImportedMode.value == true) {   // 导入模式只读
            _message.value = str(R.string.queue_import_readonly_image)
            return
        }
        // The flag is cleared in finally, so it drops on success, failure and cancellation alike.
        _isProcessing.value = true
        viewModelScope.launch {
            try {
                // Works on a copy, and the LiveData is set once at the end, so observers see a
                // single update for the whole batch.
                val list = _queue.value?.toMutableList() ?: mutableListOf()

                // 定时素材（GIF/视频）不与图片混排：加入图片时清空
                if (list.any { isTimedType(it.type) }) {
                    // Images cannot share the queue with GIF or video, so the whole list is
                    // dropped and the user is told.
                    list.clear()
                    _message.value = str(R.string.queue_cleared_timed)
                }
                // 文字素材同样不与图片混排
                if (list.any { it.type == "text" }) {
                    list.clear()
                    _message.value = str(R.string.queue_cleared_text)
                }

                // Images are cropped one by one in the order given; a failed crop is skipped with
                // a message and the rest still go in.
                for (uri in uris) {
                    val name = getDisplayName(uri)
                    when (val res = ImageProcessor.cropAndCache(app, uri)) {
                        is ImageProcessor.CropResult.Ok ->
                            list.add(QueueItem(res.cachedUri, name, "image", 1000L))
                        is ImageProcessor.CropResult.Fail -> {
                            Log.w(TAG, "图片处理失败: $name ${res.step} ${res.reason}")
                            showMessage(
                                app.getString(R.string.image_process_failed),
                                str(R.string.dev_image_process_failed_fmt, name, res.step, res.reason)
                            )
                        }
                    }
                }

                // After images are added, GIF timing, video info and video caches are dropped
                // because the queue can no longer hold timed material.
                _queue.value = list
                gifTiming = null               // 非动图，清 GIF 时间表
                videoInfo = null; resetVideoCaches()
                refreshSpeedNote()             // 素材类型变 → 速率提示 UI 刷新
                saveQueue()
                markStaleIfGenerated()         // 已成图后被改动 → 待生成
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of being shown
                // as a processing error.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "批量添加图片出错", e)
                showMessage(
                    app.getString(R.string.image_process_failed),
                    str(R.string.dev_image_process_error_fmt, e.javaClass.simpleName, e.message ?: "")
                )
            } finally {
                _isProcessing.value = false
            }
        }
    }

    // 眼镜拍照：委托现有队列与生成引擎，不持有第二套真相。
    fun glassesQueueSize(): Int = _queue.value?.size ?: 0
    /**
     * Capacity follows the compression setting: the compressed count when on, the raw 4:2:0 count
     * otherwise.
     */
    fun glassesCapacity(): Int {
        val tier = _genTier.value ?: BLEConstants.GenTier.DEFAULT
        val c = CuFileGenerator.imageCapacity(tier)
        return if (_imageCompress.value == true) c.compressed else c.raw420
    }
    fun glassesHasBlockingMaterial(): Boolean {
        // Imported mode always blocks glasses photos, as does any item that is not a still image.
        if (_isImportedMode.value == true) return true
        return (_queue.value ?: emptyList()).any { it.type != "image" }
    }
    /**
     * Refuses while images are being processed, when the queue is empty or when it holds blocking
     * material; otherwise it returns whether the controller reports a run after the start request.
     */
    fun glassesGenerate(): Boolean {
        if (_isProcessing.value == true || glassesQueueSize() <= 0 || glassesHasBlockingMaterial()) {
            return false
        }
        generateCuFile()
        return GenerationController.isRunning()
    }
    /**
     * Gives the reject reason from the queue policy, or null when the policy allows the append.
     */
    private fun policyReject(): GlassesAppendReject? =
        (GlassesPhotoQueuePolicy.decide(
            imported = _isImportedMode.value == true,
            blocked = glassesHasBlockingMaterial(),
            queueSize = glassesQueueSize(),
            capacity = glassesCapacity(),
        ) as? GlassesPhotoAppendDecision.Reject)?.reason

    fun appendGlassesPhoto(
        uri: Uri, delayMs: Long = 1000L, clearQueue: Boolean = false, onResult: (GlassesAppendResult) -> Unit,
    ) {
        // Policy is checked before any work unless the queue is to be cleared, in which case
        // capacity and blocking no longer matter.
        val rejected = if (!clearQueue) policyReject() else null
        if (rejected != null) { onResult(GlassesAppendResult.Rejected(rejected)); return }
        _isProcessing.value = true
        viewModelScope.launch {
            val result = try {
                val name = getDisplayName(uri)
                // Cropping suspends, and the queue can change meanwhile.
                when (val crop = ImageProcessor.cropAndCache(getApplication(), uri)) {
                    is ImageProcessor.CropResult.Ok -> {
                        if (clearQueue) {
                            // clearAll sweeps the cache by the emptied queue, so the new crop is
                            // held as a temp file meanwhile.
                            val temp = getApplication<CUSO4Application>().tempFiles
                            // The cropped file is registered as a temp file only while clearAll
                            // runs, then taken off the list again, so the cache sweep does not
                            // delete it.
                            temp.add(crop.cachedPath); clearAll(); temp.remove(crop.cachedPath)
                        }
                        // Policy is checked again after cropping, because items may have been
                        // added or the mode changed while the crop ran.
                        val r2 = if (!clearQueue) policyReject() else null
                        if (r2 != null) {
                            GlassesAppendResult.Rejected(r2)
                        } else {
                            val cur = _queue.value.orEmpty()
                            val item = QueueItem(
                                crop.cachedUri, name, "image",
                                CuFileGenerator.imageStayDelayMs(delayMs),
                            )
                            // The photo is always appended at the end, and the result reports its
                            // index and the new size.
                            val list = cur + item
                            _queue.value = list
                            gifTiming = null
                            videoInfo = null
                            resetVideoCaches()
                            refreshSpeedNote()
                            saveQueue()
                            markStaleIfGenerated()
                            Log.i("ImageQueueViewModel", "眼镜照片已追加到队列: index=${list.lastIndex} total=${list.size}")
                            GlassesAppendResult.Ok(list.lastIndex, list.size)
                        }
                    }
                    is ImageProcessor.CropResult.Fail -> {
                        Log.w("ImageQueueViewModel", "眼镜照片裁切失败: $name ${crop.step} ${crop.reason}")
                        GlassesAppendResult.Rejected(GlassesAppendReject.IMAGE_FAILED)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ImageQueueViewModel", "眼镜照片入队出错", e)
                GlassesAppendResult.Rejected(GlassesAppendReject.IMAGE_FAILED)
            } finally {
                _isProcessing.value = false
            }
            // Called after finally, so _isProcessing is already false when the caller sees the
            // result; cancellation skips this call.
            onResult(result)
        }
    }

    // 替换队列（素材互斥：只保留一个 GIF）
    fun addGif(uri: Uri) {
        // Cancels a phone-queue generation before the read-only check, so it runs even when the
        // GIF is refused.
        cancelGeneration("换动画素材")
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_gif)
            return
        }
        val name = getDisplayName(uri)
        // Persistent read access lets a restored queue reopen the GIF after a restart; failure is
        // only logged.
        persistReadPermission(uri)
        val speed = prefs.gifSpeedPct
        // The GIF replaces the whole queue, with delay 0 and the speed saved in preferences.
        _queue.value = listOf(QueueItem(uri, name, "gif", 0L, speed))
        _isImportedMode.value = false
        _speedPct.value = speed
        videoInfo = null
        resetVideoCaches()
        _message.value = str(R.string.queue_gif_added)
        clearGenerationResult()
        // Timing is read in the background, and the speed note is refreshed once it arrives; until
        // then the note is blank.
        viewModelScope.launch {
            val timing = CuFileGenerator.readGifTiming(getApplication(), uri)
            gifTiming = timing
            refreshSpeedNote()
            // When timing was not taken from the GIF itself, the user is told a default delay is
            // used.
            if (!timing.fromGif) {
                showMessage(
                    getApplication<Application>().getString(R.string.gif_delay_default),
                    str(R.string.dev_gif_delay_default_fmt, 100)
                )
            }
        }
        // Saved right away, before the timing read finishes.
        saveQueue()
    }

    // 文本互斥（只保留一段）
    fun addTextItem(spec: TextSpec): Boolean {
        cancelGeneration("换素材")
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_text)
            return false
        }
        val name = if (spec.mode == TextTimeline.Mode.PAGE) str(R.string.queue_name_text_page) else str(R.string.queue_name_text_scroll)
        // Text items have no source uri and carry their spec in the item; saveQueue leaves text
        // out, so this item is not restored after a restart.
        _queue.value = listOf(QueueItem(Uri.EMPTY, name, "text", 0L, text = spec))
        _isImportedMode.value = false
        videoInfo = null
        resetVideoCaches()
        _message.value = str(R.string.queue_text_added)
        clearGenerationResult()
        saveQueue()
        return true
    }

    // GIF/文本不可混入；视频只替换（单素材），探测在后台，完成后显示预计生成时间
    fun addVideo(uri: Uri) {
        cancelGeneration("换视频素材")
        // Cleared first, so a probe for this new video can start even if a previous generation
        // request had suppressed probing.
        videoProbeSuppressed = false
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_video)
            return
        }
        val name = getDisplayName(uri)
        persistReadPermission(uri)
        val speed = prefs.gifSpeedPct
        // Like a GIF, the video replaces the whole queue and takes the speed saved in preferences.
        _queue.value = listOf(QueueItem(uri, name, "video", 0L, speed))
        _isImportedMode.value = false
        _speedPct.value = speed
        videoInfo = null
        resetVideoCaches()
        _message.value = str(R.string.queue_video_added)
        clearGenerationResult()
        _speedNote.value = getApplication<Application>().resources.getString(R.string.video_estimate_reading)
        saveQueue()
        // Video info is read on the IO dispatcher; the probe and the final estimate only start
        // once that read succeeds.
        viewModelScope.launch {
            val probed = withContext(Dispatchers.IO) { readVideoInfo(this@ImageQueueViewModel, uri) }
            // A failed read leaves videoInfo null, so the note keeps showing the reading state
            // through refreshVideoEstimate.
            if (probed == null) {
                _message.value = getApplication<Application>().resources.getString(R.string.video_estimate_failed)
                videoInfo = null
                refreshSpeedNote()
                return@launch
            }
            videoInfo = probed
            // The probe starts before the note refresh, so the note can show the probing text.
            startVideoProbe(probed, uri)
            refreshSpeedNote()
            showMessage(
                getApplication<Application>().getString(R.string.video_added),
                str(
                    R.string.dev_video_added_fmt,
                    name,
                    probed.displayWidth,
                    probed.displayHeight,
                    probed.durationMs / 1000.0
                )
            )
        }
    }

    /**
     * Cancels generation, resets every queue, transfer and result field, and then sweeps the cache
     * against the now empty queue.
     */
    fun clearAll() {
        cancelGeneration("清空队列")
        //Delete the imported .cu temp file, if any.
        if (_isImportedMode.value == true) {
            importedCuFile?.let {
                (getApplication<Application>() as CUSO4Application).tempFiles.remove(it.absolutePath)
            }
            importedCuFile?.delete()
            importedCuFile = null
            _generationResult.value = null
        }
        _queue.value = emptyList()
        gifTiming = null
        videoInfo = null
        resetVideoCaches()
        // With the queue empty, this refresh shows the GIF-only note and sets plannedFrames to 0.
        refreshSpeedNote()
        _isImportedMode.value = false
        _isProcessing.value = false
        _isGenerating.value = false
        _transferState.value = FileTransferManager.TransferState.IDLE
        _transferProgress.value = 0f
        _eraseCompleted.value = false
        _needRegenerate.value = false
        _message.value = str(R.string.queue_cleared)
        // Also nulls the generated tier and speed, so no stale check can run against an old
        // result.
        clearGenerationResult()
        saveQueue()

        // The sweep runs after the queue is emptied and saved, so anything cached for the old
        // items can be removed.
        ImageProcessor.clearThumbnailCache()
        (getApplication<Application>() as CUSO4Application).sweepUnusedCache()
    }

    /**
     * Out-of-range positions are ignored; generation is cancelled only after the item has really
     * been removed.
     */
    fun removeItem(position: Int) {
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_item)
            return
        }
        val list = _queue.value?.toMutableList() ?: return
        if (position < 0 || position >= list.size) return
        list.removeAt(position)
        _queue.value = list
        cancelGeneration("队列项被删除")
        //Removing the last timed entry also drops its timing data.
        if (list.none { isTimedType(it.type) }) {
            // With no GIF or video left, timing data and video caches are dropped, and the note
            // returns to its non-timed text.
            gifTiming = null
            videoInfo = null
            resetVideoCaches()
            refreshSpeedNote()
        }
        saveQueue()
        markStaleIfGenerated()
    }

    /**
     * Timed items are skipped. The delay is clamped: 20 becomes 50, and 5,000,000 becomes
     * 3,600,000.
     */
    fun updateDelay(position: Int, delayMs: Long) {
        val list = _queue.value?.toMutableList() ?: return
        if (position < 0 || position >= list.size) return
        val item = list[position]
        if (isTimedType(item.type)) return //timed entries keep their own timing
        list[position] = item.copy(delayMs = delayMs.coerceIn(50, MAX_IMAGE_DELAY_MS))
        _queue.value = list
        saveQueue()
        markStaleIfGenerated()
    }

    /**
     * Ignores out-of-range or equal positions. Removing then inserting moves an item, for example
     * from 0 to 2 in [A, B, C] gives [B, C, A].
     */
    fun moveItem(from: Int, to: Int) {
        if (_isImportedMode.value == true) return
        val list = _queue.value?.toMutableList() ?: return
        if (from < 0 || from >= list.size || to < 0 || to >= list.size || from == to) return
        val moved = list.removeAt(from)
        list.add(to, moved)
        _queue.value = list
        cancelGeneration("队列顺序被调整")
        saveQueue()
        markStaleIfGenerated()
    }

    /**
     * Sets the delay of every still image in the queue. Timed entries keep their own timing
     * and are untouched.
     */
    fun setAllImageDelays(delayMs: Long) {
        // The queue is only reassigned, saved and checked for staleness when at least one image
        // actually changed.
        if (_isImportedMode.value == true) return
        val list = _queue.value?.toMutableList() ?: return
        val clamped = delayMs.coerceIn(50, MAX_IMAGE_DELAY_MS)
        var changed = false
        for (i in list.indices) {
            val item = list[i]
            if (isTimedType(item.type)) continue
            if (item.type != "image") continue //only still images
            if (item.delayMs == clamped) continue
            list[i] = item.copy(delayMs = clamped)
            changed = true
        }
        if (changed) {
            _queue.value = list
            saveQueue()
            markStaleIfGenerated()
        }
    }

    /** 0 when no video info is known. */
    fun videoDurationMs(): Long = videoInfo?.durationMs ?: 0L

    /** Frame cache is keyed by uri and pixel size, never uri alone. */
    fun cachedVideoFrame(uri: Uri, size: Int): android.graphics.Bitmap? = synchronized(videoFrames) {
        // Reads under the same lock that ensureVideoFrame writes under.
        videoFrames[videoFrameKey(uri, size)]
    }

    /**
     * True when an earlier extraction for this uri and size failed; such keys are never retried
     * until the caches are reset.
     */
    fun videoFrameUnavailable(uri: Uri, size: Int): Boolean = synchronized(videoFrames) {
        videoFramesFailed.contains(videoFrameKey(uri, size))
    }

    /**
     * Extracts a video frame in the background, caches it and signals the result via
     * [_videoFrameTick]. Failed extractions are remembered and not retried.
     */
    fun ensureVideoFrame(uri: Uri, size: Int) {
        // Same uri at two sizes gives two separate keys.
        val key = videoFrameKey(uri, size)
        synchronized(videoFrames) {
            // A cached or failed key returns at once, and add returns false when the key is
            // already in flight, so each key is extracted at most once at a time.
            if (videoFrames.containsKey(key) || videoFramesFailed.contains(key)) return
            if (!videoFramesInFlight.add(key)) return
        }
        val app = getApplication<Application>()
        viewModelScope.launch {
            //The known video info only applies when it belongs to the queued video at this uri.
            val queuedUri = _queue.value?.firstOrNull { it.type == "video" }?.uri
            // Video info is passed only when the queued video has this uri; otherwise the loader
            // gets null.
            val info = videoInfo?.takeIf { queuedUri == uri }
            // Extraction runs on the IO dispatcher, outside the lock.
            val bmp = withContext(Dispatchers.IO) { loadThumbnail(app, uri, size, info) }
            synchronized(videoFrames) {
                // The in-flight mark is always removed, and the key is stored either as a frame or
                // as a failure.
                videoFramesInFlight.remove(key)
                if (bmp != null) {
                    // After insertion, the oldest entries are removed until at most four frames
                    // remain.
                    videoFrames[key] = bmp
                    //Keep at most four frames, dropping the oldest.
                    while (videoFrames.size > 4) videoFrames.remove(videoFrames.keys.firstOrNull() ?: break)
                } else videoFramesFailed.add(key)
            }
            // System.nanoTime gives a new value each time, so every extraction, including a failed
            // one, notifies observers.
            _videoFrameTick.postValue(System.nanoTime())
        }
    }

    /**
     * Example key: the uri text, a bar, then the size, such as uri + "|256".
     */
    private fun videoFrameKey(uri: Uri, size: Int) = "$uri|$size"

    /** Drops all video probe state and cached frames. */
    private fun resetVideoCaches() {
        //A running probe stops here, and the measuring flag is cleared with it.
        videoProbeJob?.cancel()
        // Both jobs are cancelled and dropped, so generateCuFile no longer sees a running probe or
        // a pending stop.
        videoProbeJob = null
        videoProbeStopJob?.cancel()
        videoProbeStopJob = null
        videoMeasuring = false
        // Clearing the table and resetting the floor to -1 forces the next estimate to rebuild the
        // timeline.
        videoTable = null
        videoTableTierBytes = 0L
        videoTableFloorBytes = -1
        videoTableBytesVerified = false
        // Frames, in-flight keys and failures are cleared together under the lock.
        synchronized(videoFrames) {
            videoFrames.clear()
            videoFramesInFlight.clear()
            videoFramesFailed.clear()
        }
    }

    /**
     * Any earlier probe is cancelled first, so only one probe job exists at a time.
     */
    private fun startVideoProbe(info: VideoSource.VideoInfo, uri: Uri) {
        videoProbeJob?.cancel()
        //Probing is suppressed once generation has been requested.
        if (videoProbeSuppressed) {
            // When generation has already been requested, no probe starts and the measuring flag
            // is cleared.
            videoMeasuring = false
            refreshSpeedNote()
            return
        }
        // Set before the refresh so the note can show the probing text.
        videoMeasuring = true
        refreshSpeedNote()
        val app = getApplication<Application>()
        // The job handle is kept so resetVideoCaches and generateCuFile can cancel it.
        videoProbeJob = viewModelScope.launch { runVideoProbe(app, uri, info, this@ImageQueueViewModel) }
    }

    /** Translates the timeline's two millisecond values into the queue item's trim. */
    fun updateTrim(position: Int, startMs: Long, endMs: Long) {
        // Only video items outside imported mode accept a trim.
        if (_isImportedMode.value == true) return
        val list = _queue.value?.toMutableList() ?: return
        val item = list.getOrNull(position) ?: return
        if (item.type != "video") return
        // The trim is normalized against the known duration, or 0 when the video info is still
        // unknown.
        val timing = VideoTiming.trimOf(startMs, endMs, videoInfo?.durationMs ?: 0L)
        // An unchanged trim returns early, so the queue is neither saved nor marked stale.
        if (item.trimStartMs == timing.startMs && item.trimEndMs == timing.endMs) return
        list[position] = item.copy(trimStartMs = timing.startMs, trimEndMs = timing.endMs)
        _queue.value = list
        saveQueue()
        //Trim changes the size estimate.
        refreshSpeedNote()
        markStaleIfGenerated()
    }

    /**
     * The flag must be set before generation starts, so the result observer knows to send once the
     * result arrives.
     */
    fun requestQuickImmersiveSend() {
        quickSendPending = true
        generateCuFile()
    }

    fun generateCuFile() {
        //Once generation is requested, no new video probe starts.
        videoProbeSuppressed = true
        //A probe that is still running is stopped first; generation follows once it has finished.
        //A second request while that stop is pending is ignored.
        val running = videoProbeJob
        // A live probe is cancelled, and generation runs only after awaitProbeThenGenerate has
        // seen it finish.
        if (running != null && running.isActive) {
            // A second request while the stop is pending is ignored.
            if (videoProbeStopJob != null) return
            videoProbeJob = null
            videoMeasuring = false
            refreshSpeedNote()
            running.cancel()
            // Measuring state is cleared and the note refreshed before the cancel, so the UI stops
            // showing the probing text at once.
            videoProbeStopJob = viewModelScope.launch { awaitProbeThenGenerate(running, this@ImageQueueViewModel) }
            return
        }
        // No probe is running, so the stale handle is dropped and generation starts right away.
        videoProbeJob = null
        generateCuFileNow()
    }

    /**
     * Requires a non-empty queue outside imported mode, since an imported file is already ready to
     * send.
     */
    fun generateCuFileNow() {
        val queueSnapshot = _queue.value ?: run { _message.value = str(R.string.queue_empty); return }
        if (queueSnapshot.isEmpty()) { _message.value = str(R.string.queue_empty); return }
        if (_isImportedMode.value == true) { _message.value = str(R.string.queue_imported_ready); return }
        // The tier is read once here and passed to the generation work.
        val tier = _genTier.value ?: BLEConstants.GenTier.DEFAULT

        // Capacity comes from the last storage reply, and only a positive user-area size is used.
        val application = getApplication<Application>()
        // Device-capacity advisory: flag an over-capacity selection before
        // generating; generation still goes ahead.
        (application as? CUSO4Application)?.bleClient?.lastStorageReply
            ?.userAreaBytes?.takeIf { it > 0L }?.let { capacity ->
                if (tier.userBytes > capacity) {
                    // Recommend the largest tier that fits the reported capacity.
                    val suggested = BLEConstants.GenTier.entries
                        .filter { it.userBytes <= capacity }
                        .maxByOrNull { it.userBytes }
                    // The suggested tier is the entry with the largest userBytes that does not
                    // exceed the reported capacity; when none fits, a generic smaller-tier wording
                    // is used. Generation goes ahead either way.
                    showMessage(
                        getApplication<Application>().getString(R.string.cu_over_capacity),
                        str(
                            R.string.dev_over_capacity_fmt,
                            tier.label,
                            // When nothing fits, no particular tier is named.
                            suggested?.label ?: str(R.string.dev_smaller_tier),
                        ),
                    )
                }
            }
        // Action-specific notification title: reflect the actual content (a queue
        // of several files is "Images").
        val genNotificationTitle = when {
            // Only a single-item queue gets a media-specific title; several items or a single
            // image use the images title.
            queueSnapshot.size == 1 && queueSnapshot[0].type == "video" ->
                application.getString(R.string.gen_notification_video)
            queueSnapshot.size == 1 && queueSnapshot[0].type == "gif" ->
                application.getString(R.string.gen_notification_gif)
            queueSnapshot.size == 1 && queueSnapshot[0].type == "text" ->
                application.getString(R.string.gen_notification_text_cu)
            else -> application.getString(R.string.gen_notification_images)
        }

        // The generation itself is handed to GenerationController; a single
        // gif or video item also passes its upload cost key.
        val uploadCostKey = queueSnapshot.singleOrNull()?.let { item ->
            when (item.type) {
                "gif" -> "gif|${item.uri}"
                "video" -> videoCostKey(item)
                else -> null
            }
        }
        // The work object holds this ViewModel, the queue snapshot and the tier, so later queue
        // edits do not change the running job.
        GenerationController.start(
            application,
            genNotificationTitle,
            uploadCostKey,
            GenerationController.Owner.PHONE_QUEUE,
            CuFileGenerationWork(this, application, queueSnapshot, tier)
        )
    }

    /**
     * Picks the generator by queue shape: a single GIF, a single video, a lone text item, mixed
     * media, or an image-only queue.
     */
    internal suspend fun runGeneration(
        context: Application,
        queueItems: List<QueueItem>,
        tier: BLEConstants.GenTier,
        onProgress: (Int) -> Unit
    ): CuFileGenerator.CuGenerationResult {
        // Single GIF and single video require the item to be the only entry in the whole queue,
        // not just the only one of its kind.
        val gifItems = queueItems.filter { it.type == "gif" }
        val videoItems = queueItems.filter { it.type == "video" }
        val singleGif = gifItems.size == 1 && queueItems.size == 1
        val singleVideo = videoItems.size == 1 && queueItems.size == 1

        // Each file the generator creates is registered as an app temp file.
        val register: (File) -> Unit = { f ->
            (context as? CUSO4Application)?.registerTempFile(f.absolutePath)
        }
        // Slot cap used by the single gif and single video paths.
        val slots = slotCapFor(tier, queueItems.singleOrNull()).slots

        return try {
            when {
                // The item's own speed is used, not the current slider value.
                singleGif -> {
                    val item = gifItems[0]
                    CuFileGenerator.generateFromGif(context, item.uri, context.cacheDir, tier, item.speedPct, onProgress, register, slots)
                }
                // The trim stored in the item is passed on and normalized by the generator.
                singleVideo -> {
                    val item = videoItems[0]
                    CuFileGenerator.generateFromVideo(context, item.uri, context.cacheDir, tier, item.speedPct, item.trimStartMs, item.trimEndMs, onProgress, register, slots)
                }
                // Any queue that is not image-only; an image-only (or empty)
                // queue keeps the single-pass path below.
                queueItems.isNotEmpty() && !queueItems.all { it.type == "image" } -> {
                    // A lone text item becomes a still-text panel via the
                    // dedicated flow — don't feed it to the image decoder.
                    if (queueItems.size == 1 && queueItems[0].type == "text") {
                        // A text item without a spec fails with an error instead of throwing.
                        val text = queueItems[0].text
                            ?: return CuFileGenerator.CuGenerationResult(false, error = str(R.string.dev_gen_error_text_spec))
                        // This return leaves runGeneration directly with the text generator's
                        // result.
                        return generateTextCuFile(text, context.cacheDir, tier, onProgress)
                    }
                    // Images mixed with gif, video or text items are rejected.
                    CuFileGenerator.CuGenerationResult(false, error = str(R.string.dev_gen_error_mixed_media))
                }
                else -> {
                    // Each still image becomes a frame with its own delay, in queue order.
                    val frames = queueItems.map { CuFileGenerator.FrameInfo(it.uri, it.displayName, it.delayMs) }
                    // The compression flag is read when generation runs, not when the queue was
                    // snapshotted.
                    val compress = _imageCompress.value ?: false
                    CuFileGenerator.generateFromUris(context, frames, context.cacheDir, tier, compress, onProgress, register)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the controller sees a cancelled run rather than a failed
            // result.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failed result carrying its message.
            CuFileGenerator.CuGenerationResult(false, error = e.message)
        }
    }

    /**
     * 把一次生成的结果落地：登记文件、清理旧文件、标记已生成并提示用户。
     */
    private fun applyGenerationResult(
        result: CuFileGenerator.CuGenerationResult,
        tier: BLEConstants.GenTier
    ) {
        // Probing is allowed again once a result arrives, whether it succeeded or failed.
        videoProbeSuppressed = false
        val app = getApplication<CUSO4Application>()
        // A failed result is stored too, so sendCuFile refuses it through its success check.
        _generationResult.value = result
        if (result.success) {
            // 生成的 .cu 登记为临时文件，退出时一并清理
            result.file?.let { app.registerTempFile(it.absolutePath) }
            // 只留最新，旧的删
            app.keepOnlyGenerated(result.file)
            // The result's tier code is recorded, so tier staleness is judged against what was
            // built.
            markGenerated(result.tierCode)
            refreshSpeedNote()
            // 消息带上实际采用的编码格式
            val res = app.resources
            // The codec suffix names the encoding actually used: 4:2:0 raw, block v3, or plain
            // RGB565 for any other codec.
            val fmt = when (result.codec) {
                CuCodecProfile.CODEC_YCBCR420 -> res.getString(R.string.gen_suffix_420_raw)
                CuCodecProfile.CODEC_BLOCK_V3 -> res.getString(R.string.gen_suffix_block_v3)
                else -> res.getString(R.string.gen_suffix_plain_565)
            }
            showMessage(res.getString(R.string.cu_generate_ok), formatGenMsg(tier, result, fmt))
        } else {
            // The failure detail is the result's error text, or empty when it has none.
            showMessage(app.getString(R.string.cu_generate_failed), str(R.string.dev_gen_failed_fmt, result.error ?: ""))
        }
    }

    /** 用户点了取消：停掉本 VM 持有的生成任务并提示 */
    fun cancelGenerationFromUi() {
        // The cancelled message is shown even when there was nothing of this owner's to cancel.
        cancelGeneration("用户点了取消")
        _message.value = getApplication<Application>().resources.getString(R.string.gen_cancelled)
    }

    /**
     * 统一取消入口——导入 .cu 或即将改队列时调用。
     * 只有生成任务归 PHONE_QUEUE 所有时才会取消，否则什么都不做。
     */
    private fun cancelGeneration(reason: String) {
        // The controller cancels only when the phone queue owns the run; otherwise local flags are
        // left as they are.
        if (!GenerationController.cancelIfOwner(GenerationController.Owner.PHONE_QUEUE, reason)) return
        _isGenerating.value = false
        _generationPercent.value = 0
        android.util.Log.i(TAG, "已取消在跑的生成任务: $reason")
    }

    /** 生成成功的详情：统计信息 + 丢帧说明 + 格式后缀 */
    private fun formatGenMsg(
        tier: BLEConstants.GenTier,
        r: CuFileGenerator.CuGenerationResult,
        formatSuffix: String = ""
    ): String {
        // File size is shown in MiB: 3,145,728 bytes gives 3.0.
        val app = getApplication<Application>()
        // The drop note is added only when frames were dropped, reporting shown, dropped and the
        // delay ceiling.
        val drop = if (r.dropsFrames) {
            app.getString(R.string.gen_drop_note, r.shownFrames, r.droppedFrames, r.ceilingDelayMs)
        } else ""
        return str(
            R.string.dev_gen_ok_fmt,
            tier.label,
            r.sourceFrames, r.recordCount, r.durationMs / 1000.0,
            r.fileSize / 1_048_576.0, r.mergedCount, r.shownFrames
        ) + drop + formatSuffix
    }

    // ===== 发送 =====

    /**
     * 手机→设备：发送已生成的 .cu 文件
     *
     * 文件不超过设备用户区总容量时先擦除再写入；
     * 超过时提示改用放得进的等级。
     */
    fun sendCuFile() {
        // Checks run in order: a successful result with a file, a ready manager, an idle device,
        // the file still on disk, a valid file, the immersive limits and the device capacity. Any
        // failure returns before the device is touched.
        val cuResult = _generationResult.value
        if (cuResult == null || !cuResult.success || cuResult.file == null) {
            _message.value = str(R.string.send_need_file)
            return
        }

        val manager = fileTransferManager
        if (manager == null) {
            val app = getApplication<Application>()
            showMessage(app.getString(R.string.send_not_ready))
            return
        }

        // A null state or IDLE, COMPLETED or ERROR counts as free; any other state means a
        // transfer is in progress.
        val currentState = manager.transferState.value
        if (currentState != null &&
            currentState != FileTransferManager.TransferState.IDLE &&
            currentState != FileTransferManager.TransferState.COMPLETED &&
            currentState != FileTransferManager.TransferState.ERROR) {
            showMessage(str(R.string.send_device_busy))
            return
        }

        val cuFile = cuResult.file
        if (!cuFile.exists()) {
            _message.value = str(R.string.send_file_missing)
            return
        }

        // 发送前再校验一次，坏文件不去擦设备
        val vr = CuFileValidator.validate(cuFile)
        // The file is validated again here, so a damaged file never triggers an erase on the
        // device.
        if (!vr.valid) {
            val app = getApplication<Application>()
            showMessage(
                app.getString(R.string.cu_import_damaged),
                str(R.string.dev_cu_validate_failed_fmt, vr.reason ?: "")
            )
            return
        }

        // 沉浸模式只用于队列里仅有一条文本的情况；其它情况复位沉浸状态
        val isImmersiveText = immersiveMode && _queue.value?.singleOrNull()?.type == "text"
        // Immersive mode only applies to a single text item; with other material the shared
        // immersive state is reset.
        if (immersiveMode && !isImmersiveText) {
            ImmersiveMode.reset()
        }

        if (isImmersiveText) {
            // 沉浸模式走单记录约束
            if (vr.recordCount != 1) {
                val app = getApplication<Application>()
                showMessage(app.getString(R.string.immersive_record_only_fmt, vr.recordCount))
                return
            }
            // 沉浸文本最多 512 KB
            if (cuFile.length() > 524288L) {
                // The immersive size limit is 524,288 bytes, that is 512 × 1024.
                showMessage(str(R.string.immersive_too_large))
                return
            }
        }

        // 按设备用户区总字节数决定能否写入
        val storage = (getApplication<CUSO4Application>()).bleClient.lastStorageReply
        // Without a positive user-area size from the device, nothing is sent.
        val userTotal = storage?.userAreaBytes
        if (userTotal == null || userTotal <= 0L) {
            // 设备没下发存储信息 —— 不放行
            _message.value = str(R.string.send_no_capacity)
            return
        }

        // Files larger than the whole user area are refused. The hint names the largest tier that
        // fits, unless that is already the current tier or no tier fits.
        if (cuFile.length() > userTotal) {
            // 挑放得进的最大一档提示用户
            val currentTier = _genTier.value ?: BLEConstants.GenTier.DEFAULT
            val fitting = BLEConstants.GenTier.entries.filter { it.userBytes <= userTotal }.maxByOrNull { it.userBytes }
            val hint = if (fitting != null && fitting != currentTier) {
                str(R.string.dev_over_capacity_hint_fmt, currentTier.label, fitting.label, fitting.label)
            } else {
                str(R.string.dev_over_capacity_hint)
            }
            showMessage(
                getApplication<Application>().getString(R.string.cu_over_capacity),
                str(
                    R.string.dev_file_too_big_fmt,
                    cuFile.length() / 1_048_576.0,
                    userTotal / 1_048_576.0,
                    hint
                )
            )
            return
        }

        // 先擦除，再传输
        _eraseCompleted.value = false
        // Local state is reset before the erase starts, so the erase-completed observer reacts to
        // this send.
        _transferState.value = FileTransferManager.TransferState.IDLE
        // 把本次是否沉浸告诉传输管理器
        manager.immersiveMode = isImmersiveText
        // 沉浸发送计数：沉浸时自增，否则清零
        if (isImmersiveText) {
            // Consecutive immersive sends raise the shared counter, and any non-immersive send
            // sets it back to 0.
            ImmersiveMode.framesSent = ImmersiveMode.framesSent + 1
        } else {
            ImmersiveMode.framesSent = 0
        }
        // Only the erase is started here; the eraseCompleted observer set up in
        // initFileTransferManager starts the file transfer.
        manager.prepareErase(cuFile.length())
        manager.startEraseSequence()
    }

    /**
     * 导入 .cu：先查魔数和完整结构，再以带时间戳的新文件名存进缓存目录，
     * 上一次导入的文件先删掉。
     */
    fun importCuFile(uri: Uri) {
        // 改动队列前先取消在跑的生成
        cancelGeneration("导入 .cu")
        // The file is read completely into memory on the IO dispatcher; an unreadable uri returns
        // with a message.
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                val bytes = withContext(Dispatchers.IO) {
                    app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: run {
                    showMessage(app.getString(R.string.cu_read_failed))
                    return@launch
                }

                // 文件头至少 16 字节
                if (bytes.size < 16) {
                    // Files shorter than the 16-byte header are refused before any magic check.
                    showMessage(
                        app.getString(R.string.cu_import_bad_format),
                        str(R.string.dev_cu_bad_format_short_fmt, 16)
                    )
                    return@launch
                }
                // 魔数校验：大端 "CU_" + 0x03
                val magic = ((bytes[0].toInt() and 0xFF) shl 24) or
                        ((bytes[1].toInt() and 0xFF) shl 16) or
                        ((bytes[2].toInt() and 0xFF) shl 8) or
                        (bytes[3].toInt() and 0xFF)
                // The first four bytes are combined big-endian, bytes[0] in the top 8 bits, and
                // must equal the expected constant.
                if (magic != 0x43555F03) {
                    showMessage(
                        app.getString(R.string.cu_import_bad_format),
                        str(R.string.dev_cu_bad_format_magic_fmt, magic, 0x43555F03)
                    )
                    return@launch
                }

                // 旧文件先删，新文件换新名
                importedCuFile?.delete()
                // The timestamp in the file name gives each import its own name in the cache
                // directory.
                val ts = System.currentTimeMillis()
                val imported = File(app.cacheDir, "imported_$ts.cu")
                // The copy is written before the full validation, because CuFileValidator works on
                // a file.
                withContext(Dispatchers.IO) { imported.writeBytes(bytes) }

                // 完整校验，不通过就删
                val vr = withContext(Dispatchers.IO) { CuFileValidator.validate(imported) }
                // A copy that fails validation is deleted, so nothing half-checked stays behind.
                if (!vr.valid) {
                    imported.delete()
                    showMessage(
                        app.getString(R.string.cu_import_damaged),
                        str(R.string.dev_cu_import_detail_failed_fmt, vr.reason ?: "")
                    )
                    return@launch
                }

                // 登记为临时文件，交给 CUSO4Application 管理
                (app as com.fenranix.cuso4__v1.CUSO4Application)
                    .registerTempFile(imported.absolutePath)

                // The copy is remembered, so clearAll and the next import can delete it.
                importedCuFile = imported
                // A successful result is built from the validator's counts, duration and the file
                // length, so sending and exporting treat the import like a generated file.
                _generationResult.value = CuFileGenerator.CuGenerationResult(
                    true, imported, vr.recordCount,
                    imported.length(), vr.totalDurationMs,
                    null, vr.recordCount, vr.recordCount
                )
                // The queue shows one placeholder item of type "imported", which counts as neither
                // timed nor image material.
                _queue.value = listOf(
                    QueueItem(Uri.EMPTY, str(R.string.queue_name_imported), "imported", delayMs = 0)
                )
                // Imported mode makes the queue read-only and stops saveQueue from persisting it.
                _isImportedMode.value = true
                // 导入现成的 .cu 无需重新生成
                _needRegenerate.value = false
                // The detail lists record counts, full and delta records, seconds and size in MiB.
                showMessage(app.getString(R.string.cu_import_ok), str(
                    R.string.dev_cu_import_ok_fmt,
                    vr.recordCount, vr.fullRecords, vr.deltaRecords,
                    vr.totalDurationMs / 1000.0, imported.length() / 1_048_576.0
                ))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(
                    app.getString(R.string.cu_import_failed),
                    str(R.string.dev_cu_import_failed_fmt, e.message ?: "")
                )
            }
        }
    }

    /**
     * 导出 .cu 文件到用户选择的目标，这里只负责写字节。
     */
    fun exportCuFile(targetUri: Uri) {
        // Copies the current result's file to the chosen target; only bytes are written, and the
        // app is told the file was exported.
        viewModelScope.launch {
            val app = getApplication<Application>()
            val result = _generationResult.value
            val source = result?.file

            if (source == null || !source.exists()) {
                _message.value = str(R.string.export_no_file)
                return@launch
            }

            try {
                // A null stream from the resolver is reported as a write failure.
                val outStream = app.contentResolver.openOutputStream(targetUri)
                if (outStream == null) {
                    showMessage(app.getString(R.string.cu_export_failed), str(R.string.dev_cu_export_write_failed))
                    return@launch
                }

                // Both streams are closed by use, even when the copy throws.
                outStream.use { out ->
                    FileInputStream(source).use { input ->
                        input.copyTo(out)
                    }
                }

                (app as CUSO4Application).markExported(source.absolutePath)
                _message.value = str(R.string.export_ok)
            } catch (e: Exception) {
                showMessage(app.getString(R.string.cu_export_failed), str(R.string.dev_cu_export_failed_fmt, e.message ?: ""))
            }
        }
    }

    /**
     * Does nothing when no manager is set.
     */
    fun cancelTransfer() {
        fileTransferManager?.cancelTransfer()
    }

    /**
     * Old observers are removed first, so calling this again with another manager does not leave
     * duplicate forever-observers.
     */
    fun initFileTransferManager(ftm: FileTransferManager) {
        removeTransferObservers()
        fileTransferManager = ftm
        // State and progress are copied straight into this ViewModel's LiveData.
        transferStateObserver = Observer { _transferState.value = it }
        ftm.transferState.observeForever(transferStateObserver!!)
        transferProgressObserver = Observer { _transferProgress.value = it }
        ftm.transferProgress.observeForever(transferProgressObserver!!)
        // When the erase completes, the transfer of the current result's file starts
        // automatically, unless voice dispatch is active.
        eraseCompletedObserver = Observer<Boolean> { completed ->
            _eraseCompleted.value = completed
            if (completed) {
                // 语音调度进行中时不在此自动开始传输
                val app = getApplication<Application>()
                val voiceActive = (app as? CUSO4Application)?.voiceDispatchActive == true
                // While voice dispatch is active, the flag is still recorded but the transfer is
                // not started here.
                if (voiceActive) return@Observer
                _message.value = str(R.string.transfer_ready)
                // The immersive flag is worked out again from the current queue at the moment the
                // transfer starts.
                ftm.immersiveMode = immersiveMode && _queue.value?.singleOrNull()?.type == "text"
                _generationResult.value?.file?.let { file ->
                    ftm.startNormalTransfer(file.absolutePath)
                }
            }
        }
        ftm.eraseCompleted.observeForever(eraseCompletedObserver!!)
        // Only non-null failure reasons reach the user, with the reason as the detail text.
        transferFailureObserver = Observer { reason ->
            if (reason != null) {
                showMessage(getApplication<Application>().getString(R.string.transfer_failed), reason)
            }
        }
        ftm.failureReason.observeForever(transferFailureObserver!!)
    }

    /**
     * Drops the current result and the generated tier and speed, so markStaleIfGenerated has
     * nothing to compare.
     */
    private fun clearGenerationResult() {
        _generationResult.value = null
        generatedTierCode = null
        generatedSpeedPct = null
    }

    /** 尝试将读权限长期化，不支持时仅打日志不阻断流程 */
    private fun persistReadPermission(uri: Uri) {
        // Errors from sources that do not support persistable grants are only logged; adding the
        // item goes on.
        try {
            getApplication<Application>().contentResolver
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            Log.w("ImageQueueViewModel", "来源不支持长期授权: ${e.javaClass.simpleName}")
        }
    }

    /** 从 ContentResolver 获取友好文件名 */
    private fun getDisplayName(uri: Uri): String {
        // Falls back to the uri's last path segment, then to "unknown", when the query fails,
        // returns no row or lacks the column.
        val app = getApplication<Application>()
        try {
            app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return uri.lastPathSegment ?: "unknown"
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                // A missing column gives "unknown" directly, while a null value still tries the
                // last path segment.
                return if (idx >= 0) cursor.getString(idx) ?: uri.lastPathSegment ?: "unknown" else "unknown"
            }
        } catch (e: Exception) {
            return uri.lastPathSegment ?: "unknown"
        }
        return uri.lastPathSegment ?: "unknown"
    }

    /**
     * Imported mode is never saved; text items are dropped, and delays are stored as Int.
     */
    private fun saveQueue() {
        if (_isImportedMode.value == true) return
        val list = _queue.value ?: return
        // Text items are filtered out, so a text-only queue is saved as an empty list.
        val mapped = list.filter { it.type != "text" }.map { item ->
            PreferenceHelper.UriWrapper(
                uri = item.uri,
                displayName = item.displayName,
                type = item.type,
                delayMs = item.delayMs.toInt(),
                speedPct = item.speedPct,
                trimStartMs = item.trimStartMs,
                trimEndMs = item.trimEndMs
            )
        }
        prefs.saveImageQueue(mapped)
    }

    /**
     * Rebuilds the queue from preferences; saved GIF or video items restart their timing read or
     * video read and probe in the background.
     */
    private fun loadQueue() {
        val saved = prefs.loadImageQueue()
        if (saved.isNotEmpty()) {
            // The saved fields map one to one onto QueueItem; text specs and probe results are not
            // restored.
            _queue.value = saved.map { QueueItem(it.uri, it.displayName, it.type, it.delayMs.toLong(), it.speedPct, it.trimStartMs, it.trimEndMs) }
            // 如果恢复的队列里有 GIF，重新读取时序并初始化倍速/说明
            val gifItem = _queue.value?.firstOrNull { it.type == "gif" }
            // The speed comes from the restored GIF, and its timing is read again before the note
            // refresh.
            if (gifItem != null) {
                _speedPct.value = gifItem.speedPct
                viewModelScope.launch {
                    gifTiming = CuFileGenerator.readGifTiming(getApplication(), gifItem.uri)
                    refreshSpeedNote()
                }
            }
            // 恢复队列时，若有视频，重新读视频信息
            val videoItem = _queue.value?.firstOrNull { it.type == "video" }
            // For a restored video, the reading text is shown first, then the info is read on IO
            // and a failure is logged rather than thrown.
            if (videoItem != null) {
                _speedPct.value = videoItem.speedPct
                // 先显示"正在读取…"占位
                _speedNote.value = getApplication<Application>().resources
                    .getString(R.string.video_estimate_reading)
                viewModelScope.launch {
                    videoInfo = runCatching {
                        withContext(Dispatchers.IO) { readQueueVideoInfo(this@ImageQueueViewModel, videoItem) }
                    }.getOrElse { t ->
                        Log.e(TAG, "恢复队列时读视频信息失败: ${videoItem.displayName}", t)
                        null
                    }
                    // The probe starts only when the info was read; otherwise the measuring flag
                    // is cleared.
                    if (videoInfo != null) {
                        startVideoProbe(videoInfo!!, videoItem.uri)
                    } else {
                        videoMeasuring = false
                    }
                    refreshSpeedNote()
                }
            }
            // Any failure while building the budget text at startup is logged and does not stop
            // the queue from loading.
            runCatching { refreshBudgetText() }
                .onFailure { Log.e(TAG, "启动时刷新档位预算文案失败", it) }
        }
    }

    /**
     * Observers are removed from the current manager before the references are nulled, so nothing
     * keeps feeding this ViewModel.
     */
    private fun removeTransferObservers() {
        fileTransferManager?.let { manager ->
            transferStateObserver?.let { manager.transferState.removeObserver(it) }
            transferProgressObserver?.let { manager.transferProgress.removeObserver(it) }
            eraseCompletedObserver?.let { manager.eraseCompleted.removeObserver(it) }
            transferFailureObserver?.let { manager.failureReason.removeObserver(it) }
        }
        transferStateObserver = null
        transferProgressObserver = null
        eraseCompletedObserver = null
        transferFailureObserver = null
    }

    /**
     * Both sets of forever-observers must be removed here, or the controller and the manager would
     * keep this ViewModel alive.
     */
    override fun onCleared() {
        super.onCleared()
        // 移除 LiveData 观察者
        removeTransferObservers()
        removeGenerationObservers()
    }

    /**
     * Resetting the guard lets observeGeneration register again if it is ever called after this.
     */
    private fun removeGenerationObservers() {
        genStateObserver?.let { GenerationController.state.removeObserver(it) }
        genResultObserver?.let { GenerationController.result.removeObserver(it) }
        genStateObserver = null
        genResultObserver = null
        generationObserved = false
    }

}
