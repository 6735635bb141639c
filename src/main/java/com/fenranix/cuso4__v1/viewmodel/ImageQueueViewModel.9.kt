package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.TextSpec
import com.fenranix.cuso4__v1.util.VideoCapacity
import com.fenranix.cuso4__v1.util.VideoSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        private const val TAG = "ImageQueueViewModel"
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

    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())

    private var fileTransferManager: FileTransferManager? = null
    private var gifTiming: CuFileGenerator.GifTiming? = null
    private var videoInfo: VideoSource.VideoInfo? = null
    private var videoMeasuring = false

    private fun loadQueue() {
        val saved = prefs.loadImageQueue()
        if (saved.isNotEmpty()) {
            // Restored items keep only the saved fields, so text and probe are null until set
            // again.
            _queue.value = saved.map { QueueItem(it.uri, it.displayName, it.type, it.delayMs, it.speedPct, it.trimStartMs, it.trimEndMs) }
            // 如果恢复的队列里有 GIF，重新读取时序并初始化倍速/说明
            val gifItem = _queue.value?.firstOrNull { it.type == "gif" }
            if (gifItem != null) {
                _speedPct.value = gifItem.speedPct
                viewModelScope.launch {
                    gifTiming = CuFileGenerator.readGifTiming(getApplication(), gifItem.uri)
                    refreshSpeedNote()
                }
            }
            // 恢复队列时，若有视频，重新读视频信息
            val videoItem = _queue.value?.firstOrNull { it.type == "video" }
            // When both a GIF and a video are restored, this runs after the GIF branch, so the
            // video's speedPct is the one left in _speedPct.
            if (videoItem != null) {
                _speedPct.value = videoItem.speedPct
                // 先显示"正在读取…"占位
                _speedNote.value = getApplication<Application>().resources
                    .getString(R.string.video_estimate_reading)
                viewModelScope.launch {
                    // A failed read is logged and treated as no video info, so loading the rest of
                    // the queue still finishes.
                    videoInfo = runCatching {
                        withContext(Dispatchers.IO) { VideoSource.readInfo(getApplication(), videoItem.uri) }
                    }.getOrElse { t ->
                        Log.e(TAG, "恢复队列时读视频信息失败: ${videoItem.displayName}", t)
                        null
                    }
                    if (videoInfo != null) {
                        startVideoProbe(videoInfo!!, videoItem.uri)
                    } else {
                        // With no video info there is nothing to measure, so the measuring flag is
                        // cleared before the note is refreshed.
                        videoMeasuring = false
                    }
                    refreshSpeedNote()
                }
            }
            // A failure while building the budget text is only logged, so it never stops the
            // restored queue from loading.
            runCatching { refreshBudgetText() }
                .onFailure { Log.e(TAG, "启动时刷新档位预算文案失败", it) }
        }
    }

    data class MessageDetail(val normal: String, val detail: String)

    // 是否已注册生成状态观察者
    private var generationObserved = false

    // LiveData 观察者引用，在 onCleared 时移除
    private var transferStateObserver: Observer<FileTransferManager.TransferState>? = null
    private var transferProgressObserver: Observer<Float>? = null
    private var eraseCompletedObserver: Observer<Boolean>? = null
    private var transferFailureObserver: Observer<String>? = null
    private var genStateObserver: Observer<GenerationController.State>? = null
    private var genResultObserver: Observer<GenerationController.Outcome>? = null

    /**
     * Observers are removed from the current manager before the references are dropped. If there
     * is no manager, the references are just cleared.
     */
    private fun removeTransferObservers() {
        fileTransferManager?.let { manager ->
            transferStateObserver?.let { manager.transferState.removeObserver(it) }
            transferProgressObserver?.let { manager.transferProgress.removeObserver(it) }
            eraseCompletedObserver?.let { manager.eraseCompleted.removeObserver(it) }
            transferFailureObserver?.let { manager.failureReason.removeObserver(it) }
        }
        // Nulling the references lets this run more than once without removing anything twice.
        transferStateObserver = null
        transferProgressObserver = null
        eraseCompletedObserver = null
        transferFailureObserver = null
    }

    override fun onCleared() {
        super.onCleared()
        // 移除 LiveData 观察者
        removeTransferObservers()
        removeGenerationObservers()
    }

    private fun removeGenerationObservers() {
        genStateObserver?.let { GenerationController.state.removeObserver(it) }
        genResultObserver?.let { GenerationController.result.removeObserver(it) }
        genStateObserver = null
        genResultObserver = null
        // Resetting the flag allows the generation observers to be registered again later.
        generationObserved = false
    }

}
