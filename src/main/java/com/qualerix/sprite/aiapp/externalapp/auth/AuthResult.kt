/*
 * A closed set of authorization outcomes where only success carries a token, so a when over it can
 * be exhaustive.
 */
package com.qualerix.sprite.aiapp.externalapp.auth

sealed class AuthResult {
    data class AuthSuccess(val token: String) : AuthResult()
    object AuthFail : AuthResult()
    object AuthCancel : AuthResult()
}
