/*
 * Implements TokenKv by reading and writing the accountToken and accountTokenExpires properties of
 * PreferenceHelper directly.
 */
package com.fenranix.cuso4__v1.net

import com.fenranix.cuso4__v1.util.PreferenceHelper

/**
 * 把 [PreferenceHelper] 的 token 存储适配成 [TokenKv]。
 */
class PrefsTokenKv(private val prefs: PreferenceHelper) : TokenKv {

    override fun readToken(): String? = prefs.accountToken

    /**
     * A null value is passed straight through to the property.
     */
    override fun writeToken(value: String?) {
        prefs.accountToken = value
    }

    override fun readExpiresAtSec(): Long = prefs.accountTokenExpires

    override fun writeExpiresAtSec(value: Long) {
        prefs.accountTokenExpires = value
    }
}
