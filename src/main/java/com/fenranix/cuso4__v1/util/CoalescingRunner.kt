/*
 * Debounces bursts of submissions on one coroutine scope: each submit cancels the pending job and
 * bumps a generation counter. The delayed block runs only if no later submit or cancel has changed
 * that counter. The block receives its generation and can check isCurrent to drop results from
 * work that has since been replaced.
 */
package com.fenranix.cuso4__v1.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 合并高频提交：每次 [submit] 取消上一次任务并递增代号，防抖等待后仅当仍是最新一代时才执行。
 */
class CoalescingRunner(
    private val scope: CoroutineScope,
    /** 防抖等待时长（毫秒）。 */
    private val debounceMs: Long,
) {

    private var job: Job? = null
    private var generation = 0

    /** 当前代号。 */
    val currentGeneration: Int
        get() = generation

    /**
     * 提交一次任务：取消上一个任务，等待 [debounceMs] 后若期间没有新的提交，则以本次代号执行 [block]。
     * 返回本次的代号。
     */
    fun submit(block: suspend (generation: Int) -> Unit): Int {
        job?.cancel()
        val myGeneration = ++generation
        job = scope.launch {
            delay(debounceMs)
            if (myGeneration != generation) return@launch
            block(myGeneration)
        }
        return myGeneration
    }

    /** [gen] 是否仍是当前代号。 */
    fun isCurrent(gen: Int): Boolean = gen == this.generation

    /**
     * 取消进行中的任务，并使已发出的代号全部失效。
     */
    fun cancel() {
        job?.cancel()
        job = null
        generation++
    }
}
