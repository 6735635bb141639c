/*
 * Wraps one private SharedPreferences file as typed accessors for device settings, the media play
 * queue, text drawing data and cached network-account state. Every setter writes through
 * edit().apply(), so writes are asynchronous and each key is committed on its own, while getters
 * supply a default when a key is absent. Paired devices and text specs are serialized by their own
 * encode/decode functions, the image queue as a JSON array here, and several network records are
 * kept as opaque raw strings. Some setters clamp, trim or remove values instead of storing them as
 * given.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.PairedDevice
import org.json.JSONArray
import org.json.JSONObject

class PreferenceHelper(context: Context) {
    /**
     * All keys below share this one file; renaming the file or any key string makes previously
     * saved values unreadable, and reads then fall back to their defaults.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("cuso4_prefs", Context.MODE_PRIVATE)

    // 多设备配对列表
    fun loadPairedDevices(): List<PairedDevice> = PairedDevice.decode(prefs.getString("paired_devices", null))

    fun savePairedDevices(records: List<PairedDevice>) {
        // Overwrites the whole list in one write, so callers pass the full list each time rather
        // than a single changed device.
        prefs.edit().putString("paired_devices", PairedDevice.encode(records)).apply()
    }

    // 以下为应用级共享的设备设置与发送参数。
    var brightness: Int              // 0-100
        get() = prefs.getInt("brightness", 50)
        set(v) = prefs.edit().putInt("brightness", v.coerceIn(0, 100)).apply()

    fun getBacklight(): Boolean = prefs.getBoolean("backlight", true)
    fun setBacklight(v: Boolean) = prefs.edit().putBoolean("backlight", v).apply()

    fun getRotation(): Int = prefs.getInt("rotation", 0)   // 0-3 屏幕朝向
    /**
     * Out-of-range directions are clamped rather than rejected: 5 is stored as 3 and -1 as 0. The
     * getter returns the stored int without clamping.
     */
    fun setRotation(direction: Int) = prefs.edit().putInt("rotation", direction.coerceIn(0, 3)).apply()

    /**
     * 当前分辨率档位；未保存或无法识别时用 [BLEConstants.GenTier.DEFAULT]。
     */
    fun getGenTier(): BLEConstants.GenTier {
        val code = prefs.getInt("gen_tier", BLEConstants.GenTier.DEFAULT.code)
        // A missing key yields DEFAULT's code, and a stored code that fromTierCode does not
        // recognize (returns null) also falls back to DEFAULT.
        return BLEConstants.GenTier.fromTierCode(code) ?: BLEConstants.GenTier.DEFAULT
    }
    /**
     * Stores the tier's numeric code, so getGenTier can map it back with fromTierCode.
     */
    fun setGenTier(tier: BLEConstants.GenTier) = prefs.edit().putInt("gen_tier", tier.code).apply()

    /** 图片/GIF 推送前是否压缩，默认 false。 */
    fun getImageCompress(): Boolean = prefs.getBoolean("image_compress", false)
    fun setImageCompress(v: Boolean) = prefs.edit().putBoolean("image_compress", v).apply()

    /** 上次自动切过档位的 MAC，默认 null。 */
    var lastAutoTierMac: String?
        get() = prefs.getString("last_auto_tier_mac", null)
        set(mac) = prefs.edit().putString("last_auto_tier_mac", mac).apply()

    /** 清空 [lastAutoTierMac]。 */
    fun clearLastAutoTierMac() {
        // After removal the lastAutoTierMac getter returns its null default again.
        prefs.edit().remove("last_auto_tier_mac").apply()
    }

    /** GIF 播放速度百分比（默认 100=原速），读写时都经 clampSpeedPct 限幅。 */
    var gifSpeedPct: Int
        get() = com.fenranix.cuso4__v1.ble.BLEConstants.clampSpeedPct(prefs.getInt("gif_speed_pct", 100))
        set(v) = prefs.edit().putInt("gif_speed_pct", com.fenranix.cuso4__v1.ble.BLEConstants.clampSpeedPct(v)).apply()

    /** 应用主题模式，默认 -1。 */
    var themeMode: Int
        get() = prefs.getInt("theme_mode", -1)
        set(v) = prefs.edit().putInt("theme_mode", v).apply()

    /** 开发者模式开关，默认关闭。 */
    var isDeveloperMode: Boolean
        get() = prefs.getBoolean("developer_mode", false)
        set(v) = prefs.edit().putBoolean("developer_mode", v).apply()

    /** GIF/视频编码多线程开关，默认开启。 */
    var isEncoderMultiThread: Boolean
        get() = prefs.getBoolean("encoder_multi_thread", true)
        set(v) = prefs.edit().putBoolean("encoder_multi_thread", v).apply()

    // 文字绘制结构化模型
    fun saveTextSpec(spec: TextSpec) {
        prefs.edit().putString("text_spec", TextSpec.encode(spec)).apply()
    }

    /**
     * A missing key passes null to TextSpec.decode, and its result, possibly null, is returned
     * unchanged.
     */
    fun loadTextSpec(): TextSpec? = TextSpec.decode(prefs.getString("text_spec", null))

    /** 常用词列表：每行一条；与当前模型分开保存。 */
    fun saveTextPresets(presets: List<String>) {
        // Presets are joined with newlines, one per line, after sanitizePresets; loadTextPresets
        // splits on the same separator.
        prefs.edit().putString("text_presets", TextSpec.sanitizePresets(presets).joinToString("\n")).apply()
    }

    fun loadTextPresets(): List<String> {
        val raw = prefs.getString("text_presets", null) ?: return emptyList()
        // The split lines go through sanitizePresets again, so save and load apply the same
        // filtering; a missing key gives an empty list.
        return TextSpec.sanitizePresets(raw.split("\n"))
    }

    // 图片播放队列。
    // delayMs：项目之间的停顿（ms，默认 1000）。
    // speedPct：播放倍率（100=原速）。
    // trimStartMs/trimEndMs：裁剪区间（ms，0 表示未裁剪）。
    data class UriWrapper(
        val uri: Uri,
        val displayName: String,
        val type: String,
        val delayMs: Int = 1000,
        val speedPct: Int = 100,
        val trimStartMs: Long = 0L,
        val trimEndMs: Long = 0L
    )

    fun saveImageQueue(queue: List<UriWrapper>) {
        /**
         * Every field is written, defaults included, and the key names must match those read in
         * loadImageQueue; displayName is stored under "name".
         */
        val jsonArr = JSONArray()
        queue.forEach { item ->
            val jsonObj = JSONObject()
            // The URI is kept in string form and rebuilt with Uri.parse on load.
            jsonObj.put("uri", item.uri.toString())
            jsonObj.put("name", item.displayName)
            jsonObj.put("type", item.type)
            jsonObj.put("delayMs", item.delayMs)
            jsonObj.put("speedPct", item.speedPct)
            jsonObj.put("trimStartMs", item.trimStartMs)
            jsonObj.put("trimEndMs", item.trimEndMs)
            jsonArr.put(jsonObj)
        }
        prefs.edit().putString("image_queue_json", jsonArr.toString()).apply()
    }

    fun loadImageQueue(): List<UriWrapper> {
        val jsonStr = prefs.getString("image_queue_json", null) ?: return emptyList()
        // Any malformed element, such as a missing uri or a non-object entry, throws and discards
        // the whole queue, returning an empty list instead of a partial one.
        return try {
            val jsonArr = JSONArray(jsonStr)
            val list = mutableListOf<UriWrapper>()
            for (i in 0 until jsonArr.length()) {
                val jsonObj = jsonArr.getJSONObject(i)
                // Only uri is required; other fields fall back to defaults when absent. speedPct
                // goes through speedPctOrDefault, so a missing field becomes 100 before clamping,
                // and negative trim values are raised to 0, e.g. trimStartMs -50 loads as 0.
                list.add(
                    UriWrapper(
                        uri = Uri.parse(jsonObj.getString("uri")),
                        displayName = jsonObj.optString("name", ""),
                        type = jsonObj.optString("type", "image"),
                        delayMs = jsonObj.optInt("delayMs", 1000),
                        speedPct = speedPctOrDefault(if (jsonObj.has("speedPct")) jsonObj.optInt("speedPct") else null),
                        trimStartMs = jsonObj.optLong("trimStartMs", 0L).coerceAtLeast(0L),
                        trimEndMs = jsonObj.optLong("trimEndMs", 0L).coerceAtLeast(0L)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    // 条目缺省 speedPct 字段时落 100%；其余值经 clampSpeedPct 限幅。
    internal fun speedPctOrDefault(raw: Int?): Int = com.fenranix.cuso4__v1.ble.BLEConstants.clampSpeedPct(raw ?: 100)

    // 联机账号与命令通道状态，均为本机缓存。
    // clientId：持久设备标识。
    fun getClientId(): String? = prefs.getString("net_client_id", null)

    fun setClientId(value: String) {
        prefs.edit().putString("net_client_id", value).apply()
    }

    // accountToken：密封 token；null 时删除。
    var accountToken: String?
        get() = prefs.getString("net_account_token", null)
        set(sealed) {
            val e = prefs.edit()
            // Null removes the key so the getter returns null; the removal or put and the apply go
            // through the same editor.
            if (sealed == null) e.remove("net_account_token") else e.putString("net_account_token", sealed)
            e.apply()
        }

    // accountTokenExpires：token 过期时间（unix 秒）。
    var accountTokenExpires: Long
        get() = prefs.getLong("net_account_token_expires", 0L)
        set(epochSec) = prefs.edit().putLong("net_account_token_expires", epochSec).apply()

    // profileJson：序列化 Profile 本机缓存；null 时删除。
    var profileJson: String?
        get() = prefs.getString("net_account_profile", null)
        set(json) {
            val e = prefs.edit()
            if (json == null) e.remove("net_account_profile") else e.putString("net_account_profile", json)
            e.apply()
        }

    // seenReqIdsRaw：已处理 reqId 的原始记录。
    fun getSeenReqIdsRaw(): String? = prefs.getString("net_seen_req_ids", null)

    fun setSeenReqIdsRaw(raw: String) {
        // Stored verbatim; this class neither parses nor limits the size of the record.
        prefs.edit().putString("net_seen_req_ids", raw).apply()
    }

    // reqActedRaw：已回应请求的原始记录。
    fun getReqActedRaw(): String? = prefs.getString("net_req_acted", null)

    fun setReqActedRaw(raw: String) {
        prefs.edit().putString("net_req_acted", raw).apply()
    }

    // 服务器公告文本，默认空串。
    var serverNotice: String
        get() = prefs.getString("net_server_notice", "") ?: ""
        set(text) = prefs.edit().putString("net_server_notice", text).apply()

    // lastHandshakeMs：最后一次 handshake 的时间（ms）。
    var lastHandshakeMs: Long
        get() = prefs.getLong("net_last_handshake_ms", 0L)
        set(ms) = prefs.edit().putLong("net_last_handshake_ms", ms).apply()

    // 联网总开关，默认关闭。
    var isAgentEnabled: Boolean
        get() = prefs.getBoolean("net_agent_enabled", false)
        set(enabled) = prefs.edit().putBoolean("net_agent_enabled", enabled).apply()

    // executedCmdIdsRaw：已执行远程命令 id 的原始记录。
    var executedCmdIdsRaw: String?
        get() = prefs.getString("net_executed_cmd_ids", null)
        set(raw) = prefs.edit().putString("net_executed_cmd_ids", raw).apply()

    // 群组缓存 JSON；null 时删除。
    var groupCacheJson: String?
        get() = prefs.getString("net_group_cache", null)
        set(json) {
            val e = prefs.edit()
            if (json == null) e.remove("net_group_cache") else e.putString("net_group_cache", json)
            e.apply()
        }

    // avatar：头像文本；空白时删除，最多保存 8 个字符。
    var avatar: String
        get() = prefs.getString("ui_avatar", "") ?: ""
        set(v) {
            val e = prefs.edit()
            // Blank text, such as spaces only, removes the key so the getter returns an empty
            // string; otherwise only the first 8 chars are kept, and since take counts UTF-16
            // units, a surrogate-pair character uses two of them.
            if (v.isBlank()) e.remove("ui_avatar") else e.putString("ui_avatar", v.take(8))
            e.apply()
        }

    // groupAllowRaw：群内可见性设置的原始记录；null 或空白时删除。
    var groupAllowRaw: String?
        get() = prefs.getString("net_group_allow", null)
        set(raw) {
            val e = prefs.edit()
            // Unlike the other nullable caches, blank strings are removed too, so a value written
            // through this setter is never read back as blank.
            if (raw.isNullOrBlank()) e.remove("net_group_allow") else e.putString("net_group_allow", raw)
            e.apply()
        }

    // 设备列表缓存 JSON；null 时删除。
    var devicesCacheJson: String?
        get() = prefs.getString("net_devices_cache", null)
        set(json) {
            val e = prefs.edit()
            // Null clears the cached device list, while an empty string is stored as is, unlike
            // groupAllowRaw.
            if (json == null) e.remove("net_devices_cache") else e.putString("net_devices_cache", json)
            e.apply()
        }

    // 命令拉取游标。
    var cmdSince: Long
        get() = prefs.getLong("net_cmd_since", 0L)
        set(v) = prefs.edit().putLong("net_cmd_since", v).apply()
}
