/*
 * Keeps the developer-mode flag in memory, mirrors it to LiveData and to an optional persistent
 * Store, and offers a tap counter. Until init or bind runs, isEnabled returns false and setEnabled
 * does not persist anything.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object DeveloperMode {

    private val _enabled = MutableLiveData(false)

    val enabled: LiveData<Boolean> = _enabled

    /** 内存标志位, 由 init() 回填. */
    @Volatile private var current: Boolean = false

    @Volatile private var store: Store? = null

    /** 经 Application Context 绑定持久化存储. */
    fun init(context: Context) {
        val appContext = context.applicationContext
        val helper = PreferenceHelper(appContext)
        bind(object : Store {
            override fun read(): Boolean = helper.isDeveloperMode
            override fun write(enabled: Boolean) {
                helper.isDeveloperMode = enabled
            }
        })
    }

    /** 绑定存储后端并回填当前值. */
    internal fun bind(newStore: Store?) {
        store = newStore
        // With no store, the flag falls back to false.
        current = newStore?.read() ?: false
        // postValue can be called from any thread, and observers receive the value later on the
        // main thread.
        _enabled.postValue(current)
    }

    fun isEnabled(): Boolean = current

    fun setEnabled(enabled: Boolean) {
        current = enabled
        // The value is written only when a store is bound, and otherwise lives in memory only.
        store?.write(enabled)
        _enabled.postValue(enabled)
    }

    fun toggle(): Boolean {
        setEnabled(!current)
        // Returns the value after the flip.
        return current
    }

    const val TAP_COUNT = 7
    const val TAP_WINDOW_MS = 3_000L

    /**
     * 计次, 窗口外重计, 达阈值触发一次后清零.
     * 纯计数/时间逻辑无 Android 依赖.
     */
    class TapCounter(
        private val required: Int = TAP_COUNT,
        private val windowMs: Long = TAP_WINDOW_MS
    ) {
        private var count = 0
        private var firstAtMs = 0L

        /** 记一次 tap. 达阈值时清零并返回 true(本次即触发那下). */
        fun tap(nowMs: Long): Boolean {
            // A new run starts on the first tap, or when more than windowMs has passed since the
            // run's first tap; with the defaults, taps at 0 and 3,001 ms each count as 1.
            if (count == 0 || nowMs - firstAtMs > windowMs) {
                count = 1
                firstAtMs = nowMs
            } else {
                count++
            }
            // With required at 7, the seventh tap inside the window returns true and resets the
            // counter, so the next tap counts as 1.
            if (count >= required) {
                reset()
                return true
            }
            return false
        }

        fun reset() {
            count = 0
            firstAtMs = 0L
        }

        val tapCount: Int get() = count
    }

    /** 存储后端抽象. */
    interface Store {
        fun read(): Boolean
        fun write(enabled: Boolean)
    }
}
