package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.FileTransferManager
import com.fenranix.cuso4__v1.ble.ImmersiveMode
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.CuFileValidator
import java.io.File
import kotlinx.coroutines.launch

/**
 * Holds the phone-side queue, the latest .cu result (generated or imported) and the send flow.
 * sendCuFile only ever sends the file in _generationResult.
 */
class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        private const val TAG = "ImageQueueViewModel"
    }

    // ===== 队列 =====
    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())

    // ===== 生成进度 =====
    private val _isGenerating: MutableLiveData<Boolean>
    private val _generationPercent: MutableLiveData<Int>
    private val _isImportedMode: MutableLiveData<Boolean>
    private val _generationResult: MutableLiveData<CuFileGenerator.CuGenerationResult>
    private val _transferState: MutableLiveData<FileTransferManager.TransferState>
    private val _message: MutableLiveData<String>
    val message: LiveData<String>
    private val _eraseCompleted: MutableLiveData<Boolean>
    private var fileTransferManager: FileTransferManager? = null

    // ===== 生成等级 =====
    private val _genTier: MutableLiveData<BLEConstants.GenTier>

    // ===== 是否需要重新生成 =====
    private val _needRegenerate: MutableLiveData<Boolean>

    /** 导入的原始 .cu 文件副本（内部存储，不暴露外部路径） */
    private var importedCuFile: java.io.File? = null

    private var videoProbeSuppressed = false

    /**
     * 把一次生成的结果落地：登记文件、清理旧文件、标记已生成并提示用户。
     */
    private fun applyGenerationResult(
        result: CuFileGenerator.CuGenerationResult,
        tier: BLEConstants.GenTier
    ) {
        videoProbeSuppressed = false
        val app = getApplication<Application>()
        _generationResult.value = result
        if (result.success) {
            // 生成的 .cu 登记为临时文件，退出时一并清理
            result.file?.let { (app as CUSO4Application).registerTempFile(it.absolutePath) }
            val r = app as CUSO4Application
            // 只留最新，旧的删
            r.keepOnlyGenerated(result.file)
            markGenerated(result.tierCode)
            refreshSpeedNote()
            // 消息带上实际采用的编码格式
            val res = r.resources
            // Codec values 2 and 4 get their own suffix; every other value uses the plain 565
            // suffix.
            val fmt = when (result.codec) {
                2 -> res.getString(R.string.gen_suffix_420_raw)
                4 -> res.getString(R.string.gen_suffix_block_v3)
                else -> res.getString(R.string.gen_suffix_plain_565)
            }
            showMessage(res.getString(R.string.cu_generate_ok), formatGenMsg(tier, result, fmt))
        } else {
            showMessage(app.getString(R.string.cu_generate_failed), str(R.string.dev_gen_failed_fmt, result.error ?: ""))
        }
    }

    /** 用户点了取消：停掉本 VM 持有的生成任务并提示 */
    fun cancelGenerationFromUi() {
        cancelGeneration("用户点了取消")
        // The cancelled message is shown even when cancelGeneration found nothing of ours to
        // cancel.
        _message.value = getApplication<Application>().resources.getString(R.string.gen_cancelled)
    }

    /**
     * 统一取消入口——导入 .cu 或即将改队列时调用。
     * 只有生成任务归 PHONE_QUEUE 所有时才会取消，否则什么都不做。
     */
    private fun cancelGeneration(reason: String) {
        // cancelIfOwner returns false when the task is not owned by PHONE_QUEUE. Progress state is
        // then left alone, so another owner's progress is not cleared.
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
        val app = getApplication<Application>()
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

        // A null state counts as idle. Only IDLE, COMPLETED and ERROR allow a new send; any
        // in-progress state is reported as busy.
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
                showMessage(str(R.string.immersive_too_large))
                return
            }
        }

        // 按设备用户区总字节数决定能否写入
        val storage = (getApplication<CUSO4Application>()).bleClient.lastStorageReply
        val userTotal = storage?.userAreaBytes
        // Both a missing reply and a zero or negative capacity block the send, so the device is
        // never erased without a known size.
        if (userTotal == null || userTotal <= 0L) {
            // 设备没下发存储信息 —— 不放行
            _message.value = str(R.string.send_no_capacity)
            return
        }

        if (cuFile.length() > userTotal) {
            // 挑放得进的最大一档提示用户
            val currentTier = _genTier.value ?: BLEConstants.GenTier.DEFAULT
            // Picks the largest tier whose userBytes fits, e.g. a 4 MiB area skips 8 MiB tiers.
            // The result is null when no tier fits, which falls through to the generic hint, as
            // does a fit equal to the current tier.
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
        _transferState.value = FileTransferManager.TransferState.IDLE
        // 把本次是否沉浸告诉传输管理器
        manager.setImmersiveMode(isImmersiveText)
        // 沉浸发送计数：沉浸时自增，否则清零
        if (isImmersiveText) {
            // The count grows only over back-to-back immersive sends; any non-immersive send
            // resets it to 0.
            ImmersiveMode.framesSent = ImmersiveMode.framesSent + 1
        } else {
            ImmersiveMode.framesSent = 0
        }
        // The size must be given before the erase starts, so keep this call first.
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
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                val inputStream = app.contentResolver.openInputStream(uri)
                // A null stream from the resolver is reported as a read failure. readBytes loads
                // the whole file into memory.
                val bytes = inputStream?.use { it.readBytes() } ?: run {
                    showMessage(app.getString(R.string.cu_read_failed))
                    return@launch
                }

                // 文件头至少 16 字节
                if (bytes.size < 16) {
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
                if (magic != 0x43555F03) {
                    showMessage(
                        app.getString(R.string.cu_import_bad_format),
                        str(R.string.dev_cu_bad_format_magic_fmt, magic, 0x43555F03)
                    )
                    return@launch
                }

                // 旧文件先删，新文件换新名
                importedCuFile?.delete()
                // The millisecond timestamp gives each import its own file name.
                val ts = System.currentTimeMillis()
                val imported = File(app.cacheDir, "imported_$ts.cu")
                imported.writeBytes(bytes)

                // 完整校验，不通过就删
                val vr = CuFileValidator.validate(imported)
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

                importedCuFile = imported
                // Wraps the validator's figures as a successful result, so sendCuFile treats an
                // import like a generated file.
                _generationResult.value = CuFileGenerator.CuGenerationResult(
                    true, imported, vr.recordCount,
                    imported.length(), vr.totalDurationMs,
                    null, vr.recordCount, vr.recordCount
                )
                // The queue is replaced by one placeholder of type "imported". Because it is not
                // "text", an import never takes the immersive path.
                _queue.value = listOf(
                    QueueItem(Uri.EMPTY, str(R.string.queue_name_imported), "imported", durationMs = 0)
                )
                _isImportedMode.value = true
                // 导入现成的 .cu 无需重新生成
                _needRegenerate.value = false
                val app2 = getApplication<Application>()
                showMessage(app2.getString(R.string.cu_import_ok), str(
                    R.string.dev_cu_import_ok_fmt,
                    vr.recordCount, vr.fullRecords, vr.deltaRecords,
                    vr.totalDurationMs / 1000.0, imported.length() / 1_048_576.0
                ))
            } catch (e: Exception) {
                showMessage(
                    app.getString(R.string.cu_import_failed),
                    str(R.string.dev_cu_import_failed_fmt, e.message ?: "")
                )
            }
        }
    }
}
