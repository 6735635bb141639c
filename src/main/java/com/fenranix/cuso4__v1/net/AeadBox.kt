package com.fenranix.cuso4__v1.net

/**
 * 应用层 AEAD 封装。
 */
interface AeadBox {
    /** 加密明文。 */
    fun seal(plain: ByteArray): ByteArray

    /** 解密密文。 */
    fun open(blob: ByteArray): ByteArray
}
