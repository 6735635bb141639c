package com.fenranix.cuso4__v1.service

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.GenerationPulse
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 生成任务的进程内控制中心（应用级单例）。
 *
 * 任务承载在与页面无关的 [CoroutineScope] 上，并交给 [GenerationService] 前台保活。
 *
 * ## 单任务模型
 * 同一时刻最多一个生成任务；新任务经 [start] 提交时**顶替旧任务**（取消旧 job + run 号令旧结果作废）。
 *
 * ## 贯穿始终的 [runId]
 * [start] / [cancel] / [abortStalled] 都会自增 [runId]，进度/结果都带它回灌：
 *  - 旧结果不会被新任务错收
 *  - 切页面重进可判断"现在跑的是不是我关心的这轮"
 *
 * ## 实测成本
 * [costOf] 按素材 × 档位返回实测单帧耗时（见 [CostRecord]），换素材不串值。
 */
object GenerationController {

    private const val TAG = "GenerationController"

    /**
     * 45s 无任何 enter/进度 = 卡死，交 [abortStalled] 中止。
     */
    private const val STALL_TIMEOUT_MS = 45_000L
    /**
     * The watchdog samples once per tick, so an abort lands between 45 s and about 46 s of
     * silence.
     */
    private const val WATCHDOG_TICK_MS = 1_000L

    /** 一次生成的完整结果，连同它所属的 [runId]、归属 [owner]，供消费方只认自己一路、忽略过期/他人的。 */
    data class Outcome(
        val runId: Int,
        val result: CuFileGenerator.CuGenerationResult?,
        /** 本次 run 的归属，供结果消费者过滤（见 [Ownership.accepts]） */
        val owner: Owner = Owner.PHONE_QUEUE
    )

    /**
     * 任务归属。经 [tryStart] 启动时：
     *  - 同一归属可顶替
     *  - 跨归属不顶替（见 [Ownership.mayStart]）
     */
    enum class Owner { PHONE_QUEUE, GLASSES_SINGLE }

    /**
     * 前台状态快照，UI 订阅。
     * [owner] 标明当前 run 属于手机队列还是眼镜单任务。
     * [stage] 生成阶段文案（来自 GenerationPulse），卡死时标出停在哪步。
     */
    data class State(
        val running: Boolean = false,
        val percent: Int = 0,
        val label: String = "",          // 素材名，通知文案用
        val runId: Int = 0,
        val elapsedMs: Long = 0,         // 本次耗时
        val owner: Owner = Owner.PHONE_QUEUE,
        val stage: String = ""
    )

    /** 生成结果接口：执行生成并通过 onProgress 回报百分比。 */
    interface Work {
        suspend fun run(onProgress: (Int) -> Unit): CuFileGenerator.CuGenerationResult
    }

    private val _state = MutableLiveData(State())
    val state: LiveData<State> = _state

    /** 一次性结果（完成/失败/卡死中止时发出，UI 消费后需 [consumeResult] 清空防重放） */
    private val _result = MutableLiveData<Outcome?>(null)
    val result: LiveData<Outcome?> = _result

    /** 当前最新 runId（对外只读，供 UI 丢弃过期回调） */
    fun currentRunId(): Int = runId

    /** 当前 run 的归属（对外只读），供结果消费方过滤。 */
    fun activeOwner(): Owner = ownerNow

    // ── 实测单帧成本表（按素材 × 档位隔离） ─────────────────────────────────────────
    /**
     * 一条实测成本记录：某"素材 × tierCode"组合的真实单帧耗时。
     * [codec] 取生成结果的 mode（无则 -1）。
     */
    data class CostRecord(
        val materialKey: String,
        val tierCode: Int,
        val codec: Int,
        val msPerFrame: Long,
        val frames: Int,
        val totalMs: Long
    )
    private val costs = ConcurrentHashMap<String, CostRecord>()   // key = "$materialKey#$tierCode"

