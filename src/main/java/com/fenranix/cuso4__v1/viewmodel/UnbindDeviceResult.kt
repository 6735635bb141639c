/*
 * Asks the device API to unbind the device with serial number sn.
 */
package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.DeviceApi

/** 解綁裝置 │ Unbind a device */
internal suspend fun unbindDeviceResult(viewModel: AccountViewModel, sn: Long) {
    DeviceApi.unbind(viewModel.client, sn)
}
