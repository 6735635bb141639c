/*
 * Resets a password through the change-password call, tagged "reset" instead of "change".
 */
package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 郵箱重設密碼：以 [email] 收到的驗證碼 [code] 設定新密碼 [newPassword] */
internal suspend fun resetPasswordResult(viewModel: AccountViewModel, newPassword: String, code: String, email: String) {
    // Unlike the "change" flow, this also passes the email and a false flag.
    AccountApi.changePassword(viewModel.client, "reset", newPassword, code, email, false)
}
