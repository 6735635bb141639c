package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.content.Intent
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
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.PreferenceHelper
import java.io.FileInputStream
import kotlinx.coroutines.launch

class ImageQueueViewModel(application: Application)
    : AndroidViewModel(application) {

    // ---- private mutable state ----
    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())
    private val _isImportedMode = MutableLiveData(false)
    private val _generationResult = MutableLiveData<CuFileGenerator.CuGenerationResult?>(null)
    private val _transferState = MutableLiveData<FileTransferManager.TransferState>()
    private val _transferProgress = MutableLiveData(0f)
    private val _message = MutableLiveData<String?>(null)
    val message: LiveData<String?> = _message
    private val _eraseCompleted = MutableLiveData(false)
    private var transferStateObserver: Observer<FileTransferManager.TransferState>? = null
    private var transferProgressObserver: Observer<Float>? = null
    private var eraseCompletedObserver: Observer<Boolean>? = null
    private var transferFailureObserver: Observer<String?>? = null
    private var fileTransferManager: FileTransferManager? = null
    private var generatedTierCode: Int? = null
    private var generatedSpeedPct: Int? = null

    private val prefs = PreferenceHelper(application)

    /**
     * 导出 .cu 文件到用户选择的目标，这里只负责写字节。
     */
    fun exportCuFile(targetUri: Uri) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val result = _generationResult.value
            val source = result?.file

            // The generated file may have been removed since generation, so its existence is
            // rechecked before copying.
            if (source == null || !source.exists()) {
                _message.value = str(R.string.export_no_file)
                return@launch
            }

            try {
                val outStream = app.contentResolver.openOutputStream(targetUri)
                if (outStream == null) {
                    showMessage(app.getString(R.string.cu_export_failed), str(R.string.dev_cu_export_write_failed))
                    return@launch
                }

                // Both streams are closed even when the copy throws; the exception then reaches
                // the catch below.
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

    fun cancelTransfer() {
        fileTransferManager?.cancelTransfer()
    }

    fun initFileTransferManager(ftm: FileTransferManager) {
        // Observers from a previously bound manager are detached first; observeForever is not tied
        // to a lifecycle, so a second call would otherwise leave two sets writing into this state.
        removeTransferObservers()
        fileTransferManager = ftm
        transferStateObserver = Observer { _transferState.value = it }
        ftm.transferState.observeForever(transferStateObserver!!)
        transferProgressObserver = Observer { _transferProgress.value = it }
        ftm.transferProgress.observeForever(transferProgressObserver!!)
        eraseCompletedObserver = Observer<Boolean> { completed ->
            _eraseCompleted.value = completed
            if (completed) {
                // 语音调度进行中时不在此自动开始传输
                val app = getApplication<Application>()
                val voiceActive = (app as? CUSO4Application)?.voiceDispatchActive == true
                // Erase completion is still recorded above, but the transfer is left for voice
                // dispatch to start.
                if (voiceActive) return@Observer
                _message.value = str(R.string.transfer_ready)
                // Immersive mode applies only when the queue holds exactly one item and it is
                // text; singleOrNull gives null for an empty or multi-item queue.
                ftm.immersiveMode = immersiveMode && _queue.value?.singleOrNull()?.type == "text"
                // With no generated file the ready message is still shown but no transfer starts.
                _generationResult.value?.file?.let { file ->
                    ftm.startNormalTransfer(file.absolutePath)
                }
            }
        }
        ftm.eraseCompleted.observeForever(eraseCompletedObserver!!)
        transferFailureObserver = Observer { reason ->
            if (reason != null) {
                showMessage(getApplication<Application>().getString(R.string.transfer_failed), reason)
            }
        }
        ftm.failureReason.observeForever(transferFailureObserver!!)
    }

    /**
     * Tier and speed are cleared together with the result so they never describe a discarded file.
     */
    private fun clearGenerationResult() {
        _generationResult.value = null
        generatedTierCode = null
        generatedSpeedPct = null
    }


    /** 尝试将读权限长期化，不支持时仅打日志不阻断流程 */
    private fun persistReadPermission(uri: Uri) {
        try {
            getApplication<Application>().contentResolver
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            Log.w("ImageQueueViewModel", "来源不支持长期授权: ${e.javaClass.simpleName}")
        }
    }

    /** 从 ContentResolver 获取友好文件名 */
    private fun getDisplayName(uri: Uri): String {
        val app = getApplication<Application>()
        try {
            app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return uri.lastPathSegment ?: "unknown"
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                return if (idx >= 0) cursor.getString(idx) ?: uri.lastPathSegment ?: "unknown" else "unknown"
            }
        } catch (e: Exception) {
            return uri.lastPathSegment ?: "unknown"
        }
        // Reached when the query returns no cursor.
        return uri.lastPathSegment ?: "unknown"
    }

    private fun saveQueue() {
        // Imported queues are never persisted, and text items are always dropped from the saved
        // list.
        if (_isImportedMode.value == true) return
        val list = _queue.value ?: return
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

}
