package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.generateTextCuFile
import java.io.File
import java.util.concurrent.CancellationException

// This file shows part of the class ImageQueueViewModel. This part holds the
// entry point that starts CU file generation from the queue and the suspending
// run that builds the CU file from the queued items.
//
// Members used here, declared in other parts:
//   private fun videoCostKey(item: QueueItem): String
//   private fun slotCapFor(tier: BLEConstants.GenTier, item: QueueItem?): VideoTiming.SlotCap
//   private fun showMessage(normal: String, detail: String)
//   private fun str(resId: Int, vararg args: Any): String
//   class QueueItem
class ImageQueueViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    // ── Queue ────────────────────────────────────────────────────────────────

    private val _queue = MutableLiveData<List<QueueItem>>(emptyList())

    private val _isImportedMode = MutableLiveData(false)
    private val _message = MutableLiveData<String>()
    private val _genTier = MutableLiveData<BLEConstants.GenTier>()
    val speedPct: LiveData<Int> = MutableLiveData()
    private val _imageCompress = MutableLiveData<Boolean>()

    fun generateCuFileNow() {
        // The queue is snapshotted here so edits made while generation runs don't change what is
        // built; a null or empty queue only shows a message.
        val queueSnapshot = _queue.value ?: run { _message.value = str(R.string.queue_empty); return }
        if (queueSnapshot.isEmpty()) { _message.value = str(R.string.queue_empty); return }
        // Imported mode never starts generation; it only reports that the imported file is ready.
        if (_isImportedMode.value == true) { _message.value = str(R.string.queue_imported_ready); return }
        val tier = _genTier.value ?: BLEConstants.GenTier.DEFAULT

        // The capacity check is skipped when there is no storage reply or the reported user area
        // is zero or less.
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
        GenerationController.start(
            application,
            genNotificationTitle,
            uploadCostKey,
            GenerationController.Owner.PHONE_QUEUE,
            GenerationController.Work { onProgress ->
                runGeneration(application, queueSnapshot, tier, onProgress)
            }
        )
    }

    private suspend fun runGeneration(
        context: Application,
        queueItems: List<QueueItem>,
        tier: BLEConstants.GenTier,
        onProgress: (Int) -> Unit
    ): CuFileGenerator.CuGenerationResult {
        val gifItems = queueItems.filter { it.type == "gif" }
        val videoItems = queueItems.filter { it.type == "video" }
        // A gif or video takes its own path only when it is the sole queue item; alongside
        // anything else it falls through to the mixed-media rejection.
        val singleGif = gifItems.size == 1 && queueItems.size == 1
        val singleVideo = videoItems.size == 1 && queueItems.size == 1

        // Temp files are only registered when the context is a CUSO4Application; otherwise this
        // callback does nothing.
        val register: (File) -> Unit = { f ->
            (context as? CUSO4Application)?.registerTempFile(f.absolutePath)
        }
        // Slot cap used by the single gif and single video paths.
        val slots = slotCapFor(tier, queueItems.singleOrNull()).slots

        return try {
            when {
                singleGif -> {
                    val item = gifItems[0]
                    CuFileGenerator.generateFromGif(context, item.uri, context.cacheDir, tier, item.speedPct, onProgress, register, slots)
                }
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
                        // A text item without text fails with an error result instead of producing
                        // an empty panel.
                        val text = queueItems[0].text
                            ?: return CuFileGenerator.CuGenerationResult(false, errorMessage = str(R.string.dev_gen_error_text_spec))
                        return generateTextCuFile(text, context.cacheDir, tier, onProgress)
                    }
                    // Images mixed with gif, video or text items are rejected.
                    CuFileGenerator.CuGenerationResult(false, errorMessage = str(R.string.dev_gen_error_mixed_media))
                }
                else -> {
                    // Queue order becomes frame order, and each item keeps its own delay.
                    val frames = queueItems.map { CuFileGenerator.FrameInfo(it.uri, it.displayName, it.delayMs) }
                    // Read when the run executes, not when generation was requested, so a later
                    // toggle still applies; unset means no compression.
                    val compress = _imageCompress.value ?: false
                    CuFileGenerator.generateFromUris(context, frames, context.cacheDir, tier, compress, onProgress, register)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a failed result; the error message may be null.
            CuFileGenerator.CuGenerationResult(false, errorMessage = e.message)
        }
    }

}
