package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/**
 * 更改密碼：以目前郵箱的驗證碼 [currentEmailCode] 將密碼換成 [newPassword]。
 * 與 [resetPasswordResult] 呼叫同一個 API，只差送出的類型字串（"change"）。
 */
internal suspend fun changePasswordResult(viewModel: AccountViewModel, newPassword: String, currentEmailCode: String) {
    // Type "change" sends no email argument, unlike the "reset" call in resetPasswordResult.
    AccountApi.changePassword(viewModel.client, "change", newPassword, currentEmailCode)
}
