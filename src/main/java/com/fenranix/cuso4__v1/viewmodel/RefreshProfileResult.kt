package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 重抓使用者資料 */
internal suspend fun refreshProfileResult(viewModel: AccountViewModel): AccountApi.Profile? =
    AccountApi.profile(viewModel.client)
