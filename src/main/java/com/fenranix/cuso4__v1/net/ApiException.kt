package com.fenranix.cuso4__v1.net

/**
 * 携带 [ApiFailure] 的异常；message 为 [ApiFailure.describe] 的结果。
 */
class ApiException(val failure: ApiFailure) : Exception(failure.describe())
