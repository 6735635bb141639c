/*
 * Wraps the session manager's authorization flow so that at most one request waits for a result
 * and its outcome is taken once. request starts a dedup sequence, stores the caller's callback and
 * asks the manager to authorize. The result can then arrive through the manager's lambda or
 * through parse, called from onActivityResult, and both paths go through acceptAndStore, which
 * keeps the token in memory on success. The manager is created on first use and cached, so
 * preflight, request and parse share one instance.
 */
package com.fenranix.cuso4__v1.glasses

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.qualerix.cxr.session.AuthResult
import com.qualerix.cxr.session.CxrSessionManager
import com.qualerix.cxr.session.GlassPermission
import com.qualerix.cxr.session.QualerixAppStatus
import com.qualerix.cxr.session.SessionErrorCode

/**
 * 授权端口。仅包 [CxrSessionManager.requestAuthorization] /
 * [CxrSessionManager.parseAuthorizationResult]。
 *
 * 约束：
 * 1. **同一时刻至多一个待回结果请求**（[GlassesAuthDedup] / [isAwaitingResult]）：进行中再次请求直接拒绝。
 * 2. **结果只采纳一次**：lambda 回调与 `onActivityResult` 都走 [acceptAndStore]，重复到达的只丢弃并写一条诊断。
 * 3. **token 仅存内存**：成功时写入 [tokenValue]；失败时按 [GlassesTokenPolicy.keepOnError] 决定是否清除。
 *
 * 失败时透传 `SessionErrorCode` 给 [GlassesAuthOutcome.Failed]；`OPERATION_CANCELLED` 或缺失的错误码归一为 canceled=true。
 */
