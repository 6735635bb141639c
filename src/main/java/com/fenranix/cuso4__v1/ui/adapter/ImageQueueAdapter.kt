/*
 * Shows the processing queue of images, GIFs, videos and text items as thumbnail rows in a
 * RecyclerView. The owner pushes snapshots through submitList, which either skips rebinding,
 * rebinds everything, or sends a payload so only part of a row refreshes. Row edits go back out
 * through the constructor callbacks as row indexes. Thumbnails come from thumbnailFor: text items
 * are rendered and cached, videos come from the injected provider, and other items are loaded from
 * their Uri.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.ItemImageThumbnailBinding
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.TextRenderer
import com.fenranix.cuso4__v1.util.TextSpec
import com.fenranix.cuso4__v1.viewmodel.ImageQueueViewModel

/**
 * The position-based callbacks receive the index captured when the row was last fully bound.
 */
class ImageQueueAdapter(
    private val context: Context,
    private val onDeleteClick: (Int) -> Unit,
    private val onDelayChanged: (Int, Long) -> Unit,
    private val onTrimChanged: (Int, Long, Long) -> Unit,
    private val onItemClick: (Int) -> Unit,
    private val videoDurationMsProvider: (() -> Long)? = null,
    private val videoThumbnailProvider: ((Uri, Int) -> Bitmap?)? = null,
    private val onVideoThumbnailMissing: ((Uri, Int) -> Unit)? = null
) : RecyclerView.Adapter<ImageQueueViewHolder>() {

    /**
     * Holds the last submitted snapshot, and every bind reads from it. It must always match what
     * the RecyclerView was last told about.
     */
    private var items = listOf<ImageQueueViewModel.QueueItem>()
    /**
     * This is set only while the adapter is attached, so focus clearing, posting and
     * previewSpeedText do nothing when it is null.
     */
    private var recyclerView: RecyclerView? = null

    fun submitList(newItems: List<ImageQueueViewModel.QueueItem>) {
        val oldItems = items
        // This must run before items is reassigned, because isSameVisibleContent compares against
        // the current items field.
        val sameContent = isSameVisibleContent(newItems)
        val wholeQueueChanged = !sameContent && isWholeQueueChanged(oldItems, newItems)
        items = newItems
        // Changes only to delayMs or speedPct count as the same content. For example, editing one
        // delay from 1000 to 1500 just stores the new list without rebinding, so a focused field
        // is not disturbed.
        if (sameContent) return
        if (wholeQueueChanged) {
            val rv = recyclerView
            // Clears focus before a full rebind so a focused row view does not hold on to a stale
            // value.
            rv?.findFocus()?.clearFocus()
            // RecyclerView throws if it is notified during a layout pass, so in that case the
            // refresh is deferred to the next message.
            if (rv != null && rv.isComputingLayout) {
                rv.post { notifyDataSetChanged() }
            } else {
                notifyDataSetChanged()
            }
            return
        }

        for (position in newItems.indices) {
            val old = oldItems[position]
            val item = newItems[position]
            if (old.speedPct != item.speedPct) {
                notifyItemChanged(position, PAYLOAD_SPEED)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Returns true when the size and, at each index, the uri, type, displayName and trim bounds
     * all match. delayMs and speedPct are deliberately left out.
     */
    private fun isSameVisibleContent(newItems: List<ImageQueueViewModel.QueueItem>): Boolean {
        if (newItems.size != items.size) return false
        return items.indices.all { index ->
            val old = items[index]
            val item = newItems[index]
            old.uri == item.uri &&
                old.type == item.type &&
                old.displayName == item.displayName &&
                old.trimStartMs == item.trimStartMs &&
                old.trimEndMs == item.trimEndMs
        }
    }

    /**
     * Unlike isSameVisibleContent, this also treats a delayMs difference as a change.
     */
    private fun isWholeQueueChanged(
        oldItems: List<ImageQueueViewModel.QueueItem>,
        newItems: List<ImageQueueViewModel.QueueItem>
    ): Boolean {
        if (oldItems.size != newItems.size) return true
        return oldItems.indices.any { index ->
            val old = oldItems[index]
            val item = newItems[index]
            old.uri != item.uri ||
                old.type != item.type ||
                old.displayName != item.displayName ||
                old.delayMs != item.delayMs ||
                old.trimStartMs != item.trimStartMs ||
                old.trimEndMs != item.trimEndMs
        }
    }

    fun getItemAt(position: Int): ImageQueueViewModel.QueueItem? {
        return items.getOrNull(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageQueueViewHolder {
        val binding = ItemImageThumbnailBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ImageQueueViewHolder(binding)
    }

    /**
     * An empty payload list means a full bind. Each unknown payload also triggers a full bind,
     * once per payload.
     */
    override fun onBindViewHolder(
        holder: ImageQueueViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        val item = items[position]
        payloads.forEach { payload ->
            when (payload) {
                PAYLOAD_SPEED -> holder.bindSpeed(item.speedPct)
                PAYLOAD_THUMBNAIL -> holder.bindThumbnail(thumbnailFor(item))
                else -> onBindViewHolder(holder, position)
            }
        }
    }

    override fun onBindViewHolder(holder: ImageQueueViewHolder, position: Int) {
        val item = items[position]
        holder.bind(
            orderNumber = position + 1,
            type = item.type,
            typeLabel = if (item.type == TYPE_TEXT) context.getString(R.string.tab_text) else item.type,
            delayMs = item.delayMs,
            speedPct = item.speedPct,
            trimStartMs = item.trimStartMs,
            trimEndMs = item.trimEndMs,
            videoDurationMs = videoDurationMsProvider?.invoke() ?: 0L,
            thumbnail = thumbnailFor(item),
            onDelayChanged = { delay -> onDelayChanged(position, delay) },
            onTrimChanged = { start, end -> onTrimChanged(position, start, end) },
            onDeleteClick = { onDeleteClick(position) },
            onItemClick = { onItemClick(position) }
        )
    }

    override fun getItemCount() = items.size

    /**
     * Refreshes only the first video row, and only its thumbnail, using the payload path.
     */
    fun notifyVideoThumbnail() {
        val videoPosition = items.indexOfFirst { it.type == "video" }
        if (videoPosition >= 0) {
            notifyItemChanged(videoPosition, PAYLOAD_THUMBNAIL)
        }
    }

    /** Updates the speed label of visible GIF and video rows. */
    fun previewSpeedText(pct: Int) {
        // Updates the attached row views directly and leaves items unchanged. A later full bind
        // therefore shows item.speedPct again.
        val rv = recyclerView ?: return
        for (i in 0 until rv.childCount) {
            val holder = rv.getChildViewHolder(rv.getChildAt(i)) as? ImageQueueViewHolder
                ?: continue
            val pos = holder.bindingAdapterPosition
            // Rows that are pending removal or an adapter update have no position and are skipped.
            if (pos == RecyclerView.NO_POSITION) continue
            val item = items.getOrNull(pos) ?: continue
            if (item.type == "gif" || item.type == "video") {
                holder.bindSpeed(pct)
            }
        }
    }

    /**
     * Caches text thumbnails keyed by TextSpec, so equal specs reuse one bitmap for as long as the
     * adapter lives.
     */
    private val textThumbnails = HashMap<TextSpec, Bitmap>(2)

    private fun thumbnailFor(item: ImageQueueViewModel.QueueItem): Bitmap? {
        if (item.type == TYPE_TEXT) {
            val spec = item.text ?: return null
            // getOrPut is inline, so a render failure returns null from thumbnailFor before
            // anything is stored. The next bind then tries again.
            return textThumbnails.getOrPut(spec) {
                runCatching {
                    // use closes the renderer even if thumbnailBitmap throws.
                    TextRenderer(spec).use { it.thumbnailBitmap(thumbnailSize) }
                }.getOrNull() ?: return null
            }
        }
        // Non-text items with an empty Uri get no thumbnail.
        if (item.uri == Uri.EMPTY) return null
        if (item.type == "video") {
            // A null result is reported through onVideoThumbnailMissing. notifyVideoThumbnail can
            // then rebind that row's thumbnail.
            return videoThumbnailProvider?.invoke(item.uri, thumbnailSize).also { bitmap ->
                if (bitmap == null) onVideoThumbnailMissing?.invoke(item.uri, thumbnailSize)
            }
        }
        return ImageProcessor.loadThumbnail(context, item.uri, thumbnailSize)
    }

    /**
     * Sets the size that every thumbnail source is asked for. It is read only at bind time, after
     * construction, so declaring it after thumbnailFor is fine.
     */
    private val thumbnailSize = 360

    companion object {
        /**
         * The payload values are compared with equals in onBindViewHolder, so each one must stay
         * distinct.
         */
        const val PAYLOAD_SPEED = "speed"
        const val PAYLOAD_THUMBNAIL = "thumbnail"
        const val TYPE_TEXT = "text"
    }
}
