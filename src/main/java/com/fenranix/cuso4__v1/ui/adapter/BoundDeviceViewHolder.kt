/*
 * Fills one bound-device row: the serial line, developer-only capacity and firmware meta, the bind
 * time, a weak-proof notice and the unbind button. DeveloperMode.isEnabled is read on each bind,
 * so a mode change shows only after the rows are bound again.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.ItemBoundDeviceBinding
import com.fenranix.cuso4__v1.net.DeviceApi
import com.fenranix.cuso4__v1.ui.VerifyState
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.DeviceCapacity

class BoundDeviceViewHolder(
  private val binding: ItemBoundDeviceBinding,
) : RecyclerView.ViewHolder(binding.root) {

  fun bind(
    device: DeviceApi.BoundDevice,
    formatTime: (Long) -> String,
    onUnbind: (DeviceApi.BoundDevice) -> Unit,
  ) {
    val context = binding.root.context
    val developerMode = DeveloperMode.isEnabled()
    val sn = device.sn
    binding.tvBoundSn.text = if (developerMode) {
      context.getString(R.string.device_sn_fmt, sn)
    } else {
      // Outside developer mode only the last four decimal digits of sn are shown, so 12345678
      // gives 5678.
      context.getString(R.string.device_tail_fmt, (sn % TAIL_MODULUS).toInt())
    }

    val meta = mutableListOf<String>()
    // Entries are added only when present, so meta can hold zero, one or two items and the line is
    // hidden when it is empty.
    capacityBytesOf(device)?.let { meta.add(VerifyState.flashText(context, it)) }
    device.fwVer?.let { meta.add(context.getString(R.string.fw_version_format, it)) }
    binding.tvBoundMeta.apply {
      visibility = if (developerMode && meta.isNotEmpty()) View.VISIBLE else View.GONE
    }
    binding.tvBoundMeta.text = if (developerMode) meta.joinToString(META_SEPARATOR) else ""
    val boundAtSec = device.boundAtSec
    binding.tvBoundAt.apply {
      // A bind time of zero or less hides the line and clears its text.
      visibility = if (boundAtSec <= 0L) View.GONE else View.VISIBLE
    }
    binding.tvBoundAt.text = if (boundAtSec > 0L) {
      context.getString(R.string.devices_bound_at_fmt, formatTime(boundAtSec))
    } else {
      ""
    }
    binding.tvBoundProof.apply {
      visibility = if (device.weakProof) View.VISIBLE else View.GONE
    }
    binding.tvBoundProof.setText(R.string.devices_proof_weak)

    // The listener is set again on every bind with this call's device, so a recycled holder
    // unbinds the item it currently shows.
    binding.btnUnbind.setOnClickListener { onUnbind(device) }
  }

  private fun capacityBytesOf(device: DeviceApi.BoundDevice): Long? =
    DeviceCapacity.displayBytes(device.flashBytes, device.modelCode)

  private companion object {
    const val META_SEPARATOR = " · "
    const val TAIL_MODULUS = 10_000L
  }
}
