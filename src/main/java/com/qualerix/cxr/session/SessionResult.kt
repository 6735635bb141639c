/*
 * Pairs a status code with optional data and a message; success depends only on the code being OK.
 */
package com.qualerix.cxr.session

data class SessionResult<T>(
    val code: SessionErrorCode,
    val data: T? = null,
    val message: String? = null
) {
    val isSuccess: Boolean get() = code == SessionErrorCode.OK
}
