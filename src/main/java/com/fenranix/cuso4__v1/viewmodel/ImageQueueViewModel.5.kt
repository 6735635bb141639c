package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.VideoSource
import com.fenranix.cuso4__v1.util.VideoTimeline
import com.fenranix.cuso4__v1.util.VideoTiming
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private var gifTiming: CuFileGenerator.GifTiming? = null
    private var importedCuFile: File? = null
    @Volatile
    private var quickSendPending = false
    private var videoInfo: VideoSource.VideoInfo? = null
    private var videoMeasuring = false
    private var videoProbeStopJob: Job? = null

    /** Set once generation is requested; no new video probe starts after that. */
    private var videoProbeSuppressed = false
    private var videoTable: VideoTimeline.Table? = null
    private var videoTableBytesVerified = false
    private var videoTableTierBytes = 0L
    private var videoTableFloorBytes = -1

    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())
    private val _isProcessing = MutableLiveData(false)
    private val _isGenerating = MutableLiveData(false)

    /** True while the loaded queue was imported from a .cu file and is read-only in the UI. */
    private val _isImportedMode = MutableLiveData(false)

    private val _generationResult = MutableLiveData<CuFileGenerator.CuGenerationResult?>(null)

    private val _transferState = MutableLiveData(FileTransferManager.TransferState.IDLE)
    private val _transferProgress = MutableLiveData(0f)
    private val _message = MutableLiveData<String>()

    private val _eraseCompleted = MutableLiveData(false)
    private val _needRegenerate = MutableLiveData(false)

    fun clearAll() {
        // Generation is cancelled before any queue state is reset.
        cancelGeneration("清空队列")
        //Delete the imported .cu temp file, if any.
        if (_isImportedMode.value == true) {
            // The path leaves the tempFiles set before the file is deleted.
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
        refreshSpeedNote()
        _isImportedMode.value = false
        _isProcessing.value = false
        _isGenerating.value = false
        _transferState.value = FileTransferManager.TransferState.IDLE
        _transferProgress.value = 0f
        _eraseCompleted.value = false
        _needRegenerate.value = false
        _message.value = str(R.string.queue_cleared)
        clearGenerationResult()
        saveQueue()

        ImageProcessor.clearThumbnailCache()
        (getApplication<Application>() as CUSO4Application).sweepUnusedCache()
    }

    fun removeItem(position: Int) {
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_item)
            return
        }
        val list = _queue.value?.toMutableList() ?: return
        // An out-of-range position is ignored without a message.
        if (position < 0 || position >= list.size) return
        list.removeAt(position)
        _queue.value = list
        cancelGeneration("队列项被删除")
        //Removing the last timed entry also drops its timing data.
        if (list.none { isTimedType(it.type) }) {
            gifTiming = null
            videoInfo = null
            resetVideoCaches()
            refreshSpeedNote()
        }
        saveQueue()
        markStaleIfGenerated()
    }

    fun updateDelay(position: Int, delayMs: Long) {
        val list = _queue.value?.toMutableList() ?: return
        if (position < 0 || position >= list.size) return
        val item = list[position]
        if (isTimedType(item.type)) return //timed entries keep their own timing
        // Delays are clamped to 50 ms through 3,600,000 ms (one hour); 10 becomes 50.
        list[position] = item.copy(delayMs = delayMs.coerceIn(50, 3_600_000))
        _queue.value = list
        saveQueue()
        markStaleIfGenerated()
    }

    fun moveItem(from: Int, to: Int) {
        if (_isImportedMode.value == true) return
        val list = _queue.value?.toMutableList() ?: return
        // Out-of-range indices and a move onto itself are ignored.
        if (from < 0 || from >= list.size || to < 0 || to >= list.size || from == to) return
        // to is an index in the list after removal; [A, B, C] moved from 0 to 2 gives [B, C, A].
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
        if (_isImportedMode.value == true) return
        val list = _queue.value?.toMutableList() ?: return
        // Same range as updateDelay, applied once before the loop.
        val clamped = delayMs.coerceIn(50, 3_600_000)
        var changed = false
        for (i in list.indices) {
            val item = list[i]
            if (isTimedType(item.type)) continue
            if (item.type != "image") continue //only still images
            if (item.delayMs == clamped) continue
            list[i] = item.copy(delayMs = clamped)
            changed = true
        }
        // Nothing is saved or marked stale when every still image already had this delay.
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
        videoFrames[videoFrameKey(uri, size)]
    }

    fun videoFrameUnavailable(uri: Uri, size: Int): Boolean = synchronized(videoFrames) {
        videoFramesFailed.contains(videoFrameKey(uri, size))
    }

    /**
     * Extracts a video frame in the background, caches it and signals the result via
     * [_videoFrameTick]. Failed extractions are remembered and not retried.
     */
    fun ensureVideoFrame(uri: Uri, size: Int) {
        val key = videoFrameKey(uri, size)
        // One lock on videoFrames guards all three frame collections; resetVideoCaches clears them
        // under the same lock.
        synchronized(videoFrames) {
            if (videoFrames.containsKey(key) || videoFramesFailed.contains(key)) return
            // add returns false when the key is already loading, so concurrent requests for the
            // same uri and size start only one extraction.
            if (!videoFramesInFlight.add(key)) return
        }
        val app = getApplication<Application>()
        viewModelScope.launch {
            //The known video info only applies when it belongs to the queued video at this uri.
            val queuedUri = _queue.value?.firstOrNull { it.type == "video" }?.uri
            val info = videoInfo?.takeIf { queuedUri == uri }
            val bmp = withContext(Dispatchers.IO) { loadVideoFrame(app, uri, size, info) }
            synchronized(videoFrames) {
                videoFramesInFlight.remove(key)
                if (bmp != null) {
                    // videoFrames is a LinkedHashMap in insertion order, so its first key is the
                    // oldest stored frame; eviction below trims back to four after each insert.
                    videoFrames[key] = bmp
                    //Keep at most four frames, dropping the oldest.
                    while (videoFrames.size > 4) videoFrames.remove(videoFrames.keys.firstOrNull() ?: break)
                } else videoFramesFailed.add(key)
            }
            // The tick is posted on failure too, so observers can re-check videoFrameUnavailable
            // as well as cachedVideoFrame.
            _videoFrameTick.postValue(System.nanoTime())
        }
    }

    /** Bumps on every extracted frame. */
    private val _videoFrameTick = MutableLiveData(0L)

    private val videoFrames = java.util.LinkedHashMap<String, Bitmap>()
    private val videoFramesInFlight = HashSet<String>()
    private val videoFramesFailed = HashSet<String>()

    /**
     * For example, a size of 256 gives a key ending in "|256", so the same video at two sizes
     * occupies two cache entries.
     */
    private fun videoFrameKey(uri: Uri, size: Int) = "$uri|$size"

    /** Drops all video probe state and cached frames. */
    private fun resetVideoCaches() {
        //A running probe stops here, and the measuring flag is cleared with it.
        videoProbeJob?.cancel()
        videoProbeJob = null
        videoProbeStopJob?.cancel()
        videoProbeStopJob = null
        videoMeasuring = false
        videoTable = null
        videoTableTierBytes = 0L
        videoTableFloorBytes = -1
        videoTableBytesVerified = false
        synchronized(videoFrames) {
            videoFrames.clear()
            videoFramesInFlight.clear()
            videoFramesFailed.clear()
        }
    }

    private var videoProbeJob: kotlinx.coroutines.Job? = null

    private fun startVideoProbe(info: VideoSource.VideoInfo, uri: Uri) {
        // A previous probe is cancelled even when probing is suppressed.
        videoProbeJob?.cancel()
        //Probing is suppressed once generation has been requested.
        if (videoProbeSuppressed) {
            videoMeasuring = false
            refreshSpeedNote()
            return
        }
        videoMeasuring = true
        refreshSpeedNote()
        val app = getApplication<Application>()
        // The probe runs in viewModelScope and is cancelled when the ViewModel is cleared.
        videoProbeJob = viewModelScope.launch { probeVideo(app, uri, info, this@ImageQueueViewModel) }
    }

    /** Translates the timeline's two millisecond values into the queue item's trim. */
    fun updateTrim(position: Int, startMs: Long, endMs: Long) {
        if (_isImportedMode.value == true) return
        val list = _queue.value?.toMutableList() ?: return
        val item = list.getOrNull(position) ?: return
        if (item.type != "video") return
        // An unknown duration is passed as 0.
        val timing = VideoTiming.trimOf(startMs, endMs, videoInfo?.durationMs ?: 0L)
        // An unchanged trim skips saving and the stale mark.
        if (item.trimStartMs == timing.startMs && item.trimEndMs == timing.endMs) return
        list[position] = item.copy(trimStartMs = timing.startMs, trimEndMs = timing.endMs)
        _queue.value = list
        saveQueue()
        //Trim changes the size estimate.
        refreshSpeedNote()
        markStaleIfGenerated()
    }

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
        if (running != null && running.isActive) {
            if (videoProbeStopJob != null) return
            // The running job is handed to the stop job, so a later resetVideoCaches or
            // startVideoProbe no longer sees it as videoProbeJob.
            videoProbeJob = null
            videoMeasuring = false
            refreshSpeedNote()
            running.cancel()
            videoProbeStopJob = viewModelScope.launch { stopVideoProbe(running, this@ImageQueueViewModel) }
            return
        }
        // Any probe left here has already finished, so only its handle is dropped.
        videoProbeJob = null
        generateCuFileNow()
    }

}
