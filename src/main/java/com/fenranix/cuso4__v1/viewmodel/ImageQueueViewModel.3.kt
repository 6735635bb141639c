package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.VideoSource
import com.fenranix.cuso4__v1.util.VideoTimeline
import com.fenranix.cuso4__v1.util.VideoTiming
import java.util.Locale
import kotlinx.coroutines.launch

class ImageQueueViewModel(private val app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "ImageQueueViewModel"
    }

    private var generatedSpeedPct: Int? = null
    private var generatedTierCode: Int? = null
    private var generatedVideoKey: String? = null
    private var gifTiming: CuFileGenerator.GifTiming? = null
    private var videoInfo: VideoSource.VideoInfo? = null
    private var videoTable: VideoTimeline.Table? = null
    private var videoTableBytesVerified = false
    private var videoTableTierBytes = 0L
    internal val _queue = MutableLiveData<List<QueueItem>>(emptyList())
    private val _isProcessing: MutableLiveData<Boolean>
    private val _isImportedMode: MutableLiveData<Boolean>
    private val _generationResult: MutableLiveData<CuFileGenerator.CuGenerationResult>
    private val _message: MutableLiveData<String>
    val message: LiveData<String>
    private val _messageDetail: MutableLiveData<MessageDetail>
    private val _genTier: MutableLiveData<BLEConstants.GenTier>
    private val _speedPct: MutableLiveData<Int>
    private val _needRegenerate: MutableLiveData<Boolean>
    private var videoTableFloorBytes = 0

    private fun formatDuration(ms: Long): String = VideoTimeline.formatPlayback(ms)

    /**
     * 视频帧延时表：采样时间戳（[VideoSource.VideoInfo.sampleTimesUs] 按修剪过滤）经
     * [VideoTiming.frameDelays] 差分得帧延时；无时间戳时回退均匀帧率。
     */
    private fun delaysFor(info: VideoSource.VideoInfo, trim: VideoTiming.Trim): List<Long> {
        val sampleTimes = VideoTiming.samplesIn(info.sampleTimesUs, trim)
        // An empty filtered sample list falls back to uniform delays.
        return if (sampleTimes.isNotEmpty())
            VideoTiming.frameDelays(sampleTimes, trim).toList()
        else
            VideoTiming.uniformDelays(trim).toList()
    }

    /**
     * 该素材实测的每帧字节数下限（读 [QueueItem.probe]）；无探测结果或值不为正时返 null。
     */
    private fun measuredFloorOf(item: QueueItem?): Int? {
        // Zero or negative byte counts are treated as no measurement.
        val pf = item?.probe?.perFrameBytes ?: return null
        return if (pf > 0) pf else null
    }

    /**
     * 视频生成成本键：uri + 视频时长（按档位区分由 [generationMsPerFrame] 传入档位 code）。
     */
    private fun videoCostKey(item: QueueItem): String {
        val info = videoInfo
        // Duration falls back to 0 when no video info is loaded; the tier is applied separately by
        // the caller.
        return "video|${item.uri}|${info?.durationMs ?: 0}"
    }

    private fun generationCostKey(item: QueueItem?): String? = when {
        item == null -> null
        item.type == "video" -> videoCostKey(item)
        item.type == "gif" -> "gif|${item.uri}"
        else -> null
    }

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
        val cap = slotCapFor(tier, item)
        val ms = generationMsPerFrame(item, tier)
        // A missing probe becomes 0 here, and that 0 is used both in the reuse check and as the
        // build floor.
        val measured = measuredFloorOf(item) ?: 0
        val verified = item.probe?.measured == true
        videoTable?.let {
            // The table is reused only if every input still matches. Slot count and ms per frame
            // are checked on the table itself; tier bytes, floor bytes and the verified flag live
            // in the separate fields below.
            if (it.coversTrim(trim.startMs, trim.endMs) && videoTableTierBytes == tier.userBytes
                && it.maxSlots == cap.slots && it.msPerFrame == ms
                && videoTableFloorBytes == measured && videoTableBytesVerified == verified)
                return it
        }
        val t = VideoTimeline.build(
            delaysFor(info, trim), trim, tier.userBytes, cap.slots,
            msPerFrame = ms, floorBytes = measured, bytesVerified = verified
        )
        // Keep these four writes together; the reuse check above compares against them, so
        // updating only some would hand back a table built for other inputs.
        videoTable = t
        videoTableTierBytes = tier.userBytes
        videoTableFloorBytes = measured
        videoTableBytesVerified = verified
        return t
    }

    /**
     * Locale.US keeps a dot as decimal separator: 1500 ms gives "1.5s".
     */
    private fun formatSeconds(ms: Long): String = String.format(Locale.US, "%.1fs", ms / 1000.0)

    /** 待生成判定：成图后参数变了 → [_needRegenerate] 置 true 并提示；导入模式不适用。 */
    private fun markStaleIfGenerated() {
        val res = _generationResult.value
        // Applies only after a successful run that produced a file; imported mode never goes
        // stale.
        if (res == null || !res.success || res.file == null || _isImportedMode.value == true) return
        // A missing current tier counts as code 0, so any recorded nonzero code will compare as
        // stale.
        val tierStale = generatedTierCode != null && generatedTierCode != (_genTier.value?.code ?: 0)
        val speedStale = isTimedMode() && generatedSpeedPct != null && generatedSpeedPct != (_speedPct.value ?: 0)
        val videoStale = isVideoMode() && generatedVideoKey != null && generatedVideoKey != videoKey()
        val stale = tierStale || speedStale || videoStale
        // Only a change of state is written, so the hint appears once when parameters first go
        // stale, not on every later edit.
        if (stale != (_needRegenerate.value == true)) {
            _needRegenerate.value = stale
            if (stale) _message.value = app.getString(R.string.need_regenerate_hint)
        }
    }

    /** 消息展示后清空，避免重复显示。 */
    fun onMessageShown() { if (_message.value?.isNotEmpty() == true) _message.value = "" }

    private fun showMessage(normal: String, detail: String? = null) {
        _message.value = normal
        _messageDetail.value = MessageDetail(normal, detail ?: "")
    }

    private fun str(resId: Int, vararg args: Any): String = app.getString(resId, *args)

    /** 记录成图时的参数，供 [markStaleIfGenerated] 比较。 */
    private fun markGenerated(tierCode: Int? = null) {
        // An explicit tier code takes precedence over the currently selected tier.
        generatedTierCode = tierCode ?: _genTier.value?.code
        generatedSpeedPct = _speedPct.value
        generatedVideoKey = videoKey()
        _needRegenerate.value = false
    }

    /** 视频参数键：视频时长 + 第一个视频的修剪区间（无视频返 null）。 */
    private fun videoKey(): String? {
        val q = _queue.value ?: return null
        val v = q.firstOrNull { it.type == "video" } ?: return null
        // For example, duration 12000 with trim 500 to 8000 gives "12000|500|8000".
        return "${videoInfo?.durationMs ?: 0}|${v.trimStartMs}|${v.trimEndMs}"
    }

    // ── 图片添加 ─────────────────────────────────────────────────

    /**
     * 批量添加图片：逐张裁剪并缓存后加入队列。
     */
    fun addImages(uris: List<Uri>) {
        // Runs before the imported-mode check, so generation is cancelled even when the add is
        // refused.
        cancelGeneration("换图片素材")
        if (_isImportedMode.value == true) {   // 导入模式只读
            _message.value = str(R.string.queue_import_readonly_image)
            return
        }
        _isProcessing.value = true
        viewModelScope.launch {
            try {
                // Works on a copy, so if anything below throws, the queue keeps its previous
                // contents.
                val list = _queue.value?.toMutableList() ?: mutableListOf()

                // 定时素材（GIF/视频）不与图片混排：加入图片时清空
                if (list.any { isTimedType(it.type) }) {
                    list.clear()
                    _message.value = str(R.string.queue_cleared_timed)
                }
                // 文字素材同样不与图片混排
                if (list.any { it.type == "text" }) {
                    list.clear()
                    _message.value = str(R.string.queue_cleared_text)
                }

                // A failed image is skipped and the batch continues; with several failures only
                // the last message remains.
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

                // Written even when every image failed, so a list cleared above ends up as an
                // empty queue.
                _queue.value = list
                gifTiming = null               // 非动图，清 GIF 时间表
                videoInfo = null; resetVideoCaches()
                refreshSpeedNote()             // 素材类型变 → 速率提示 UI 刷新
                saveQueue()
                markStaleIfGenerated()         // 已成图后被改动 → 待生成
            } catch (e: Exception) {
                Log.w(TAG, "批量添加图片出错", e)
                showMessage(
                    app.getString(R.string.image_process_failed),
                    str(R.string.dev_image_process_error_fmt, e.javaClass.simpleName, e.message ?: "")
                )
            } finally {
                // Reset in finally so an exception cannot leave the processing flag stuck on.
                _isProcessing.value = false
            }
        }
    }

}
