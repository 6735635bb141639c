package com.qualerix.cxr.session

/**
 * 授权结果
 *
 * @param isSuccess 是否成功
 * @param token 授权成功后的 token（isSuccess=true 时有值）
 * @param errorCode 错误码
 * @param message 错误描述
 */
data class AuthResult(
    val isSuccess: Boolean,
    val token: String? = null,
    val errorCode: SessionErrorCode? = null,
    val message: String? = null,
)
