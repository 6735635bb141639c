/*
 * Exposes glasses settings as typed properties over one private SharedPreferences file. Nothing is
 * cached here: each getter reads its key with a fixed default, and each setter writes one key
 * through apply(), which updates the in-memory map at once and persists to disk asynchronously.
 * Brightness is clamped to 0..100 on both write and read, so an out-of-range stored value still
 * reads in range. snapshot() reads capture mode and auto-generation into one value.
 */
package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.content.SharedPreferences
import kotlin.ranges.coerceIn

/** Glasses settings, stored in their own SharedPreferences file. */
class GlassesPrefs(context: Context) {

    /**
     * Uses the application context, so this object keeps no reference to the context passed in;
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * When fromId returns null, the mode reads as SINGLE; the setter stores only the mode's id
     * string, so ids must stay stable for saved modes to read back.
     */
    var captureMode: GlassesCaptureMode
        get() = GlassesCaptureMode.fromId(prefs.getString(KEY_MODE, null))
            ?: GlassesCaptureMode.SINGLE
        set(value) = prefs.edit().putString(KEY_MODE, value.id).apply()

    /** Defaults to off. */
    var allowGlassesSwitch: Boolean
        get() = prefs.getBoolean(KEY_ALLOW_SWITCH, false)
        set(value) = prefs.edit().putBoolean(KEY_ALLOW_SWITCH, value).apply()

    /**
     * This flag and the next three default to on when never written.
     */
    var autoGen: Boolean
        get() = prefs.getBoolean(KEY_AUTO_GEN, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_GEN, value).apply()

    var autoSend: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SEND, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_SEND, value).apply()

    var listenEnabled: Boolean
        get() = prefs.getBoolean(KEY_LISTEN_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_LISTEN_ENABLED, value).apply()

    var autoSleep: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SLEEP, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_SLEEP, value).apply()

    /** Glasses brightness percentage, clamped to 0..100. */
    var glassesBrightness: Int
        get() = prefs.getInt(KEY_GLASSES_BRIGHTNESS, DEFAULT_GLASSES_BRIGHTNESS).coerceIn(0, 100)
        set(value) = prefs.edit().putInt(KEY_GLASSES_BRIGHTNESS, value.coerceIn(0, 100)).apply()

    /** Whether the brightness saver is on; defaults to off. */
    var brightnessDimmed: Boolean
        get() = prefs.getBoolean(KEY_BRIGHTNESS_DIMMED, false)
        set(value) = prefs.edit().putBoolean(KEY_BRIGHTNESS_DIMMED, value).apply()

    /** Whether the OEM keep-alive setup was acknowledged. */
    var keepAliveOemAck: Boolean
        get() = prefs.getBoolean(KEY_OEM_ACK, false)
        set(value) = prefs.edit().putBoolean(KEY_OEM_ACK, value).apply()

    /** Whether the keep-alive guide has been shown. */
    var keepAliveGuideShown: Boolean
        get() = prefs.getBoolean(KEY_GUIDE_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_GUIDE_SHOWN, value).apply()

    /** Snapshot of the capture settings. */
    fun snapshot(): GlassesPrefsSnapshot =
        GlassesPrefsSnapshot(mode = captureMode, autoGen = autoGen)

    /**
     * Renaming any key or FILE_NAME orphans stored values, which then read back as defaults.
     */
    companion object {
        // Used only as the fallback when no brightness has been stored.
        const val DEFAULT_GLASSES_BRIGHTNESS = 50
        const val FILE_NAME = "glasses_prefs"
        const val KEY_MODE = "capture_mode"
        const val KEY_ALLOW_SWITCH = "allow_glasses_switch"
        const val KEY_AUTO_GEN = "auto_gen"
        const val KEY_AUTO_SEND = "auto_send"
        const val KEY_LISTEN_ENABLED = "listen_enabled"
        const val KEY_AUTO_SLEEP = "auto_sleep"
        const val KEY_GLASSES_BRIGHTNESS = "glasses_brightness"
        const val KEY_BRIGHTNESS_DIMMED = "glasses_brightness_dimmed"
        const val KEY_OEM_ACK = "keepalive_oem_ack"
        const val KEY_GUIDE_SHOWN = "keepalive_guide_shown"
    }
}
