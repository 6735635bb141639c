/*
 * Gathers the fixed numbers shared with the device over BLE: GATT UUIDs, the 6-byte header and its
 * flag bits, command, NACK and event codes, and the sizes of the CU frame file. It also holds
 * SharedPreferences keys, timeouts and small helpers that clamp a display speed to 10–200 % and
 * turn it into a FramePacer ratio or delay plan. GenTier ties each flash size to its usable byte
 * budget and works out how many full frames fit. Every member is a val, a const or an enum entry,
 * so nothing here changes at runtime.
 */
package com.fenranix.cuso4__v1.ble

import com.fenranix.cuso4__v1.util.FramePacer
import java.util.UUID

object BLEConstants {
    // GATT 服务 / 特征 UUID（短码 FFE0/FFE1/FFE2）
    val SERVICE_UUID: UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")
    val CHAR_WRITE_UUID: UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")
    val CHAR_NOTIFY_UUID: UUID = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB")

    const val DEVICE_NAME_PREFIX = "CUSO4_"

    // Protocol header
    const val HEADER_SIZE = 6
    const val MAX_APP_DATA = 238
    const val WINDOW_SIZE = 30
    const val TARGET_MTU = 517

    // Header flags
    const val FLAG_FIN: Byte = 1
    /**
     * Flag values 1, 2 and 4 occupy separate bits, so several can be ORed into one header byte
     * without clashing.
     */
    const val FLAG_ACK_REQ: Byte = 2
    const val FLAG_RST: Byte = 4

    // Commands
    const val CMD_FILE_HEADER: Byte = 1
    const val CMD_DATA_BLOCK: Byte = 2
    const val CMD_ACK: Byte = 4
    const val CMD_NACK: Byte = 5
    const val CMD_OTA_HEADER: Byte = 16
    const val CMD_OTA_DATA: Byte = 17
    const val CMD_PAIRING: Byte = 18
    const val CMD_PAIRING_REPLY: Byte = 19
    const val CMD_ERASE_USER_DATA: Byte = 32
    const val CMD_SET_BRIGHTNESS: Byte = 33
    /**
     * Most paired replies are request + 1 (pairing 18→19, status 38→39, firmware version 40→41,
     * storage 45→46), but battery is 34→37, so a reply code cannot be derived by adding one.
     */
    const val CMD_GET_BATTERY: Byte = 34
    const val CMD_PAUSE_RESUME: Byte = 35
    const val CMD_BACKLIGHT: Byte = 36
    const val CMD_BATTERY_REPLY: Byte = 37
    const val CMD_QUERY_STATUS: Byte = 38
    const val CMD_STATUS_REPLY: Byte = 39
    const val CMD_QUERY_FW_VERSION: Byte = 40
    const val CMD_FW_VERSION_REPLY: Byte = 41
    const val CMD_ERROR_REPORT: Byte = 42
    const val CMD_SET_ROTATION: Byte = 43
    const val CMD_ERASE_DONE: Byte = 44
    const val CMD_QUERY_STORAGE: Byte = 45
    const val CMD_STORAGE_REPLY: Byte = 46
    const val CMD_QUERY_STATS: Byte = 47
    const val CMD_STATS_REPLY: Byte = 48
    const val CMD_EVENT_REPORT: Byte = 49
    const val CMD_QUERY_DEVICE_INFO: Byte = 50
    const val CMD_DEVICE_INFO_REPLY: Byte = 51
    const val CMD_DEVICE_RESET: Byte = 55
    const val CMD_DEVICE_RESET_REPLY: Byte = 56
    const val CMD_IMMERSIVE: Byte = 57
    const val CMD_IMMERSIVE_REPLY: Byte = 58
    const val CMD_IMMERSIVE_HEADER: Byte = 59
    const val CMD_IMMERSIVE_ERASE: Byte = 60
    const val CMD_SET_SIGNAL_BOOST: Byte = 61
    const val CMD_QUERY_SIGNAL_BOOST: Byte = 62
    const val CMD_SIGNAL_BOOST_REPLY: Byte = 63

    // NACK 错误码
    const val NACK_ERR_CRC: Byte = 1
    const val NACK_ERR_FLASH_WRITE: Byte = 2
    const val NACK_ERR_SIZE: Byte = 3
    const val NACK_ERR_BATTERY: Byte = 4
    const val NACK_ERR_VERSION: Byte = 5
    const val NACK_ERR_INTEGRITY: Byte = 6
    /**
     * OverheatTracker.onNack counts only this code; EVENT_STOPPED feeds its onEvent the same way,
     * so both advance the same generation.
     */
    const val NACK_ERR_OVERHEAT: Byte = 7

    // 设备事件码
    const val EVENT_PAUSED = 1
    const val EVENT_RESUMED = 2
    const val EVENT_CHARGING = 3
    const val EVENT_CHARGE_DONE = 4
    const val EVENT_LOW_BATTERY = 5
    const val EVENT_STOPPED = 6
    const val EVENT_PLUG_OUT = 7

