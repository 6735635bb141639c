/*
 * Submits the new email address and its verification code through the view model's shared client.
 */
package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 換新郵箱：送出新郵箱 [newEmail] 與驗證碼 [code] */
internal suspend fun changeEmailResult(viewModel: AccountViewModel, newEmail: String, code: String) {
    AccountApi.changeEmail(viewModel.client, newEmail, code)
}
