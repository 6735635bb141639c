/*
 * Lists scanned BLE devices. At bind time the adapter asks the caller's lambdas for the connected
 * MAC, the current verification result and developer mode. The row whose address matches the
 * connected MAC gets the result and a disabled connect button. Rows are diffed by address,
 * ignoring case.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.databinding.ItemDeviceBinding
import com.fenranix.cuso4__v1.util.DeviceVerifier

class DeviceAdapter(
  private val onConnectClick: (BLEClient.DeviceInfo) -> Unit,
  private val connectedMac: () -> String?,
  private val verifyResult: () -> DeviceVerifier.VerifyResult?,
  private val developerMode: () -> Boolean,
) : ListAdapter<BLEClient.DeviceInfo, DeviceViewHolder>(DeviceDiffCallback()) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
    val binding = ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return DeviceViewHolder(binding)
  }

  override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
    val item = getItem(position)
    val mac = connectedMac()
    // Calling equals with a null mac returns false, so when nothing is connected no row counts as
    // connected.
    val isConnected = item.device.address.equals(mac, ignoreCase = true)
    holder.bind(
      device = item,
      connected = isConnected,
      verifyResult = if (isConnected) verifyResult() else null,
      developerMode = developerMode(),
    )
    // Clicks on the connected row are dropped here as well as by the disabled button.
    holder.binding.btnConnect.setOnClickListener {
      if (!isConnected) onConnectClick(item)
    }
  }

  class DeviceDiffCallback : DiffUtil.ItemCallback<BLEClient.DeviceInfo>() {
    override fun areItemsTheSame(
      oldItem: BLEClient.DeviceInfo,
      newItem: BLEClient.DeviceInfo,
    ): Boolean = oldItem.device.address.equals(newItem.device.address, ignoreCase = true)

    /**
     * Connection state is not part of this comparison, so a change of connection alone does not
     * rebind a row through the diff.
     */
    override fun areContentsTheSame(
      oldItem: BLEClient.DeviceInfo,
      newItem: BLEClient.DeviceInfo,
    ): Boolean = oldItem == newItem
  }
}
