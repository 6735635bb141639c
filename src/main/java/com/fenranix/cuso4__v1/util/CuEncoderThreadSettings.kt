/*
 * Keeps the requested multithreading choice in a volatile field, so a change made on one thread is
 * seen by others; the effective answer is true unless developer mode is on and the request is off.
 */
package com.fenranix.cuso4__v1.util

/**
 * 缓存用户请求的多线程设置，并据此计算实际是否启用
 */
object CuEncoderThreadSettings {
    /**
     * Defaults to true until init supplies the saved value.
     */
    @Volatile private var requestedMultiThread: Boolean = true

    fun init(persistedMultiThread: Boolean) {
        requestedMultiThread = persistedMultiThread
    }

    fun isRequestedMultiThread(): Boolean = requestedMultiThread

    fun setRequestedMultiThread(enabled: Boolean) {
        requestedMultiThread = enabled
    }

    /** 仅开发者模式下可关掉多线程，非开发者模式恒返回 true */
    fun isMultiThreadEnabled(): Boolean = !DeveloperMode.isEnabled() || requestedMultiThread

}
