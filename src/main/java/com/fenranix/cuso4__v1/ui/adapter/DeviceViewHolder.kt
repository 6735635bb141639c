/*
 * Binds one scanned-device row. In developer mode it shows the serial, RSSI, flash and
 * verification lines. Otherwise those views are hidden and their text is cleared, so a recycled
 * row carries no stale text. The connect button is relabeled and disabled for the connected
 * device.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.databinding.ItemDeviceBinding
import com.fenranix.cuso4__v1.ui.VerifyState
import com.fenranix.cuso4__v1.util.DeviceVerifier

class DeviceViewHolder(val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root) {

  fun bind(
    device: BLEClient.DeviceInfo,
    connected: Boolean,
    verifyResult: DeviceVerifier.VerifyResult?,
    developerMode: Boolean,
  ) {
    val context = binding.root.context

    binding.tvDeviceName.text = device.name
    binding.tvDeviceSerial.visibility = if (developerMode) View.VISIBLE else View.GONE
    binding.tvDeviceRssi.visibility = if (developerMode) View.VISIBLE else View.GONE
    binding.tvDeviceFlash.visibility = if (developerMode) View.VISIBLE else View.GONE
    binding.tvDeviceVerify.visibility = if (developerMode) View.VISIBLE else View.GONE
    if (developerMode) {
      // A connected device with a result shows the verified displaySn. Otherwise the row shows the
      // serial that broadcastSnOf parses from the advertised name, and falls back to the raw
      // serial field when that is null.
      binding.tvDeviceSerial.text = if (connected && verifyResult != null) {
        context.getString(R.string.device_sn_fmt, verifyResult.displaySn)
      } else {
        val preConnectSn = DeviceVerifier.broadcastSnOf(device.name)
        if (preConnectSn != null) context.getString(R.string.device_sn_fmt, preConnectSn) else device.serial
      }
      binding.tvDeviceSerial.paint.isFakeBoldText = connected
      binding.tvDeviceFlash.text = if (connected) {
        // A connected device without a result passes 0, so flashText returns the placeholder.
        VerifyState.flashText(context, verifyResult?.displayFlashTotalBytes ?: 0L)
      } else {
        ""
      }
      // Unconnected rows pass null, so textRes returns the pending text.
      binding.tvDeviceVerify.text = context.getString(
        R.string.verify_state_fmt,
        context.getString(VerifyState.textRes(if (connected) verifyResult else null)),
      )
      binding.tvDeviceRssi.text = "${device.rssi} dBm"
    } else {
      binding.tvDeviceSerial.text = ""
      // Bold is reset because a recycled holder may previously have shown the connected row.
      binding.tvDeviceSerial.paint.isFakeBoldText = false
      binding.tvDeviceFlash.text = ""
      binding.tvDeviceVerify.text = ""
      binding.tvDeviceRssi.text = ""
    }
    binding.btnConnect.text = context.getString(if (connected) R.string.connected else R.string.action_connect)
    binding.btnConnect.isEnabled = !connected
  }
}
