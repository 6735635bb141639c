package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 建立帳號：送帳號＋密碼＋信箱＋驗證碼到後端，拿到 [AccountApi.AuthSession] │ Register, returning an [AccountApi.AuthSession] */
internal suspend fun registerResult(viewModel: AccountViewModel, username: String, password: String, email: String, code: String): AccountApi.AuthSession =
    AccountApi.register(viewModel.client, username, password, email, code, viewModel.clientId())