    // 应答负载长度
    const val STATUS_REPLY_BYTES = 2
    const val STORAGE_REPLY_BYTES = 10
    const val DEVICE_INFO_REPLY_BYTES = 16

    // 配对命令
    const val PAIRING_SUB_QUERY: Byte = 0
    const val PAIRING_SUB_FORGET: Byte = 1
    const val PAIRING_REPLY_BYTES = 3
    /**
     * BleFirmwarePairingPort.forgetDevice accepts only status 0; REJECTED (1) and FAILED (2) both
     * come back as false.
     */
    const val PAIRING_STATUS_OK = 0
    const val PAIRING_STATUS_REJECTED = 1
    const val PAIRING_STATUS_FAILED = 2
    const val PAIRING_BOND_TIMEOUT_MS = 60000L
    const val PAIRING_FORGET_REPLY_TIMEOUT_MS = 300L
    const val PAIRING_REJECT_WINDOW_MS = 3000L

    // GATT 状态 / 断开原因
    const val GATT_STATUS_AUTH_FAILURE = 5
    const val GATT_REASON_TERMINATE_PEER_USER = 19
    const val GATT_STATUS_TERMINATE_MIC_FAILURE = 61

    // CU 文件格式
    const val CU_MAGIC = 1129668355
    const val CU_HEADER_SIZE = 16
    const val CU_RECORD_HEADER_SIZE = 10
    const val CU_FRAME_WIDTH = 240
    const val CU_FRAME_HEIGHT = 240
    const val CU_ROW_BYTES = 480
    const val CU_ROW_MASK_BYTES = 30
    /**
     * 115200 = CU_ROW_BYTES 480 × CU_FRAME_HEIGHT 240, and 480 = 2 × CU_FRAME_WIDTH, so two bytes
     * per pixel; GenTier.maxRecords sizes records with this value.
     */
    const val CU_FRAME_BYTES = 115200
    const val CU_KIND_FULL = 1
    const val CU_KIND_DELTA = 2
    const val CU_KIND_YCBCR = 3
    const val CU_KIND_COMPRESSED = 4
    const val CU_MIN_DELAY_MS = 50L
    const val CU_Y_BYTES = 57600
    const val CU_CHROMA_WIDTH = 120
    const val CU_CHROMA_HEIGHT = 120
    const val CU_CHROMA_BYTES = 14400
    /**
     * 86400 = CU_Y_BYTES 57600 (240 × 240) + 2 × CU_CHROMA_BYTES 14400 (120 × 120, half width and
     * half height); the payload constant below is one byte more.
     */
    const val CU_YCBCR420_PLANES = 86400
    const val CU_YCBCR420_PAYLOAD = 86401
    const val CU_YCBCR_SUB_420 = 1
    /**
     * 1350 = 57600 / 64 + 2 × (14400 / 64) = 900 + 450, and the mask size 169 is 1350 / 8 rounded
     * up, enough bits for 1350.
     */
    const val CU_COMPRESSED_BLOCKS = 1350
    const val CU_COMPRESSED_MASK_BYTES = 169
    const val CU_COMPRESSED_MAX_AC = 63
    const val CU_COMPRESSED_MAX_AC_LEVEL = 4095
    const val CU_COMPRESSED_MIN_DELAY_MS = 50L
    const val CU_COMPRESSED_MIN_PAYLOAD = 179

    // Flash 用户区容量
    const val FLASH_SIZE_8MB_USER_BYTES = 7340032L
    const val FLASH_SIZE_32MB_USER_BYTES = 32505856L
    const val IMM_SLOT_BYTES = 524288

    // 显示 delay 上限（ms）
    const val DISPLAY_CEILING_DELAY_MS = 50L
    const val DISPLAY_CEILING_DELAY_MS_COMPRESSED = 50L

    // 显示速度百分比
    const val SPEED_DEFAULT_PCT = 100
    const val SPEED_MIN_PCT = 10
    /**
     * Examples: clampSpeedPct(250) = 200, speedFromPct(5) = 0.1f, and pctFromSpeed rounds before
     * clamping, so 1.234f gives 123 and 0f gives 10.
     */
    const val SPEED_MAX_PCT = 200

    /** 夹到允许范围。 */
    fun clampSpeedPct(pct: Int): Int = pct.coerceIn(SPEED_MIN_PCT, SPEED_MAX_PCT)
    /** 倍速百分比 → FramePacer 倍率（100% → 1.0）。 */
    fun speedFromPct(pct: Int): Float = clampSpeedPct(pct) / 100f
    /** 倍率 → 倍速百分比。 */
    fun pctFromSpeed(speed: Float): Int = clampSpeedPct(Math.round(speed * 100f))
    /**
     * 显示倍速 → 写入时的帧延时重映射（见 [FramePacer.plan]）。
     */
    fun pacePlan(srcDelaysMs: List<Long>, speedPct: Int, ceilingDelayMs: Long = DISPLAY_CEILING_DELAY_MS): FramePacer.Plan =
        FramePacer.plan(srcDelaysMs, speedPct, ceilingDelayMs)

