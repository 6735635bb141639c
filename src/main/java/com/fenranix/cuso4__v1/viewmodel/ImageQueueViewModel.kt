package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.ble.ImmersiveMode
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.VideoSource
import com.fenranix.cuso4__v1.util.VideoTimeline
import java.io.File
import kotlinx.coroutines.Job

class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val TAG = "ImageQueueViewModel"
        const val TYPE_TEXT = "text"

        /**
         * 3,600,000 ms is one hour.
         */
        const val MAX_IMAGE_DELAY_MS = 3_600_000L

        const val DEFAULT_GLASSES_PHOTO_DELAY_MS = 1_000L

        const val VIDEO_FRAME_CACHE = 4
    }

    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())

    val queue: LiveData<List<QueueItem>> = _queue

    private val _isProcessing = MutableLiveData(false)
    val isProcessing: LiveData<Boolean> = _isProcessing

    private val _isGenerating = MutableLiveData(false)
    val isGenerating: LiveData<Boolean> = _isGenerating

    private val _generationPercent = MutableLiveData(0)
    val generationPercent: LiveData<Int> = _generationPercent

    private val _isImportedMode = MutableLiveData(false)
    val isImportedMode: LiveData<Boolean> = _isImportedMode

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

    private val _eraseCompleted = MutableLiveData(false)
    val eraseCompleted: LiveData<Boolean> = _eraseCompleted

    private val _genTier = MutableLiveData(BLEConstants.GenTier.DEFAULT)
    val genTier: LiveData<BLEConstants.GenTier> = _genTier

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

    private val _needRegenerate = MutableLiveData(false)
    val needRegenerate: LiveData<Boolean> = _needRegenerate

    private val prefs: PreferenceHelper = PreferenceHelper(application)

    private var fileTransferManager: FileTransferManager? = null
    private var generatedSpeedPct: Int? = null
    private var generatedTierCode: Int? = null
    private var generatedVideoKey: String? = null
    private var gifTiming: CuFileGenerator.GifTiming? = null
    private var importedCuFile: File? = null
    private var plannedFrames = 0

    private var videoInfo: VideoSource.VideoInfo? = null
    private var videoMeasuring = false
    private var videoProbeJob: Job? = null
    private var videoProbeStopJob: Job? = null
    private var videoProbeSuppressed = false
    private var videoTable: VideoTimeline.Table? = null
    private var videoTableBytesVerified = false
    private var videoTableTierBytes = 0L
    private var videoTableFloorBytes = -1

    private val videoFrames = LinkedHashMap<String, Bitmap>()
    private val videoFramesInFlight = HashSet<String>()
    private val videoFramesFailed = HashSet<String>()

    private val _videoFrameTick = MutableLiveData(0L)
    val videoFrameTick: LiveData<Long> = _videoFrameTick

    @Volatile private var quickSendPending = false

    /**
     * Backed by the shared ImmersiveMode flag, so every holder sees the same value.
     */
    var immersiveMode: Boolean
        get() = ImmersiveMode.enabled
        set(value) { ImmersiveMode.enabled = value }

    private var generationObserved = false

    private var genStateObserver: Observer<GenerationController.State>? = null
    private var genResultObserver: Observer<GenerationController.Outcome?>? = null
    private var transferStateObserver: Observer<FileTransferManager.TransferState>? = null
    private var transferProgressObserver: Observer<Float>? = null
    private var transferFailureObserver: Observer<String?>? = null
    private var eraseCompletedObserver: Observer<Boolean>? = null

    init {
        // Tier, speed and compression are restored from preferences before the notes are built.
        _genTier.value = prefs.getGenTier()
        _speedPct.value = prefs.gifSpeedPct
        _imageCompress.value = prefs.getImageCompress()
        refreshImageCapacityNote()
        refreshBudgetText()
        observeGeneration()
        loadQueue()
    }

    private fun observeGeneration() {
        // observeForever ties these observers to no lifecycle, so this guard keeps a second call
        // from registering them twice; they are kept in fields so the same instances can be
        // detached later.
        if (generationObserved) return
        generationObserved = true
        genStateObserver = Observer { st ->
            // Only reflect state owned by the phone queue and belonging to the current run.
            if (!GenerationController.Ownership.accepts(st.owner, GenerationController.Owner.PHONE_QUEUE)) return@Observer
            // A state from an earlier run is dropped even when the owner matches, so a stale run
            // cannot flip the progress display.
            if (st.runId != GenerationController.currentRunId()) return@Observer
            _isGenerating.value = st.running
            // The percent reads 0 whenever no run is active, so an old value never shows beside an
            // idle state.
            _generationPercent.value = if (st.running) st.percent else 0
        }
        GenerationController.state.observeForever(genStateObserver!!)
        genResultObserver = Observer { outcome ->
            if (outcome == null) return@Observer
            // Ignore results from an older run or from another owner.
            if (outcome.runId != GenerationController.currentRunId()) return@Observer
            if (!GenerationController.Ownership.accepts(outcome.owner, GenerationController.Owner.PHONE_QUEUE)) return@Observer
            val g = outcome.result ?: return@Observer
            // The tier comes from the result's own tier code if present, else the current
            // selection, else DEFAULT, so the applied result matches how it was built.
            val tier = g.tierCode?.let { BLEConstants.GenTier.fromTierCode(it) }
                ?: _genTier.value ?: BLEConstants.GenTier.DEFAULT
            applyGenerationResult(g, tier)
            // The flag is cleared before the send check, so a failed generation or immersive mode
            // being off consumes the pending quick send instead of leaving it for a later result.
            if (quickSendPending) {
                quickSendPending = false
                if (g.success && immersiveMode) sendCuFile()
            }
            // Own result has been applied; mark it consumed.
            GenerationController.consumeResult()
        }
        GenerationController.result.observeForever(genResultObserver!!)
    }

    fun setGenTier(tier: BLEConstants.GenTier) {
        _genTier.value = tier
        prefs.setGenTier(tier)
        // A manual choice forgets the last auto-tier MAC; applyAutoTier keeps it.
        prefs.clearLastAutoTierMac()
        refreshSpeedNote()
        markStaleIfGenerated()
    }

    /** Same side effects as [setGenTier], but keeps the last auto-tier MAC. */
    fun applyAutoTier(tier: BLEConstants.GenTier) {
        _genTier.value = tier
        prefs.setGenTier(tier)
        refreshSpeedNote()
        markStaleIfGenerated()
    }

    fun setImageCompress(on: Boolean) {
        // Skips unchanged values so a repeated toggle neither rewrites preferences nor marks a
        // generated file stale.
        if ((_imageCompress.value ?: false) == on) return
        _imageCompress.value = on
        prefs.setImageCompress(on)
        refreshImageCapacityNote()
        refreshBudgetText()
        markStaleIfGenerated()
    }

    fun refreshDeveloperVisibility() {
        refreshImageCapacityNote()
        refreshBudgetText()
        refreshSpeedNote()
    }

    private fun refreshImageCapacityNote() {
        val res = getApplication<Application>().resources
        if (!DeveloperMode.isEnabled) {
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

    fun previewSpeed(pct: Int) {
        // Speed changes apply only when the queue holds a gif or video item and imported mode is
        // off.
        if (!isTimedMode()) return
        val clamped = BLEConstants.clampSpeedPct(pct)
        if (clamped == (_speedPct.value ?: 100)) return
        _speedPct.value = clamped
        refreshSpeedNote()
    }

    fun commitSpeed() {
        if (!isTimedMode()) return
        // Persists the speed, then rewrites speedPct on every gif and video item. The queue is
        // saved only if an item changed, but staleness is marked in any case.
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
        markStaleIfGenerated()
    }

    /**
     * previewSpeed returns early on an unchanged value, yet commitSpeed still runs and marks any
     * generated file stale.
     */
    fun setGifSpeed(pct: Int) {
        previewSpeed(pct)
        commitSpeed()
    }

    private fun timedItem(): QueueItem? {
        // Imported mode has no timed item, which disables all speed controls.
        if (_isImportedMode.value == true) return null
        return _queue.value?.firstOrNull { isTimedType(it.type) }
    }

    private fun isTimedMode(): Boolean = timedItem() != null

    private fun isVideoMode(): Boolean = timedItem()?.type == "video"

    private fun isTimedType(type: String): Boolean =
        type == "gif" || type == "video"


    private fun refreshSpeedNote() {
        // A failure while building the note is logged and replaced by a message. In developer mode
        // the message shows the exception class and text; queue and generation are left untouched.
        runCatching { refreshSpeedNoteInner() }.onFailure { e ->
            Log.e(TAG, "倍速/预估提示刷新失败（显示层问题，不影响队列与生成）", e)
            _speedNote.value = if (DeveloperMode.isEnabled)
                str(R.string.dev_speed_estimate_failed_fmt, e.javaClass.simpleName, e.message ?: "")
            else
                getApplication<Application>().getString(R.string.speed_estimate_failed)
        }
    }

}
