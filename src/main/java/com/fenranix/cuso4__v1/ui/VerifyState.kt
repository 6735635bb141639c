/*
 * Turns verification results and flash sizes into display text that is shared by the device list
 * and the bound-device cards; both functions are stateless.
 */
package com.fenranix.cuso4__v1.ui

import android.content.Context

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.util.DeviceVerifier

/**
 * 校验结果的纯展示语义，设备列表与已绑定设备卡片共用。
 */
object VerifyState {

  /**
   * A failed check takes priority over online state, so a result with passed false and online
   * FAILED shows the attention text.
   */
  fun textRes(result: DeviceVerifier.VerifyResult?): Int = when {
    result == null -> R.string.verify_pending
    !result.passed -> R.string.verify_attention
    result.online == DeviceVerifier.OnlineState.FAILED -> R.string.verify_net_failed
    result.online == DeviceVerifier.OnlineState.NOT_CONFIGURED -> R.string.verify_skipped
    else -> R.string.verify_pass
  }

  /**
   * 设备闪存展示字符串。
   * - 设备上报容量 → 按 MB 格式化；
   * - 设备未上报 / 0 → 返回占位符。
   */
  fun flashText(context: Context, flashTotalBytes: Long): String {
    // 未上报容量一律显示占位符，不编造默认闪存规格
    if (flashTotalBytes <= 0L) return context.getString(R.string.budget_placeholder)
    // Divides by 1,048,576, so 2,097,152 bytes gives 2.0.
    val mb = flashTotalBytes / 1_048_576.0
    return context.getString(R.string.device_flash_fmt, mb)
  }
}
