package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.DeviceApi

/** 認領裝置：以 [sn] 與 [flashTotal] 向後端認領 │ Claim a device by serial number and flash total */
internal suspend fun claimDeviceResult(viewModel: AccountViewModel, sn: Long, flashTotal: Long): DeviceApi.ClaimResult =
    DeviceApi.claim(viewModel.client, sn, flashTotal)