    /**
     * For example, material "a" at tier 3 gives the key "a#3".
     */
    private fun costKey(materialKey: String, tierCode: Int) = "$materialKey#$tierCode"

    /**
     * 单帧耗时（ms）。按 [materialKey] + [tierCode] 查实测表，
     * 只命中"同素材"的真实成本；无命中返回 **0**（调用方应走保守估算）。
     */
    fun costOf(materialKey: String, tierCode: Int): Long =
        costs[costKey(materialKey, tierCode)]?.msPerFrame ?: 0L

    /** 该素材+档位的完整实测记录（含帧数/总耗时），无则 null。 */
    fun costRecordOf(materialKey: String, tierCode: Int): CostRecord? =
        costs[costKey(materialKey, tierCode)]

    @Volatile private var job: Job? = null

    /** 卡死判定协程（45s 无 enter/进度 → abortStalled）。start 起、finish/cancel 停，防堆积。 */
    @Volatile private var watchdog: Job? = null

    /**
     * 当前 run id。自增点：[start]（新任务顶替）/ [cancel] / [abortStalled]（卡死中止）。
     */
    @Volatile internal var runId = 0

    /** 当前任务归属（写入在 start） */
    @Volatile private var ownerNow: Owner = Owner.PHONE_QUEUE

    /** 当前 run 起始时间戳（ms）；用于进度耗时、成本统计与结束日志。 */
    @Volatile internal var startedAt = 0L

    /** 最近一次有效 run 的单帧耗时（全局值）。 */
    @Deprecated("全局值会被别的素材覆盖；请用 costOf(materialKey, tierCode)")
    @Volatile var lastMsPerFrame: Long = 0L
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later runs can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun isRunning(): Boolean = job?.isActive == true

    /**
     * 启动生成（自动顶替旧任务）。
     *
     * @param appContext  用于起前台服务
     * @param label       素材名，显示在通知 + UI 进度条旁
     * @param costKey     实测成本隔离键；传 null 则本次成本不入表（只更新全局 lastMsPerFrame）。
     * @param owner       任务归属，默认 PHONE_QUEUE。
     * @param work        真正的生成逻辑，挂起执行；runId 不匹配则视为过期、不投递结果。
     */
    @Synchronized
    fun start(
        appContext: Application,
        label: String,
        costKey: String? = null,
        owner: Owner = Owner.PHONE_QUEUE,
        work: Work
    ) {
        // 顶替旧任务
        cancel("新的生成任务顶替")

        ownerNow = owner
        // If a job was running, cancel above has already bumped runId, so the id can advance by
        // two across one start.
        val myRun = ++runId
        startedAt = System.currentTimeMillis()
        // 重置脉冲并挂上"准备"阶段，看门狗从此刻开始计静默时长
        GenerationPulse.reset()
        // Gives the watchdog a fresh pulse, so silence is counted from this moment.
        GenerationPulse.enter("准备")
        // Clears the previous outcome so observers do not replay it against the new run.
        _result.postValue(null)
        _state.postValue(State(true, 0, label, myRun, 0, owner, GenerationPulse.stage))

        // 起前台服务通知
        GenerationService.start(appContext, label)

        job = scope.launch {
            var resultToEmit: CuFileGenerator.CuGenerationResult
            try {
                resultToEmit = work.run { pct ->
                    if (myRun == runId) {   // 只认当前任务的进度
                        // postValue is used from a background thread. Rapid posts may collapse
                        // into the last value before the main thread reads it.
                        _state.postValue(State(true, pct, label, myRun, System.currentTimeMillis() - startedAt, owner, GenerationPulse.stage))
                        GenerationService.update(appContext, pct)
                    }
                }
            } catch (e: CancellationException) {
                // This branch only fires when cancellation did not come through cancel or
                // abortStalled, since both bump runId first. It still closes the run, with a null
                // result.
                if (myRun == runId) finish(myRun, null)   // 被取消时若仍是当前 run，补发结束
                // Rethrown so the coroutine ends as cancelled rather than running the success path
                // below.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "生成失败 runId=$myRun owner=$ownerNow: ${e.javaClass.simpleName}: ${e.message}", e)
                // Any other failure becomes a success=false result and still goes through finish.
                resultToEmit = CuFileGenerator.CuGenerationResult(success = false, error = e.message)
            }
            if (myRun == runId) {   // runId 未变=未被中止/顶替，结果有效
                recordCost(costKey, resultToEmit)
                finish(myRun, resultToEmit)
            }
        }
        // startWatchdog cancels any earlier watchdog before launching its own.
        startWatchdog(myRun)
    }

