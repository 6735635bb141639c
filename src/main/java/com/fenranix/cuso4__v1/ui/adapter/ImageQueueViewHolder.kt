/*
 * Binds one row of the image queue and turns the user's edits to its delay and trim fields into
 * callbacks. The row's type decides which sections show: delay for "image", the speed label for
 * "gif" and "video", and trim fields only for "video". `bind` stores the delay and trim values it
 * was given in the `bound*` fields. `commitDelay` and `commitTrim` parse the text, compare the
 * result with those values, and only report real changes. A shared `isCommitting` flag stops a
 * second commit from starting while one is still running.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.graphics.Bitmap
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import com.fenranix.cuso4__v1.databinding.ItemImageThumbnailBinding
import java.util.Locale

/**
 * 图片队列行：缩略图、编号、类型、图片延迟、速度、视频裁剪与删除。
 */
class ImageQueueViewHolder(
    val binding: ItemImageThumbnailBinding,
) : RecyclerView.ViewHolder(binding.root) {

    /** 视频总时长 ms */
    private var videoDurationMs: Long = 0L

    fun bind(
        orderNumber: Int,
        type: String,
        typeLabel: String = type,
            delayMs: Long,
            /** 速度百分比，100=原速 */
            speedPct: Int,
        trimStartMs: Long,
        trimEndMs: Long,
        videoDurationMs: Long,
        thumbnail: Bitmap?,
        onDelayChanged: (Long) -> Unit,
        /** 裁剪边界变更（起止 ms） */
        onTrimChanged: (Long, Long) -> Unit,
        onDeleteClick: () -> Unit,
        onItemClick: () -> Unit,
    ) {
        binding.tvOrderNumber.text = orderNumber.toString()
        binding.tvImageType.text = typeLabel

        // Any other type string, such as "imported", matches none of these flags, so it shows no
        // delay, speed or trim section.
        val isImage = type == "image"
        val showSpeed = type == "gif" ||
            type == "video"
        val isVideo = type == "video"

        // ── 互斥显隐：图片 ↔ 延迟，gif/video ↔ 速度，视频 ↔ 裁剪 ──
        binding.layoutDelay.visibility =
            if (isImage) View.VISIBLE else View.GONE
        binding.layoutSpeed.visibility =
            if (showSpeed) View.VISIBLE else View.GONE
        binding.layoutTrim.visibility =
            if (isVideo) View.VISIBLE else View.GONE

        // ── 填充数据 ──
        binding.etDelayMs.setText(
            String.format(Locale.US, "%d", delayMs)
        )
        binding.etDelayMs.isEnabled = isImage
        // Passing 150 shows "1.5X" and passing 100 shows "1.0X".
        bindSpeed(speedPct)

        // 裁剪输入框：毫秒→秒（一位小数），0 时不预填
        binding.etTrimStart.setText(
            if (trimStartMs > 0) secondsText(trimStartMs) else ""
        )
        binding.etTrimEnd.setText(
            if (trimEndMs > 0) secondsText(trimEndMs) else ""
        )
        // The holder is reused for other rows, so these baselines must be reset on every bind.
        // Otherwise a commit would compare against a different row's delay or trim values.
        this.videoDurationMs = videoDurationMs
        boundTrimStartMs = trimStartMs
        boundTrimEndMs = trimEndMs
        boundDelayMs = delayMs

        bindThumbnail(thumbnail)

        // ── 延迟输入（编辑器动作 + 焦点丢失）──
        binding.etDelayMs.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The bind-time delayMs is the fallback for blank or invalid input.
                commitDelay(delayMs, isImage, onDelayChanged)
                // Clearing focus fires the focus-loss listener, which commits again. That second
                // commit finds the value equal to `boundDelayMs`, so the callback is not called
                // twice.
                binding.etDelayMs.clearFocus()
                true
            } else false
        }
        binding.etDelayMs.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) commitDelay(delayMs, isImage, onDelayChanged)
        }

        // ── 裁剪输入 ──
        val commitTrimAction: () -> Unit = {
            commitTrim(isVideo, onTrimChanged)
        }
        binding.etTrimStart.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitTrimAction(); binding.etTrimStart.clearFocus(); true
            } else false
        }
        binding.etTrimEnd.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitTrimAction(); binding.etTrimEnd.clearFocus(); true
            } else false
        }
        binding.etTrimStart.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) commitTrimAction()
        }
        binding.etTrimEnd.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) commitTrimAction()
        }

        // ── 整行点击：先清除各输入框焦点 ──
        binding.root.setOnClickListener {
            // Clearing focus first runs any pending focus-loss commits, so edits are reported
            // before `onItemClick` runs.
            binding.etDelayMs.clearFocus()
            binding.etTrimStart.clearFocus()
            binding.etTrimEnd.clearFocus()
            onItemClick()
        }

        // Only the "imported" type disables deletion; every other type keeps the button enabled.
        binding.btnDelete.isEnabled = type != "imported"
        binding.btnDelete.setOnClickListener { onDeleteClick() }
    }

    /** 更新速度标签 */
    fun bindSpeed(speedPct: Int) {
        binding.tvSpeedValue.text = String.format(Locale.US, "%.1fX", speedPct / 100f)
    }

    /** 仅更新缩略图 */
    fun bindThumbnail(bitmap: Bitmap?) {
        if (bitmap != null) {
            binding.ivThumbnail.setImageBitmap(bitmap)
        } else {
            // A null bitmap falls back to the platform gallery icon, so a recycled row never keeps
            // the previous row's bitmap.
            binding.ivThumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
        }
    }

    /** ms → 秒（一位小数） */
    private fun secondsText(ms: Long): String =
        String.format(Locale.US, "%.1f", ms / 1000.0)

    /** 50ms~3600s，非法值回退原 delay */
    private fun commitDelay(defaultDelay: Long, editable: Boolean, onDelayChanged: (Long) -> Unit) {
        if (!editable || isCommitting) return
        isCommitting = true
        try {
            val parsed = binding.etDelayMs.text.toString().toLongOrNull()
            // Text that is not an integer (blank or "1.5") falls back to `defaultDelay`. The
            // result is clamped to 50..3600000, so "20" becomes 50 and "9000000" becomes 3600000.
            val coerced = (parsed ?: defaultDelay).coerceIn(50L, maxDelayMs)
            // A value equal to the last committed delay writes nothing back and skips the callback.
            if (coerced == boundDelayMs) return
            boundDelayMs = coerced
            // Writing the clamped value back makes the field show what was committed, for example
            // "20" is replaced by "50".
            binding.etDelayMs.setText(String.format(Locale.US, "%d", coerced))
            onDelayChanged(coerced)
        } finally {
            isCommitting = false
        }
    }

    /**
     * 提交裁剪：起止均为秒（一位小数）。
     * 非法/空 → 0（不裁剪）。
     */
    private fun commitTrim(editable: Boolean, onTrimChanged: (Long, Long) -> Unit) {
        if (!editable || isCommitting) return
        isCommitting = true
        try {
            val startSec = binding.etTrimStart.text.toString().trim().toDoubleOrNull()
            val endSec = binding.etTrimEnd.text.toString().trim().toDoubleOrNull()
            // Seconds become milliseconds, so "2.5" gives 2500. A negative, zero, blank or
            // unparsable entry gives 0.
            val startMs = if (startSec != null && startSec > 0.0) (startSec * 1000).toLong() else 0L
            val endMs = if (endSec != null && endSec > 0.0) (endSec * 1000).toLong() else 0L
            // If both values match the last committed pair, nothing is reported.
            if (startMs == boundTrimStartMs && endMs == boundTrimEndMs) return
            boundTrimStartMs = startMs
            boundTrimEndMs = endMs
            onTrimChanged(startMs, endMs)
        } finally {
            isCommitting = false
        }
    }

    /**
     * This flag is shared by `commitDelay` and `commitTrim` and is reset in their `finally`
     * blocks.
     */
    private var isCommitting = false
    private var boundTrimStartMs: Long = 0L
    private var boundTrimEndMs: Long = 0L
    private var boundDelayMs: Long = 0L
    private val maxDelayMs: Long = 3_600_000L // 3600 秒
}
