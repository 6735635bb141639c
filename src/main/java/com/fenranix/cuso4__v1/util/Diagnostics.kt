package com.fenranix.cuso4__v1.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.text.Charsets

/**
 * Pure builders for diagnostic payloads. Every string passes through [Redact]
 * before leaving this file.
 */
object Diagnostics {

    /** Byte cap for the diagnostics bundle built by [diagJson]. */
    const val MAX_DIAG_BYTES = 256 * 1024

    /** Default byte cap for the log text built by [logText]. */
    const val MAX_LOG_BYTES = 1024 * 1024

    fun appInfo(): Map<String, String> = redactAll(linkedMapOf(
        "ver"    to "7.2.0",
        "commit" to "e3610ddf",
        "os_sdk" to Build.VERSION.SDK_INT.toString(),
        "os_ver" to (Build.VERSION.RELEASE ?: ""),
        "model"  to (Build.MODEL ?: ""),
        "maker"  to (Build.MANUFACTURER ?: ""),
        "locale" to localeTag(),
    ))

    /** Cheap availability snapshot, no external call. */
    fun networkInfo(context: Context): Map<String, String> {
        // The two probes query connectivity separately and may see different moments.
        val online = isOnline(context)
        val wifi = isWifi(context)
        return redactAll(linkedMapOf(
            "online" to online.toString(),
            "wifi"   to wifi.toString(),
            "cell"   to (online && !wifi).toString(),
        ))
    }

    /** Device JSON object; missing fields are written as JSON null. */
    fun deviceJson(snapshot: DeviceSnapshot): String {
        // JSONObject.NULL keeps the key present. A plain null value would leave the key out.
        val obj = JSONObject()
            .put("sn", snapshot.sn ?: JSONObject.NULL)
            .put("fw", snapshot.fwVer ?: JSONObject.NULL)
            .put("tier", snapshot.tier ?: JSONObject.NULL)
            .put("connected", snapshot.connected)
        return Redact.all(obj.toString())
    }

    /** Full diagnostics bundle, redacted and capped at [MAX_DIAG_BYTES]. */
    fun diagJson(context: Context, snapshot: DeviceSnapshot): String {
        val obj = JSONObject()
            .put("app", toJson(appInfo()))
            .put("net", toJson(networkInfo(context)))
            .put("system", toJson(systemInfo(context)))
            .put("devices", JSONArray().put(JSONObject(Redact.all(deviceJson(snapshot)))))
            .put("sdk", Build.VERSION.SDK_INT)
        // JSONObject.toString() produces one line, so above the cap tailBytes cuts by bytes and
        // keeps only the end of the text.
        return capBytes(Redact.all(obj.toString()), MAX_DIAG_BYTES)
    }

    /** Log tail capped at [maxBytes], newest lines kept and redacted. Pure function. */
    fun logText(lines: List<String>, maxBytes: Int = MAX_LOG_BYTES): String {
        // Trailing whitespace and blank lines are dropped before cutting, so they use none of the
        // byte budget.
        val joined = lines.asSequence().map { it.trimEnd() }.filter { it.isNotEmpty() }
            .joinToString("\n")
        return Redact.all(tailBytes(joined, maxBytes))
    }

    // ----- internals -----

    // Battery level, charging state, low-RAM flag and free storage; each probe
    // falls back to a default value if it fails.
    private fun systemInfo(context: Context): Map<String, String> {
        val batteryIntent = runCatching {
            // A null receiver registers nothing and only returns the sticky battery intent, which
            // may be null.
            context.registerReceiver(null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Percent is level scaled to 0..100 with integer division; for example, level 45 and scale
        // 50 give 90. It is -1 when the level is missing or the scale is not positive.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        val lowmem = runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE)
                as? ActivityManager)?.isLowRamDevice
        }.getOrNull() ?: false
        val freeMb = runCatching {
            // Integer division rounds down to whole MiB.
            StatFs(Environment.getDataDirectory().absolutePath)
                .availableBytes / (1024L * 1024L)
        }.getOrNull() ?: -1L
        return linkedMapOf(
            "battery_pct"     to pct.toString(),
            "charging"        to charging.toString(),
            "low_memory"      to lowmem.toString(),
            "free_storage_mb" to freeMb.toString(),
        )
    }

    /**
     * Gives "en-US" style tags, or just the language when no country is set.
     */
    private fun localeTag(): String = runCatching {
        Locale.getDefault().let { loc ->
            if (loc.country.isEmpty()) loc.language else "${loc.language}-${loc.country}"
        }
    }.getOrNull() ?: ""

    private fun isOnline(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // A null capabilities object yields false.
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrNull() ?: false

    private fun isWifi(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrNull() ?: false

    private fun toJson(map: Map<String, String>): JSONObject =
        JSONObject().apply { for ((k, v) in map) put(k, v) }

    /**
     * Keeps insertion order; only values are redacted, keys are not.
     */
    private fun redactAll(map: Map<String, String>): Map<String, String> =
        LinkedHashMap<String, String>(map.size).apply {
            for ((k, v) in map) put(k, Redact.all(v))
        }

    /** Keeps the tail of [s] within [maxBytes] of UTF-8, dropping whole lines
     *  from the front. The last line is always kept; a single-line input is
     *  cut by bytes instead. */
    internal fun tailBytes(s: String, maxBytes: Int): String {
        // A non-positive cap or empty input always gives an empty string.
        if (maxBytes <= 0 || s.isEmpty()) return ""
        if (s.toByteArray(Charsets.UTF_8).size <= maxBytes) return s
        val lines = s.split('\n')
        if (lines.size == 1) {
            // Single overlong line: keep its tail.
            return cutTailByBytes(s, maxBytes)
        }
        val out = ArrayDeque<String>()
        out.addFirst(lines.last())
        var used = lines.last().toByteArray(Charsets.UTF_8).size + 1
        // Each earlier line costs its bytes plus one newline.
        for (i in lines.indices.reversed().drop(1)) {
            val line = lines[i]
            used += line.toByteArray(Charsets.UTF_8).size + 1
            // Stops at the first line that does not fit, so the output is always a contiguous tail
            // with no gaps.
            if (used > maxBytes) break
            out.addFirst(line)
        }
        return out.joinToString("\n")
    }

    // Linear scan for the longest suffix whose UTF-8 size fits in maxBytes.
    private fun cutTailByBytes(line: String, maxBytes: Int): String {
        // Each char takes at least one UTF-8 byte, so no suffix longer than maxBytes chars can
        // fit. The scan starts there and moves toward shorter suffixes.
        for (start in (line.length - maxBytes).coerceAtLeast(0) until line.length) {
            val cand = line.substring(start)
            if (cand.toByteArray(Charsets.UTF_8).size <= maxBytes) return cand
        }
        return ""
    }

    private fun capBytes(s: String, maxBytes: Int): String = tailBytes(s, maxBytes)
}