class GlassesAuthPort(
    private val context: Context,
    private val diag: GlassesDiag,
    /** manager 工厂，默认 `getInstance(context)`；可注入替身。 */
    private val managerFactory: (Context) -> CxrSessionManager = { CxrSessionManager.getInstance(it) },
) {
    // Hands out the sequence number that each request tags its result with; acceptAndStore goes on
    // only for a seq that dedup.accept takes, which is how the later of the lambda and
    // activity-result paths gets dropped.
    private val dedup = GlassesAuthDedup()
    @Volatile
    private var managerRef: CxrSessionManager? = null

    /** 进程内 token（内存）；日志只记长度。 */
    @Volatile
    private var tokenValue: String? = null

    /** 最近一次请求的终局回调；上报后置 null。 */
    private var callback: ((GlassesAuthOutcome) -> Unit)? = null

    // Synchronized, so callers racing through this method create the manager once through the
    // factory; later calls return the cached managerRef.
    @Synchronized
    fun manager(): CxrSessionManager = managerRef ?: managerFactory(context).also { managerRef = it }

    /** 已创建的 manager，未创建时为 null。 */
    @Synchronized
    fun currentManagerOrNull(): CxrSessionManager? = managerRef

    /**
     * 预检授权所需端侧条件（只读）。未安装 → [GlassesPreflight.NotInstalled]；
     * 版本过低 → [GlassesPreflight.VersionTooLow]；抛异常 → [GlassesPreflight.Error]。
     */
    fun preflight(): GlassesPreflight = try {
        // Manager creation sits inside the try too, so a throwing factory yields Error instead of
        // escaping preflight.
        val m = manager()
        when {
            // The install check runs first; the compatibility status can still report
            // NotInstalled, which maps to the same preflight result.
            !m.isQualerixAppInstalled(context) -> GlassesPreflight.NotInstalled
            else -> when (m.checkQualerixAppCompatibility(context)) {
                is QualerixAppStatus.Compatible -> GlassesPreflight.Ready
                is QualerixAppStatus.NotInstalled -> GlassesPreflight.NotInstalled
                is QualerixAppStatus.VersionTooLow -> GlassesPreflight.VersionTooLow
            }
        }
    } catch (t: Throwable) {
        diag.log("AUTH", "preflight failed: ${t.javaClass.simpleName}")
        GlassesPreflight.Error(t)
    }

    /**
     * 发起授权。
     *
     * **进行中再调用返回 false 且不触发第二次 `requestAuthorization`**。
     * 结果经 `requestAuthorization` 的 lambda 回调，与随后到达的 `onActivityResult` 共享去重，只被采纳一次。
     * `requestAuthorization` 抛同步异常 → 取消待回状态并以 [GlassesAuthOutcome.Failed] 回调。
     */
    fun request(
        activity: Activity,
        permissions: List<GlassPermission>,
        onOutcome: (GlassesAuthOutcome) -> Unit,
    ): Boolean {
        // Refuses before touching dedup or callback, so the in-flight request keeps its stored
        // callback.
        if (dedup.isAwaitingResult) {
            diag.log("AUTH", "request ignored: another request is in flight")
            return false
        }
        // The lambda below checks this captured seq, not whatever seq is pending when it fires.
        val seq = dedup.begin()
        // Stored before the manager call so the lambda finds it even if it fires during
        // requestAuthorization.
        callback = onOutcome
        diag.log("AUTH", "requestAuthorization seq=$seq perms=${permissions.joinToString(",")}")
        return try {
            manager().requestAuthorization(activity, permissions) { result ->
                acceptAndStore(seq, result, source = "lambda")?.let { out ->
                    val cb = callback
                    // Cleared before invoking, so a callback that starts a new request does not
                    // have its new callback wiped afterwards.
                    callback = null
                    cb?.invoke(out)
                }
            }
            // true only means the request was started; the outcome arrives later through the
            // callback or parse.
            true
        } catch (t: Throwable) {
            // Releasing the pending state lets the next request through; this failure goes
            // straight to onOutcome with no code and canceled=false, unlike a parse failure.
            dedup.cancel()
            callback = null
            diag.log("AUTH", "requestAuthorization failed: ${t.javaClass.simpleName}")
            onOutcome(GlassesAuthOutcome.Failed(null, false))
            false
        }
    }

    /**
     * 解析授权结果（在宿主 Activity 的 `onActivityResult` 中调用）。
     *
     * 无待回请求时直接忽略（返回 null）；`parseAuthorizationResult` 抛 → 取消待回状态并返回 `Failed`。
     * 终局 outcome 同样走 [acceptAndStore]，与 lambda 回调共享去重，重复到达返回 null。
     */
    fun parse(resultCode: Int, data: Intent?): GlassesAuthOutcome? {
        // With nothing pending, the manager is not called at all.
        if (!dedup.isAwaitingResult) return null
        // Takes the pending seq, so this path competes with the lambda for the same sequence
        // number.
        val seq = dedup.pendingSeq()
        val result: AuthResult = try {
            manager().parseAuthorizationResult(resultCode, data)
        } catch (t: Throwable) {
            diag.log("AUTH", "parseAuthorizationResult failed: ${t.javaClass.simpleName}")
            // A throw here is returned as Failed with canceled=true and never reaches the stored
            // callback.
            dedup.cancel()
            callback = null
            return GlassesAuthOutcome.Failed(null, true)
        }
        // null when the lambda already took this seq; in that case the lambda has already invoked
        // the callback.
        val out = acceptAndStore(seq, result, source = "activityResult") ?: return null
        callback = null // 已由本路终局上报，lambda 路不再回调
        return out
    }

    /** 是否有待回结果的授权请求。 */
    val isAwaitingResult: Boolean get() = dedup.isAwaitingResult

    // ---- token（仅内存）----

    internal fun tokenOrNull(): String? = tokenValue

    /** 是否已持有非空白 token。 */
    internal fun hasToken(): Boolean = !tokenValue.isNullOrBlank()

    /** 清 token；持有 token 时记录原因。 */
    internal fun clearToken(reason: String) {
        // Logs only when a token was held, so repeated clears stay quiet; only the reason is
        // written, never the token.
        tokenValue?.let { diag.log("AUTH", "token cleared: $reason") }
        tokenValue = null
    }

    /** 单测：直接设置内存 token。 */
    internal fun seedTokenForTest(value: String?) {
        tokenValue = value
    }

    /** 单测：标记有待回请求。 */
    internal fun setAwaitingForTest(): Long = dedup.begin()

    /** 去重 + 采纳：成功才写 token；失败时按 [GlassesTokenPolicy.keepOnError] 决定是否清 token；取消归一 canceled。 */
    private fun acceptAndStore(seq: Long, result: AuthResult, source: String): GlassesAuthOutcome? {
        if (!dedup.accept(seq)) {
            diag.log("AUTH", "duplicate $source result ignored (seq=$seq)")
            return null
        }
        val token = result.token
        // A success flag with a null or blank token falls into the failure branch, so a token is
        // stored only when it has content.
        return if (result.isSuccess && !token.isNullOrBlank()) {
            tokenValue = token
            diag.log("AUTH", "authorization success (token len=${token.length})")
            GlassesAuthOutcome.Success
        } else {
            val code = result.errorCode
            // A missing code counts as canceled, e.g. errorCode null gives Failed(null, true).
            val canceled = code == SessionErrorCode.OPERATION_CANCELLED || code == null
            // The token is never replaced on failure; keepOnError only decides per code whether an
            // earlier token survives.
            if (!GlassesTokenPolicy.keepOnError(code)) tokenValue = null
            diag.log("AUTH", "authorization failed code=${code?.name ?: "null"} canceled=$canceled")
            GlassesAuthOutcome.Failed(code, canceled)
        }
    }
}
