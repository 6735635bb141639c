package com.fenranix.cuso4__v1.net

/** token 的持久化存取抽象（测试可注入内存替身）。token 读写可为 null，由 [TokenVault] 负责判空。 */
interface TokenKv {
    fun readToken(): String?
    fun writeToken(value: String?)
    /**
     * Zero means no expiry; TokenVault also writes zero when clearing.
     */
    fun readExpiresAtSec(): Long
    fun writeExpiresAtSec(value: Long)
}
