package com.fenranix.cuso4__v1.ui.glasses

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.fenranix.cuso4__v1.glasses.GlassesAppendReject
import com.fenranix.cuso4__v1.glasses.GlassesAppendResult
import com.fenranix.cuso4__v1.glasses.GlassesQueuePort
import com.fenranix.cuso4__v1.viewmodel.ImageQueueViewModel
import java.io.File

/**
 * 眼镜端到图片队列的桥。
 *
 * 按需从 activity 取共享的 [ImageQueueViewModel]，把本地照片 File 经
 * [ImageQueueViewModel.appendGlassesPhoto] 入队；各调用出错时返回保守的默认值。
 */
class GlassesQueueBridge(private val activity: FragmentActivity) : GlassesQueuePort {

    /**
     * Looked up on each call instead of cached. ViewModelProvider returns the activity-scoped
     * instance, so every call reaches the same queue.
     */
    private fun vm(): ImageQueueViewModel =
        ViewModelProvider(activity)[ImageQueueViewModel::class.java]

    /**
     * Any thrown error reports 0, the same as for capacity.
     */
    override fun queueSize(): Int = runCatching { vm().glassesQueueSize() }.getOrDefault(0)

    override fun capacity(): Int = runCatching { vm().glassesCapacity() }.getOrDefault(0)

    /**
     * Failure reports true, which is the cautious answer.
     */
    override fun hasBlockingMaterial(): Boolean =
        runCatching { vm().glassesHasBlockingMaterial() }.getOrDefault(true) // 拿不准时按"有料"处理

    /**
     * If the append throws, onResult still gets IMAGE_FAILED, so the caller always hears back on
     * that path. The queue's LiveData is set on the main thread only, so a caller on another
     * thread (the extension's photo hand-off) is moved there.
     */
    override fun appendPhoto(file: File, delayMs: Long, clearQueue: Boolean, onResult: (GlassesAppendResult) -> Unit) = activity.runOnUiThread {
        runCatching {
            vm().appendGlassesPhoto(Uri.fromFile(file), delayMs, clearQueue, onResult)
        }.getOrElse { onResult(GlassesAppendResult.Rejected(GlassesAppendReject.IMAGE_FAILED)) }
    }

    /**
     * A thrown error reads as false.
     */
    override fun generate(): Boolean =
        runCatching { vm().glassesGenerate() }.getOrDefault(false)
}
