/*
 * Keeps the token only in sealed form: save passes the UTF-8 bytes through the AeadBox and stores
 * "v1:" plus Base64 with an absolute expiry, and load reverses those steps. Load clears both
 * stored values and returns null when the prefix, the Base64 or the unsealing fails, or when the
 * token has expired.
 */
package com.fenranix.cuso4__v1.net

import android.util.Log
import java.util.Base64

/**
 * Token at-rest 信封加密。加解密经由可注入的 [AeadBox]，可用 fake 覆盖全部分支。
 *
 * 红线：**绝不写入明文**——Keystore 不可用 → 一律放弃保存（清除），绝不回退明文；读出时解包失败 → 清除。
 * 信封格式：`"v1:" + Base64(密文)`。
 */
class TokenVault(
    private val box: AeadBox?,
    private val kv: TokenKv,
) {
    companion object {
        const val PREFIX = "v1:"
        private const val TAG = "TokenVault"
    }

    /** 保存 token + 过期；Keystore 不可用则**放弃**并清除旧值（绝不写明文）。 */
    fun save(token: String, expiresInSec: Long, nowSec: Long = System.currentTimeMillis() / 1000L) {
        // A null box and a null seal result both take the branch that clears storage.
        val sealed = box?.seal(token.toByteArray(Charsets.UTF_8))
        if (sealed == null) {
            log("Keystore 不可用，放弃保存令牌（绝不写明文）")
            kv.writeToken(null)
            kv.writeExpiresAtSec(0L)
            return
        }
        kv.writeToken(PREFIX + Base64.getEncoder().encodeToString(sealed))
        // For example, expiresInSec 3600 at nowSec 1000 stores 4600; a value of zero or below
        // stores 0, which load treats as no expiry.
        kv.writeExpiresAtSec(if (expiresInSec > 0) nowSec + expiresInSec else 0L)
    }

    /** 读出 token；损坏 / 过期 / 格式不对 → 清除并返 null（调用方走"未登录"）。 */
    fun load(nowSec: Long = System.currentTimeMillis() / 1000L): String? {
        val blob = kv.readToken() ?: return null
        if (!blob.startsWith(PREFIX)) return null.also { clear() }
        val payload = try {
            Base64.getDecoder().decode(blob.removePrefix(PREFIX))
        } catch (e: Exception) {
            clear(); return null
        }
        val plain = box?.open(payload)
        if (plain == null) { clear(); return null }
        val exp = kv.readExpiresAtSec()
        // The check is inclusive: with exp 4600, a load at nowSec 4600 already counts as expired.
        if (exp > 0 && nowSec >= exp) { clear(); return null }
        return String(plain, Charsets.UTF_8)
    }

    fun clear() { kv.writeToken(null); kv.writeExpiresAtSec(0L) }

    fun expiresAtSec(): Long = kv.readExpiresAtSec()

    /**
     * Any exception from Log.w is swallowed, so logging cannot stop save from clearing storage.
     */
    private fun log(msg: String) { runCatching { Log.w(TAG, msg) } }
}
