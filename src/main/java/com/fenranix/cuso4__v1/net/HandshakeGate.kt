package com.fenranix.cuso4__v1.net

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 握手门限：端联网访问服务器之前先握手一次。
 *
 * 合并策略：
 * 1. **复用窗口**：握手成功后 [REUSE_WINDOW_MS]（1s）内的后续调用**直接复用**上次结果；
 * 2. **并发串行**：用 [mutex] 把并发的握手串行化；等锁期间若已有其他调用握手成功，直接复用其结果；
 * 3. **`force=true` 绕窗**：忽略复用窗口，串行在锁内后重新握手。
 *
 * 仅 reachable 的结果才刷新缓存；成功后写 `last_handshake_ms`。失败结果也会返回，
 * 但**不**保留在缓存中，下次调用会重新尝试。
 */
class HandshakeGate(
    private val client: ServerClient,
    private val store: HandshakeStore,
    /** 跟随 app 版本号的插值。 */
    private val appVer: () -> String,
    /** 当前固件版本的插值。 */
    private val fwVer: () -> String?,
    /** 设备 SN；未拿到为 null。 */
    private val sn: () -> Long? = { null },
    /** 设备型号；未拿到为 null。 */
    private val product: () -> String? = { null },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val uuid: () -> String = { UUID.randomUUID().toString() },
) {
    /** 最近一次成功握手的结果。 */
    private var cached: HandshakeOutcome? = null
    private var cachedAtMs: Long = 0L

    /** 握手世代：每次成功握手后 +1。 */
    @Volatile
    private var generation: Int = 0

    /** 该缓存属于哪个世代。 */
    private var cachedGeneration: Int = -1

    /** client_id 进程内缓存（首次读/生成后落盘，不必反复读取存储）。 */
    private var clientIdCache: String? = null

    private val mutex = Mutex()

    /** 取（并在需要时生成并落盘）本机 client_id。 */
    fun clientId(): String = clientIdCache
        ?: ClientId.getOrCreate(store.clientIdOrNull(), store::setClientId, uuid).also { clientIdCache = it }

    /**
     * 发起（或复用）一次握手，返回结果。
     *
     * @param force `true` 强制真打一次（绕过复用窗口）。
     */
    suspend fun handshake(force: Boolean = false): HandshakeOutcome {
        // The generation is read before waiting on the lock. If another call succeeds meanwhile,
        // cachedGeneration no longer matches and that result is returned, even with force=true, so
        // queued callers share one handshake.
        val startGen = generation
        return mutex.withLock {
            val now = clockMs()
            val hit = cached
            if (hit != null && hit.reachable) {
                val refreshedMeanwhile = cachedGeneration != startGen
                // A result cached at 10_000 ms is reused through 10_999 and refreshed from 11_000.
                val fresh = now - cachedAtMs < REUSE_WINDOW_MS
                if (refreshedMeanwhile || (!force && fresh)) return@withLock hit
            }
            // 需要真打一次（握手成功才会刷新缓存；失败不保留）。
            val seenBefore = ReqLedger.decodeIds(store.seenIdsRaw())
            // Any throw other than cancellation becomes Failed. An ApiException keeps its failure;
            // anything else becomes Malformed with its message or, lacking one, its class name.
            val outcome = runCatching { perform(now, seenBefore) }
                .getOrElse { t ->
                    if (t is CancellationException) throw t
                    HandshakeOutcome.Failed((t as? ApiException)?.failure
                        ?: ApiFailure.Malformed(t.message ?: t::class.java.simpleName))
                }
            // Only a reachable outcome bumps the generation and the last-handshake time. A failure
            // clears the cache so the next call tries again.
            if (outcome.reachable) {
                cached = outcome
                cachedAtMs = now
                generation++
                cachedGeneration = generation
                store.setLastHandshakeMs(now)
            } else {
                cached = null
            }
            outcome
        }
    }

    // now is passed in so client_time matches the cachedAtMs recorded for this result.
    private suspend fun perform(now: Long, seenBefore: List<Long>): HandshakeOutcome {
        val req = HandshakeCodec.buildRequest(
            appVer = appVer(),
            fwVer = fwVer(),
            sn = sn(),
            product = product(),
            clientId = clientId(),
            seenIds = seenBefore,
            reqIdsActed = ReqLedger.decodeActed(store.actedRaw()),
            clientTimeSec = now / 1000L,
        )
        // Business code 1001 is accepted alongside 0 and reported below as ClientTooOld, still
        // carrying the parsed requests.
        val resp = client.postJson(
            path = "handshake",
            body = req,
            auth = store.hasToken(),
            acceptCodes = setOf(ApiCode.OK, ApiCode.CLIENT_TOO_OLD),
        )
        val result = HandshakeCodec.parseResponse(resp)
        // 只保留此前未见过的 reqs；并合并持久化 seen_ids。
        val fresh = ReqLedger.freshIds(result.reqs.map { it.id }, seenBefore).toHashSet()
        val displayReqs = HandshakeReq.sortForDisplay(result.reqs.filter { it.id in fresh })
        store.setSeenIdsRaw(ReqLedger.encodeIds(ReqLedger.mergeIds(seenBefore, result.reqs.map { it.id })))
        result.notice?.let(store::setServerNotice)
        return if (resp.optInt("code", 0) == ApiCode.CLIENT_TOO_OLD) {
            HandshakeOutcome.ClientTooOld(result, displayReqs)
        } else {
            HandshakeOutcome.Ok(result, displayReqs)
        }
    }

    /** 记录对某 `req` 的本地行动。后续握手经 `req_ids_acted` 上报服务端。 */
    fun markActed(reqId: Long, value: Int) {
        // Reads the stored acted map, merges this one entry and writes the whole map back.
        val acted = ReqLedger.mergeActed(ReqLedger.decodeActed(store.actedRaw()), mapOf(reqId to value))
        store.setActedRaw(ReqLedger.encodeActed(acted))
    }

    companion object {
        /** 握手结果复用窗口（毫秒）。 */
        const val REUSE_WINDOW_MS: Long = 1_000L
    }
}

/** server_time 을 초 → 가독시각으로. 로컬 tz 기준. */
fun HandshakeResult.describe(): String {
    // serverTimeSec is in seconds. Multiplying by 1000L keeps it a Long so large values do not
    // overflow. The time is shown in the device's default time zone.
    val serverDate = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
        .format(Date(serverTimeSec * 1000L))
    val reqSummary = reqs.joinToString(",") { "${it.kindName}#${it.id}" }
    // A null notice adds nothing. Otherwise only the first 40 characters are kept.
    val noticeTail = notice?.let { " notice=${it.take(40)}" }.orEmpty()
    return "handshake ok server_time=$serverDate ttl=${ttlSec}s reqs=[$reqSummary]$noticeTail"
}
