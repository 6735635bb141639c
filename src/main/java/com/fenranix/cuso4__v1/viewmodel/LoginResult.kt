package com.fenranix.cuso4__v1.viewmodel

import com.fenranix.cuso4__v1.net.AccountApi

/** 執行登入：送帳號+密碼到後端，拿到 [AccountApi.AuthSession] │ Login with account+password, returning an [AccountApi.AuthSession] */
internal suspend fun loginResult(viewModel: AccountViewModel, id: String, password: String): AccountApi.AuthSession =
    AccountApi.login(viewModel.client, id, password, viewModel.clientId())
