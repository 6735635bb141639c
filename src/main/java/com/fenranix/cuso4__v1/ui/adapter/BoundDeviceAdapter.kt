/*
 * Shows bound devices in a RecyclerView. ListAdapter diffs each submitted list with DiffCallback,
 * and BoundDeviceViewHolder binds every row with the time formatter and the unbind callback held
 * here.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.fenranix.cuso4__v1.databinding.ItemBoundDeviceBinding
import com.fenranix.cuso4__v1.net.DeviceApi

class BoundDeviceAdapter(
  private val onUnbind: (DeviceApi.BoundDevice) -> Unit,
  private val formatTime: (Long) -> String,
) : ListAdapter<DeviceApi.BoundDevice, BoundDeviceViewHolder>(DiffCallback()) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoundDeviceViewHolder {
    val binding = ItemBoundDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return BoundDeviceViewHolder(binding)
  }

  override fun onBindViewHolder(holder: BoundDeviceViewHolder, position: Int) {
    holder.bind(getItem(position), formatTime, onUnbind)
  }

  /**
   * Rows are matched by serial number, so a new list that changes fields for the same sn updates
   * that row in place; contents are compared with BoundDevice equality.
   */
  class DiffCallback : DiffUtil.ItemCallback<DeviceApi.BoundDevice>() {
    override fun areItemsTheSame(
      oldItem: DeviceApi.BoundDevice,
      newItem: DeviceApi.BoundDevice,
    ): Boolean = oldItem.sn == newItem.sn

    override fun areContentsTheSame(
      oldItem: DeviceApi.BoundDevice,
      newItem: DeviceApi.BoundDevice,
    ): Boolean = oldItem == newItem
  }
}
