package com.fenranix.cuso4__v1.net

import kotlin.coroutines.cancellation.CancellationException

/** True когда сессия пользователя распознана сервером как недействительная (коды 2001 и 2008). */
fun ApiFailure.isSessionInvalid(): Boolean =
    this is ApiFailure.Business && (code == ApiCode.TOKEN_INVALID || code == ApiCode.ACCOUNT_DISABLED)

/**
 * Мост ошибок нормализации: исключения [ApiException] — ожидаемые
 * отказы сервера/транспорта; всё прочее — [ApiFailure.Malformed].
 */
suspend fun <T> apiCallSuspend(block: suspend () -> T): ApiResult<T> = try {
    // ApiException must be caught before the general Exception below, or its failure would be
    // replaced by Malformed.
    ApiResult.Ok(block())
} catch (e: ApiException) {
    ApiResult.Err(e.failure)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // Falls back to the exception's class name when there is no message.
    ApiResult.Err(ApiFailure.Malformed(e.message ?: e.javaClass.simpleName))
}
