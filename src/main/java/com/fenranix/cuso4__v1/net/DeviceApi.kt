package com.fenranix.cuso4__v1.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Action-device APIs:
 *  - GET  device/mine
 *  - POST device/claim   {sn, flash_total} -> {sn, proof_level}
 *  - POST device/unbind  {sn}
 */
object DeviceApi {

    data class ClaimResult(val sn: Long, val proofLevel: Int)

    data class BoundDevice(
        val sn: Long,
        val modelCode: Int?,        // backend-provided; null when not available
        val flashBytes: Long?,      // backend-provided; null when not available
        val fwVer: String?,         // backend-provided; null when not available
        val boundAtSec: Long,
        val groupId: Long?,         // backend-provided; null when not available
        /** 1 or less = weak proof */
        val proofLevel: Int,
    ) {
        /**
         * Anything at or below 1, including the parse default, is treated as weak.
         */
        val weakProof: Boolean get() = proofLevel <= 1

        companion object {
            /**
             * Missing numeric fields fall back to 0. Zero or negative flash_bytes and group_id
             * become null, an empty fw_ver becomes null, and a missing proof_level counts as weak
             * (1).
             */
            fun parse(json: JSONObject) = BoundDevice(
                sn = json.optLong("sn", 0L),
                // absent or JSON null ⇒ null
                modelCode = if (json.has("model_code") && !json.isNull("model_code")) json.optInt("model_code") else null,
                flashBytes = json.optLong("flash_bytes", 0L).takeIf { it > 0 },
                fwVer = if (json.isNull("fw_ver")) null else json.optString("fw_ver").takeIf { it.isNotEmpty() },
                boundAtSec = json.optLong("bound_at", 0L),
                groupId = json.optLong("group_id", 0L).takeIf { it > 0 },
                proofLevel = json.optInt("proof_level", 1),
            )
        }
    }

    suspend fun mine(client: ServerClient): List<BoundDevice> {
        val r = client.getJson("device/mine")
        val arr = r.optJSONArray("devices") ?: JSONArray()
        // Entries that are not JSON objects are skipped, so one malformed element drops only
        // itself, not the whole list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(BoundDevice::parse) }
    }

    suspend fun claim(client: ServerClient, sn: Long, flashTotal: Long): ClaimResult {
        val r = client.postJson("device/claim", JSONObject().put("sn", sn).put("flash_total", flashTotal))
        // If the reply omits a field, the requested sn is kept and the proof level falls back to
        // 1, which counts as weak.
        return ClaimResult(sn = r.optLong("sn", sn), proofLevel = r.optInt("proof_level", 1))
    }

    suspend fun unbind(client: ServerClient, sn: Long) {
        client.postJson("device/unbind", JSONObject().put("sn", sn))
    }

}
