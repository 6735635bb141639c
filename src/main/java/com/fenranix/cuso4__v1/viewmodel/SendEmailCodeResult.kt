package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 寄郵箱驗證碼到 [email]，[purpose] 為用途代碼；回傳後端給的整數結果 */
internal suspend fun sendEmailCodeResult(viewModel: AccountViewModel, email: String, purpose: Int): Int =
    AccountApi.emailCode(viewModel.client, email, purpose)
