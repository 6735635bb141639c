/*
 * Sends a new display name through the view model's client; nothing is returned.
 */
package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 設定暱稱 │ Set display name */
internal suspend fun setNicknameResult(viewModel: AccountViewModel, nickname: String) {
    AccountApi.setNickname(viewModel.client, nickname)
}
