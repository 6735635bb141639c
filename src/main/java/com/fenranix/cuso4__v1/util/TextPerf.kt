package com.fenranix.cuso4__v1.util

import android.util.Log

/**
 * Common tag + emit gate for text-preview perf instrumentation.
 *
 * Events are written to logcat under [TAG] and, when set, through [sink].
 */
internal object TextPerf {
    const val TAG = "TextPreviewPerf"

    /** When false, [log] is a no-op. */
    @Volatile var enabled: Boolean = false

    /** Optional detail sink that receives every emitted line. */
    @Volatile var sink: ((String) -> Unit)? = null

    /** "Every Nth tick" cadence the producer side reads when emitting. */
    var tickLogEvery: Int = 40

    /**
     * Emit one structured perf event. No-op when [enabled] is false. Format:
     * `event key1=val1 key2=val2 ...` — space separated, no quoting.
     */
    fun log(event: String, vararg fields: Pair<String, Any?>) {
        if (!enabled) return
        val sb = StringBuilder(64).append(event)
        for ((k, v) in fields) sb.append(' ').append(k).append('=').append(v)
        val message = sb.toString()
        sink?.invoke(message)
        runCatching { Log.d(TAG, message) }
    }
}
