package com.fenranix.cuso4__v1.extension

import java.security.MessageDigest

/**
 * 扩展编排调用方校验策略。只编码"信任哪些扩展 App"：
 * 信任源 = 官方扩展 App 包名 + 已 pin 的签名 SHA-256。
 *
 * 信任规则由 [isTrusted] 承载：「包名 ∈ 官方集合 ∧ 签名 ∈ 已 pin 集合」。
 */
object ExtCallerPolicy {

    /**
     * 允许下拉编排逻辑的扩展 App 包名。
     * **当前仅 1 个**：`com.velsario.cuso4_ext`。
     */
    val allowedPackages: Set<String> = setOf(
        "com.velsario.cuso4_ext",
    )

    /** 扩展**正式发布签名** SHA-256（小写无分隔）。 */
    const val EXT_RELEASE_CERT_SHA256 =
        "cb25f1e55098d2bd5f4a375c160cf163f85491db3c258e85d1991736c32e6b2e"

    /** 扩展调试签名 SHA-256（小写无分隔）。 */
    const val DEBUG_CERT_SHA256 =
        "4c36d0d8ad034ab7e5218ecc5edfe4685797a2418db22719e0e5c86274614111"

    /** 已 pin 的签名指纹集合；未收录的证书一律不可信。 */
    val allowedCertSha256: Set<String> = setOf(
        EXT_RELEASE_CERT_SHA256,
        DEBUG_CERT_SHA256,
    )

    /**
     * 调用方鉴权判定（**单一信任规则**）：
     *   (1) `packages` 非空 —— 解出至少一个包名；**空/null 信息不足 fail-closed**；
     *   (2) 每个包名都属于官方扩展集合 —— UID 可多 app（sharedUserId），须**全员**为官方，
     *       单个第三方即拒；
     *   (3) [certSha256] 非空 → 归一（小写、去冒号）后须命中已 pin 的签名。
     */
    fun isTrusted(packages: Collection<String>?, certSha256: String?): Boolean {
        // An empty or null package list fails closed. containsAll on an empty list would otherwise
        // pass.
        if (packages.isNullOrEmpty()) return false
        // 调用方每个包名都属于官方扩展集合（多包=共享 UID 各成员均需为官方）。
        if (!allowedPackages.containsAll(packages)) return false
        // 签名：null 不放行；非空须为已 pin 的签名。
        val cert = certSha256?.lowercase()?.replace(":", "") ?: return false
        // Input like "AB:CD" is normalized to "abcd" before lookup. A null certificate has already
        // returned false.
        return cert in allowedCertSha256
    }

    /**
     * 由签名原始字节算 SHA-256；空/null 入参返回 null。
     * 算法：SHA-256(signature bytes) 小写无分隔 hex。
     */
    fun certSha256(signatureBytes: ByteArray?): String? {
        // Null or empty bytes give null, which isTrusted rejects.
        if (signatureBytes == null || signatureBytes.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(signatureBytes)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters
        // in the pinned format.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