    // Multi-threaded compression
    const val PREF_ENCODER_MULTI_THREAD = "encoder_multi_thread"

    const val PREF_AGENT_ENABLED = "net_agent_enabled"

    const val RECONNECT_MAX_ATTEMPTS = 10

    const val RECONNECT_DELAY_MS = 2000L

    // SharedPreferences
    const val PREFS_NAME = "cuso4_prefs"
    /**
     * Each string is a SharedPreferences key inside PREFS_NAME; renaming a value leaves data
     * stored under the old key unreachable.
     */
    const val PREF_ROTATION = "rotation"
    const val PREF_LAST_AUTO_TIER_MAC = "last_auto_tier_mac"
    const val PREF_LANGUAGE = "app_language"
    const val PREF_THEME_MODE = "theme_mode"
    const val PREF_AVATAR = "ui_avatar"
    const val PREF_DEVELOPER_MODE = "developer_mode"
    const val PREF_TEXT_SPEC = "text_spec"
    const val PREF_GIF_SPEED_PCT = "gif_speed_pct"
    const val PREF_IMAGE_COMPRESS = "image_compress"
    const val PREF_IMAGE_QUEUE = "image_queue_json"
    const val PREF_BRIGHTNESS = "brightness"
    const val PREF_BACKLIGHT = "backlight"
    const val PREF_GEN_TIER = "gen_tier"

    // 已配对设备本地缓存
    const val PREF_PAIRED_DEVICES = "paired_devices"

    // 联网相关
    const val PREF_ACCOUNT_TOKEN = "net_account_token"
    const val PREF_ACCOUNT_TOKEN_EXPIRES = "net_account_token_expires"
    const val PREF_ACCOUNT_PROFILE = "net_account_profile"
    const val PREF_EXECUTED_CMD_IDS = "net_executed_cmd_ids"
    const val PREF_CLIENT_ID = "net_client_id"
    const val PREF_CMD_SINCE = "net_cmd_since"
    const val PREF_GROUP_ALLOW = "net_group_allow"
    const val PREF_GROUP_CACHE = "net_group_cache"
    const val PREF_DEVICES_CACHE = "net_devices_cache"
    const val PREF_SERVER_NOTICE = "net_server_notice"
    const val PREF_LAST_HANDSHAKE_MS = "net_last_handshake_ms"

    const val PREF_REQ_ACTED = "net_req_acted"
    const val PREF_SEEN_REQ_IDS = "net_seen_req_ids"
    const val PREF_SEEN_REQ_IDS_MAX = 256

    // 文字模式预设
    const val PREF_TEXT_PRESETS = "text_presets"

    const val STORAGE_QUERY_TIMEOUT_MS = 1500L

    /**
     * code is the tier's own number (1 or 2); capacitySlots is a fixed figure per tier and is not
     * computed from userBytes.
     */
    enum class GenTier(val code: Int, val userBytes: Long, val label: String, val capacitySlots: Int) {
        TIER_8M(1, 7_340_032L, "8M", 1790), TIER_32M(2, 32_505_856L, "32M", 7900);
        /**
         * Only TIER_32M reports 32 MiB; any other entry falls into the 8 MiB branch, so a new tier
         * needs this line updated.
         */
        val flashTotalBytes: Long get() = if (this == TIER_32M) 33_554_432L else 8_388_608L
        /**
         * Worked: TIER_8M gives (7340032 − 16) / (10 + 115200) = 7340016 / 115210 = 63 after
         * truncation; TIER_32M gives 32505840 / 115210 = 282. coerceAtLeast(0) turns any negative
         * quotient into 0.
         */
        val maxRecords: Int get() = maxRecordsOf(CU_FRAME_BYTES.toLong())
        /** 按单条记录帧长计算可容纳的记录数（扣除文件头与每条记录头）。 */
        fun maxRecordsOf(frameBytes: Long): Int =
            ((userBytes - CU_HEADER_SIZE) / (CU_RECORD_HEADER_SIZE + frameBytes)).toInt().coerceAtLeast(0)

        companion object {
            // Returns the first entry whose code matches; any other code, such as 0, gives null
            // rather than DEFAULT.
            fun fromTierCode(code: Int): GenTier? = entries.find { it.code == code }
            // SN flags count from 0 (8M = 0, 32M = 1) while tier codes count from 1, so the same
            // number means different tiers in fromSnFlag and fromTierCode.
            const val SN_FLAG_8MB = 0; const val SN_FLAG_32MB = 1
            fun fromSnFlag(snFlag: Int): GenTier? = when (snFlag) {
                SN_FLAG_8MB -> TIER_8M; SN_FLAG_32MB -> TIER_32M; else -> null
            }
            val DEFAULT = TIER_8M
        }
    }

}
