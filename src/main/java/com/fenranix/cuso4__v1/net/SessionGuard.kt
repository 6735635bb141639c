package com.fenranix.cuso4__v1.net

import kotlin.coroutines.cancellation.CancellationException

/**
 * 登录态唯一真相源 + fail-closed。不直接依赖 Android，可在纯 JVM 单测中以注入探针覆盖各判定分支。
 *
 * 红线：
 *  - ensureVerified：内存 verified → 免网；否则走远端探针。仅 **会话失效→NO_SESSION** 主动清凭证；**其它异常→OFFLINE 且绝不清凭证、不记已验真**（fail-closed 不误清）。
 *  - markVerified **仅在持有凭证时**置真（防止无 token 却被记"已验真"而后续绕过）。
 *  - 清理时同时清已验真标记 + vault，再通知回调。
 *
 * @param onInvalidate 凭证被清理时顺带通知；抛错由调用方兜住。
 */
class SessionGuard(
    private val client: ServerClient,
    private val vault: TokenVault,
    private val onInvalidate: () -> Unit = {},
) {
    /** 探针判定三态。 */
    enum class Verdict {
        /** 已验真；可进主界面。 */
        VERIFIED,

        /** 无凭证 / 已被清理 / 会话失效：去登录。 */
        NO_SESSION,

        /** 网络不通等非会话失效：**绝不清凭证**；提示稍后重试（fail-closed）。 */
        OFFLINE,
    }

    // Volatile so a flag set on one thread is seen by ensureVerified on another. It lives only in
    // memory for this process.
    @Volatile private var verifiedInProcess = false

    /** 测试注入点；生产走 [AccountApi.profile]。 */
    internal var probe: suspend (ServerClient) -> Unit = { AccountApi.profile(it) }

    /** 是否持有并有效凭证（不发网络，仅看 vault）。 */
    fun hasToken(): Boolean = vault.load() != null

    /** 登录成功/恢复会话后置"已验真"——**仅在持有凭证时**（防未登录假真）。 */
    fun markVerified() { if (hasToken()) verifiedInProcess = true }

    /**
     * 有效会话判定。返回 [Verdict]，确保任何非会话失效的网络/解析/未知异常都**归 OFFLINE（绝不清凭证）**、仅会话失效才 NO_SESSION（fail-closed）。
     */
    suspend fun ensureVerified(): Verdict {
        // 无凭证时连同已验真标记一起清掉
        if (!hasToken()) {
            // hasToken reads the vault, which clears expired or unreadable tokens, so a lost token
            // also drops the cached flag.
            verifiedInProcess = false
            return Verdict.NO_SESSION
        }
        // The token check runs before this shortcut, so an expired token still ends the session
        // without a network call.
        if (verifiedInProcess) return Verdict.VERIFIED
        return try {
            // The flag is set only after the probe returns without throwing.
            probe(client); verifiedInProcess = true; Verdict.VERIFIED
        } catch (e: ApiException) {
            if (e.failure.isSessionInvalid()) {
                // 服务端不认该凭证 → 主动清凭证、提示重登
                onSessionInvalid()
                Verdict.NO_SESSION
            } else {
                // 网络不通 / 5xx：绝不清凭证（fail-closed）
                Verdict.OFFLINE
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // 其它异常：不清凭证，按离线处理
            Verdict.OFFLINE
        }
    }

    /** 主动清理凭证（会话失效 / 凭证无效路径），随后通知回调。 */
    fun onSessionInvalid() {
        verifiedInProcess = false
        vault.clear()
        onInvalidate()
    }
}