    /**
     * 卡死看门狗：每秒看脉冲。无任何 enter/进度 ≥[STALL_TIMEOUT_MS] = 生成卡死 → [abortStalled] 中止。
     * 按"有无进展"判卡死而非总时长。
     * start 起、finish/cancel 取消；isActive+runId 双保险防过期 watchdog 误判新任务。
     */
    private fun startWatchdog(myRun: Int) {
        watchdog?.cancel()
        watchdog = scope.launch {
            while (isActive && myRun == runId) {
                delay(WATCHDOG_TICK_MS)
                // The stall is measured from the last pulse, not from the start, so a long run
                // that keeps reporting is never aborted.
                if (myRun != runId || !GenerationPulse.shouldAbort(STALL_TIMEOUT_MS)) continue
                val stage = GenerationPulse.stage.ifEmpty { "生成" }
                val silent = GenerationPulse.silentMs()
                abortStalled(myRun, stage, silent)
                break   // 已中止本 run
            }
        }
    }

    /**
     * 中止卡死的生成（非用户主动取消）：runId 自增令在途结果作废，取消 job，
     * 置空闲状态并投递带中文原因的失败结果，停前台服务。
     */
    @Synchronized
    private fun abortStalled(myRun: Int, stage: String, silentMs: Long) {
        if (myRun != runId) return
        val job = this.job
        // Reported in whole seconds, at least 1. For example, 45_300 ms shows as 45s.
        val secs = (silentMs / 1000).coerceAtLeast(1)
        val msg = "生成停滞在「$stage」达 ${secs}s（无任何帧进展），已中止。请重试；若反复出现请缩短视频/换素材"
        Log.e(TAG, "生成停滞中止 runId=$myRun stage=$stage silent=${silentMs}ms")
        // runId is bumped before the job is cancelled, so the cancelled coroutine sees a mismatch
        // in its catch block and never posts a second result for this run.
        runId++
        this.job = null
        watchdog?.cancel()
        watchdog = null
        job?.cancel(CancellationException(msg))
        _state.postValue(State(false, 0, "", runId, 0, ownerNow, ""))
        // The Outcome carries the run that stalled, as finish does, so its listeners accept it.
        _result.postValue(Outcome(myRun, CuFileGenerator.CuGenerationResult(false, error = msg), ownerNow))
        GenerationService.stop()
    }

    /**
     * 仅当 [Ownership.mayStart] 允许（无生成在跑，或在跑任务与请求同一归属）时启动并返回 true；
     * 否则返回 false，不顶替他人任务。
     *
     * 检查与启动在 @Synchronized(this) 内原子执行。
     */
    @Synchronized
    fun tryStart(
        appContext: Application,
        label: String,
        costKey: String? = null,
        owner: Owner = Owner.GLASSES_SINGLE,
        work: Work
    ): Boolean {
        if (!Ownership.mayStart(isRunning(), activeOwner = ownerNow, requested = owner)) {
            Log.i(TAG, "tryStart rejected: activeOwner=$ownerNow requested=$owner")
            return false
        }
        // Runs under this object's lock, so the ownership check and the replacement happen
        // together.
        start(appContext, label, costKey, owner, work)
        return true
    }

