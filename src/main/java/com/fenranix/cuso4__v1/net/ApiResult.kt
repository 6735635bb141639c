package com.fenranix.cuso4__v1.net

/** Исход API-операции: успех с данными или нормализованная ошибка ([ApiFailure]). */
sealed class ApiResult<out T> {

    data class Ok<T>(val value: T) : ApiResult<T>()

    /**
     * With Nothing and the out variance, one Err can stand for any ApiResult<T>.
     */
    data class Err(val failure: ApiFailure) : ApiResult<Nothing>()

    /**
     * Null for Err, but also for Ok holding a null value, so null alone does not mean failure.
     */
    fun getOrNull(): T? = (this as? Ok<T>)?.value
}
