package com.fenranix.cuso4__v1.net

import org.json.JSONObject

/**
 * Agent 心跳：POST agent/presence，返回 ACK 中建议的下一跳间隔。
 */
object PresenceApi {

    /** 心跳间隔（秒）。 */
    const val HEARTBEAT_SEC = 25

    /** ACK 缺 next_in_sec 时沿用的下一跳间隔（秒）。 */
    const val DEFAULT_NEXT_IN_SEC = HEARTBEAT_SEC

    /** 上报信道：2=轮询。 */
    const val CHANNEL_POLLING = 2

    /** 心跳 ACK：下一跳建议间隔（钳到 5~60 秒）。 */
    data class Ack(val nextInSec: Int)

    /**
     * @param heldSn 持有的 SN；仅正数才上报。
     * @param agentEnabled 设备全局是否开自启，以 1/0 上报。
     * @param heldUserBytes 本机用户区容量；仅正数才上报。
     * @param fwVer 固件版本；非空白才上报。
     * @param deviceState 设备状态；非 null 即上报。
     */
    suspend fun beat(
        client: ServerClient,
        clientId: String,
        appVer: String,
        heldSn: Long?,
        heldUserBytes: Long? = null,
        fwVer: String? = null,
        deviceState: Int? = null,
        agentEnabled: Boolean = true,
    ): Ack {
        val body = JSONObject()
            .put("client_id", clientId)
            .put("app_ver", appVer)
            .put("channel", CHANNEL_POLLING)
            // 设备全局自启开关，以 1/0 上报
            .put("agent_enabled", if (agentEnabled) 1 else 0)
        // SN≤0 不上报
        if (heldSn != null && heldSn > 0) body.put("held_sn", heldSn)
        // 本机容量：正数才送
        if (heldUserBytes != null && heldUserBytes > 0) body.put("held_user_bytes", heldUserBytes)
        /**
         * A null or blank version is left out entirely.
         */
        if (!fwVer.isNullOrBlank()) body.put("fw_ver", fwVer)
        /**
         * Unlike SN and bytes, a state of 0 or below is still sent.
         */
        if (deviceState != null) body.put("device_state", deviceState)
        val data = client.postJson("agent/presence", body, false)
        /**
         * A missing or non-numeric next_in_sec falls back to 25. The result is clamped, so the
         * server sending 2 gives 5 and 120 gives 60.
         */
        return Ack(data.optInt("next_in_sec", DEFAULT_NEXT_IN_SEC).coerceIn(5, 60))
    }
}
