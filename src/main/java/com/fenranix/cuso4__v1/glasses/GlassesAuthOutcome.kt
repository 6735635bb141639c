/*
 * A failure may carry no error code; cancellation is reported as a separate flag.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.SessionErrorCode

/** 认证结果：成功，或带错误码与是否取消的失败。 */
sealed interface GlassesAuthOutcome {
    data object Success : GlassesAuthOutcome
    data class Failed(val code: SessionErrorCode?, val canceled: Boolean) : GlassesAuthOutcome
}
