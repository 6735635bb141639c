/*
 * Renders decoded CuDecoder records as a frame list and tracks one highlighted row. submit
 * replaces the list and clears the highlight, and setCurrentIndex moves it. onBindViewHolder
 * compares each position with currentIndex to choose the text color and weight. Clicks report the
 * record's own index, not the adapter position.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.ItemCuFrameBinding
import com.fenranix.cuso4__v1.util.CuDecoder
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.google.android.material.color.MaterialColors

/**
 * 预览页 `.cu` 帧列表：开发者模式下每行展示帧序/延时/帧类型，否则只展示帧序；点击行回调 [onFrameClick]。
 * 数据通过 [submit] 重置；[setCurrentIndex] 只刷新发生变化的两行。
 */
class FrameListAdapter(
  private val onFrameClick: (Int) -> Unit,
) : RecyclerView.Adapter<FrameListAdapter.Holder>() {

  private var records: List<CuDecoder.Record> = emptyList()
  /**
   * -1 means no row is highlighted; any value outside records leaves every row unselected.
   */
  private var currentIndex = -1

  fun submit(newRecords: List<CuDecoder.Record>) {
    records = newRecords
    currentIndex = -1
    // Every row is rebound, because the new list can differ in both length and content.
    notifyDataSetChanged()
  }

  fun setCurrentIndex(index: Int) {
    if (index == currentIndex) return
    val prev = currentIndex
    currentIndex = index
    // Indices outside the list are skipped. Moving from -1 to 3 rebinds only row 3, and moving
    // from 3 to 7 in a five-row list rebinds only row 3.
    if (prev in records.indices) notifyItemChanged(prev)
    if (currentIndex in records.indices) notifyItemChanged(currentIndex)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    val binding = ItemCuFrameBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return Holder(binding)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    holder.bind(records[position], position == currentIndex, onFrameClick)
  }

  override fun getItemCount(): Int = records.size

  class Holder(private val binding: ItemCuFrameBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(record: CuDecoder.Record, selected: Boolean, onClick: (Int) -> Unit) {
      val context = binding.root.context
      if (!DeveloperMode.isEnabled()) {
        // Labels are 1-based, so record index 0 shows as frame 1.
        binding.root.text = context.getString(R.string.preview_frame_row_short, record.index + 1)
      } else {
        // Kind codes 2, 3 and 4 get their own labels; any other value falls back to the full-frame
        // label.
        val kindRes = when (record.kind) {
          2 -> R.string.preview_kind_delta
          3 -> R.string.preview_kind_420
          4 -> R.string.preview_kind_v3
          else -> R.string.preview_kind_full
        }
        val kindLabel = context.getString(kindRes)
        binding.root.text = context.getString(
          R.string.preview_frame_row,
          record.index + 1,
          record.delayMs,
          kindLabel,
        )
      }
      binding.root.setTextColor(
        MaterialColors.getColor(
          binding.root,
          if (selected) com.google.android.material.R.attr.colorPrimary
          else com.google.android.material.R.attr.colorOnSurface,
        ),
      )
      binding.root.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
      binding.root.setOnClickListener { onClick(record.index) }
    }
  }
}
