package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.glasses.GlassesAppendReject
import com.fenranix.cuso4__v1.glasses.GlassesAppendResult
import com.fenranix.cuso4__v1.glasses.GlassesPhotoAppendDecision
import com.fenranix.cuso4__v1.glasses.GlassesPhotoQueuePolicy
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.TextSpec
import com.fenranix.cuso4__v1.util.TextTimeline
import com.fenranix.cuso4__v1.util.VideoSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())

    private val _isProcessing = MutableLiveData(false)
    private val _isImportedMode = MutableLiveData(false)

    private val _message = MutableLiveData<String>()

    private val _genTier = MutableLiveData(BLEConstants.GenTier.DEFAULT)

    private val _speedPct = MutableLiveData<Int>()

    private val _speedNote = MutableLiveData("")

    private val _imageCompress = MutableLiveData<Boolean>()

    private val prefs = PreferenceHelper(application)
    private var gifTiming: CuFileGenerator.GifTiming? = null
    private var videoInfo: VideoSource.VideoInfo? = null
    private var videoProbeSuppressed = false

    // 眼镜拍照：委托现有队列与生成引擎，不持有第二套真相。
    fun glassesQueueSize(): Int = _queue.value?.size ?: 0
    fun glassesCapacity(): Int {
        val tier = _genTier.value ?: BLEConstants.GenTier.DEFAULT
        val c = CuFileGenerator.imageCapacity(tier)
        // Capacity depends on the compression setting. A null setting counts as uncompressed.
        return if (_imageCompress.value == true) c.compressed else c.raw420
    }
    fun glassesHasBlockingMaterial(): Boolean {
        // In imported mode the queue is read-only, so it always counts as blocking.
        if (_isImportedMode.value == true) return true
        return (_queue.value ?: emptyList()).any { it.type != "image" }
    }
    fun glassesGenerate(): Boolean {
        // Generation is refused while busy, when the queue is empty, or when it holds non-image
        // material.
        if (_isProcessing.value == true || glassesQueueSize() <= 0 || glassesHasBlockingMaterial()) {
            return false
        }
        generateCuFile()
        // The return value reports whether generation actually started, not just that it was
        // requested.
        return GenerationController.isRunning()
    }
    private fun policyReject(): GlassesAppendReject? =
        (GlassesPhotoQueuePolicy.decide(
            isImportedMode = _isImportedMode.value == true,
            hasBlockingMaterial = glassesHasBlockingMaterial(),
            currentCount = glassesQueueSize(),
            capacity = glassesCapacity(),
        ) as? GlassesPhotoAppendDecision.Reject)?.reason

    fun appendGlassesPhoto(
        uri: Uri, delayMs: Long = 1000L, clearQueue: Boolean = false, onResult: (GlassesAppendResult) -> Unit,
    ) {
        // The policy is checked before cropping so a full or blocked queue is refused without
        // doing the crop work. When clearQueue is set the check is skipped, because the queue is
        // about to be emptied.
        val rejected = if (!clearQueue) policyReject() else null
        if (rejected != null) { onResult(GlassesAppendResult.Rejected(rejected)); return }
        // This is set before launching, so glassesGenerate refuses to start while a photo is still
        // being added.
        _isProcessing.value = true
        viewModelScope.launch {
            val result = try {
                val name = getDisplayName(uri)
                when (val crop = ImageProcessor.cropAndCache(getApplication(), uri)) {
                    is ImageProcessor.CropResult.Ok -> {
                        // The queue is cleared only after a successful crop, so a failed crop with
                        // clearQueue set leaves the old queue untouched.
                        if (clearQueue) clearAll()
                        // The policy is checked again after the crop, because other calls may have
                        // changed the queue or mode while the crop ran.
                        val r2 = if (!clearQueue) policyReject() else null
                        if (r2 != null) {
                            GlassesAppendResult.Rejected(r2)
                        } else {
                            val cur = _queue.value.orEmpty()
                            val item = QueueItem(
                                crop.cachedUri, name, "image",
                                CuFileGenerator.imageStayDelayMs(delayMs),
                            )
                            val list = cur + item
                            _queue.value = list
                            // The queue now holds only images, so the GIF timing and video probe
                            // results no longer apply.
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
            } catch (e: Exception) {
                Log.w("ImageQueueViewModel", "眼镜照片入队出错", e)
                GlassesAppendResult.Rejected(GlassesAppendReject.IMAGE_FAILED)
            } finally {
                // This is reset on every path, including exceptions. onResult then runs exactly
                // once, after the flag is cleared.
                _isProcessing.value = false
            }
            onResult(result)
        }
    }

    // 替换队列（素材互斥：只保留一个 GIF）
    fun addGif(uri: Uri) {
        // Any running generation is cancelled before the imported-mode check, so even a rejected
        // add still stops it.
        cancelGeneration("换动画素材")
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_gif)
            return
        }
        val name = getDisplayName(uri)
        persistReadPermission(uri)
        val speed = prefs.gifSpeedPct
        // The whole queue is replaced with a single GIF item.
        _queue.value = listOf(QueueItem(uri, name, "gif", 0L, speed))
        _isImportedMode.value = false
        _speedPct.value = speed
        videoInfo = null
        resetVideoCaches()
        _message.value = str(R.string.queue_gif_added)
        clearGenerationResult()
        viewModelScope.launch {
            // gifTiming stays null until this read finishes. saveQueue below runs before the
            // timing is known.
            val timing = CuFileGenerator.readGifTiming(getApplication(), uri)
            gifTiming = timing
            refreshSpeedNote()
            if (!timing.fromGif) {
                showMessage(
                    getApplication<Application>().getString(R.string.gif_delay_default),
                    str(R.string.dev_gif_delay_default_fmt, 100)
                )
            }
        }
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
        // Text items have no source file, so Uri.EMPTY fills the uri slot.
        _queue.value = listOf(QueueItem(Uri.EMPTY, name, "text", 0L, textSpec = spec))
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
        videoProbeSuppressed = false
        if (_isImportedMode.value == true) {
            _message.value = str(R.string.queue_import_readonly_video)
            return
        }
        val name = getDisplayName(uri)
        persistReadPermission(uri)
        val speed = prefs.gifSpeedPct
        _queue.value = listOf(QueueItem(uri, name, "video", 0L, speed))
        _isImportedMode.value = false
        _speedPct.value = speed
        videoInfo = null
        resetVideoCaches()
        _message.value = str(R.string.queue_video_added)
        clearGenerationResult()
        // This placeholder note shows until the background probe replaces it.
        _speedNote.value = getApplication<Application>().resources.getString(R.string.video_estimate_reading)
        saveQueue()
        viewModelScope.launch {
            val probed = withContext(Dispatchers.IO) { probeVideoInfo(uri) }
            // When the probe fails, the item stays in the queue with no video info.
            if (probed == null) {
                _message.value = getApplication<Application>().resources.getString(R.string.video_estimate_failed)
                videoInfo = null
                refreshSpeedNote()
                return@launch
            }
            videoInfo = probed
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
}