    /**
     * 纯归属判定（无 Android 依赖）。
     */
    object Ownership {
        /** 结果消费方只认自己归属的 Outcome。 */
        fun accepts(outcomeOwner: Owner, consumer: Owner): Boolean = outcomeOwner == consumer
        /**
         * @param running 当前是否有生成在跑
         * @param activeOwner 当前 run 归属
         * @param requested 请求方归属
         * @return 是否允许启动（不抢占他人 run）
         */
        fun mayStart(running: Boolean, activeOwner: Owner, requested: Owner): Boolean =
            !running || activeOwner == requested
    }

    /** 主动取消当前任务（新任务顶替也走这里）。 */
    fun cancel(reason: String) {
        val job = this.job ?: return
        // A job that already completed is just dropped. runId is not bumped and no state is
        // posted.
        if (!job.isActive) { this.job = null; return }
        // As in abortStalled, the increment must come before job.cancel, so the in-flight catch
        // block skips finish and no second result is posted.
        runId++   // 让在途任务的结果/进度作废
        this.job = null
        watchdog?.cancel()
        watchdog = null
        job.cancel(CancellationException(reason))
        _state.postValue(State(false, 0, "", runId, 0, ownerNow, ""))
        GenerationService.stop()
    }

    /**
     * 仅当当前运行任务归属 = [owner] 时取消（防误杀他路）；返回是否真取消了。
     * 整块 @Synchronized(this)：判定 owner 与取消原子化。
     */
    @Synchronized
    fun cancelIfOwner(owner: Owner, reason: String): Boolean {
        if (ownerNow != owner) return false
        if (!isRunning()) return false
        cancel(reason)
        return true
    }

    /** UI 消费完一次性结果后调用，防重放 */
    fun consumeResult() { _result.postValue(null) }

    /**
     * 仅成功、shownFrames>0 且总耗时 ≥500ms 的 run 才更新成本（失败/0帧/过短 → 不污染）；
     * 每帧夹在 [1,10000] ms。有 costKey 与 tierCode 才写入成本表。
     */
    internal fun recordCost(costKey: String?, res: CuFileGenerator.CuGenerationResult) {
        val shownFrames = res.shownFrames
        val elapsedMs = System.currentTimeMillis() - startedAt   // 本次总耗时
        // Runs shorter than 500 ms, failed runs, or runs with no shown frames would give
        // misleading per-frame figures, so they are dropped.
        if (!res.success || shownFrames <= 0 || elapsedMs < 500L) return   // 不成理单点不入表
        // Example: 12_000 ms over 300 frames gives 40 ms per frame. 2 frames over 30_000 ms gives
        // 15_000, which is clamped to 10_000.
        val perFrame = (elapsedMs / shownFrames).coerceIn(1L, 10_000L)
        lastMsPerFrame = perFrame   // 全局值保留
        val tierCode = res.tierCode
        if (costKey != null && tierCode != null) {
            // codec is -1 when the result has no mode.
            costs[costKey(costKey, tierCode)] =
                CostRecord(costKey, tierCode, res.mode ?: -1, perFrame, shownFrames, elapsedMs)
        }
        Log.i(TAG, "CUVID cost frames=$shownFrames totalMs=$elapsedMs perFrameMs=$perFrame tier=${tierCode ?: -1} codec=${res.mode ?: -1} material=${costKey ?: "-"}")
    }

    @Synchronized
    private fun finish(myRun: Int, res: CuFileGenerator.CuGenerationResult?) {
        if (myRun != runId) return
        watchdog?.cancel()
        watchdog = null
        _state.postValue(State(false, 0, "", runId, 0, ownerNow, ""))
        // The state carries the current runId, and the outcome carries the run that produced it.
        _result.postValue(Outcome(myRun, res, ownerNow))
        GenerationService.stop()
        job = null
        if (res != null) {
            Log.i(TAG, "生成结束 runId=$myRun owner=$ownerNow success=${res.success} 耗时=${System.currentTimeMillis() - startedAt}ms")
        }
    }

}
