/*
 * Turns handshake inputs into a JSON request body, and a JSON response into a HandshakeResult,
 * using only the org.json objects passed in. buildRequest writes optional fields only when they
 * carry a value, so the server sees absent keys rather than empty ones. parseResponse walks the
 * req array, hands each object to parseReq, drops any entry it rejects, and fills missing
 * top-level fields with defaults.
 */
package com.fenranix.cuso4__v1.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * `handshake` 的请求 / 响应编解码（JSON 字段即约定，纯函数可单测）。
 *
 * - 请求：`app_ver(≤16)`、`fw_ver?(≤16)`、`sn?`、`product?`、`client_id`、`seen_ids`、
 *   `req_ids_acted?`、`client_time`。
 * - 响应：`server_time`、`req`、`ttl_sec`（默认 **300**）、`notice?`。
 *
 * `seen_ids` 只裁最近 [MAX_SEEN_IDS] 条。
 */
object HandshakeCodec {

    /** `seen_ids` 上限（裁最近 64 条）。 */
    const val MAX_SEEN_IDS = 64

    /** `ttl_sec` 缺失时的默认值（5 分钟）。 */
    const val DEFAULT_TTL_SEC = 300

    /**
     * 构建握手请求体。
     *
     * 带 `app_ver` / `fw_ver`，以及可选 `sn` / `product`。`app_ver` 与 `fw_ver` 均裁到 16 个字符；
     * `fw_ver` / `product` 先去首尾空白，空白串不写入。
     */
    fun buildRequest(
        appVer: String,
        fwVer: String?,
        sn: Long?,
        product: String?,
        clientId: String,
        seenIds: Collection<Long>,
        reqIdsActed: Map<Long, Int>,
        clientTimeSec: Long,
    ): JSONObject = JSONObject().apply {
        put("app_ver", appVer.take(16))
        // Unlike app_ver, this value is trimmed before take(16), so " 1.2 " is sent as "1.2".
        if (!fwVer.isNullOrBlank()) put("fw_ver", fwVer.trim().take(16))
        // Zero and negative SNs are left out, as is null.
        if (sn != null && sn > 0L) put("sn", sn)
        if (!product.isNullOrBlank()) put("product", product.trim())
        put("client_id", clientId)
        // Keeps the last 64 ids in the collection's iteration order, so with 100 ids the 37th
        // through 100th are sent.
        val seen = seenIds.toList().takeLast(MAX_SEEN_IDS)
        put("seen_ids", JSONArray(seen))
        // An empty map leaves req_ids_acted out of the body entirely.
        if (reqIdsActed.isNotEmpty()) {
            val acted = JSONObject()
            // JSON object keys are strings, so each id is written as its decimal text; for
            // example, 42 becomes "42".
            for ((id, action) in reqIdsActed) acted.put(id.toString(), action)
            put("req_ids_acted", acted)
        }
        put("client_time", clientTimeSec)
    }

    /** 解析整段握手响应，返回 [HandshakeResult]。无法解析的条目被跳过。 */
    fun parseResponse(json: JSONObject): HandshakeResult {
        // A missing req array becomes an empty one, so the loop is skipped and reqs stays empty.
        val reqArr = json.optJSONArray("req") ?: JSONArray()
        val reqs = ArrayList<HandshakeReq>(reqArr.length())
        for (i in 0 until reqArr.length()) {
            // Elements that are not objects, and objects that parseReq rejects, are skipped
            // without failing the whole response.
            val obj = reqArr.optJSONObject(i) ?: continue
            val parsed = parseReq(obj) ?: continue
            reqs += parsed
        }
        // A missing server_time gives 0 and a missing ttl_sec gives 300. An absent or empty notice
        // becomes null.
        return HandshakeResult(
            serverTimeSec = json.optLong("server_time", 0L),
            ttlSec = json.optInt("ttl_sec", DEFAULT_TTL_SEC),
            reqs = reqs,
            notice = json.optString("notice").takeIf { it.isNotEmpty() },
        )
    }

    /** 解析单条 `req`；`id` 缺失或为负时返回 null，未知 `kind` 归为 [HandshakeReq.Unknown]。 */
    fun parseReq(obj: JSONObject): HandshakeReq? {
        val id = obj.optLong("id", -1L)
        // A missing id falls back to -1 and is rejected here, while an id of 0 is accepted.
        if (id < 0) return null
        // A missing kind reads as an empty string and ends up in Unknown with that empty kindName.
        return when (val kind = obj.optString("kind")) {
            "fw_update" -> HandshakeReq.FwUpdate(
                id = id,
                ver = obj.optString("ver"),
                url = obj.optString("url"),
                md5 = obj.optString("md5").takeIf { it.isNotEmpty() },
                notesUrl = obj.optString("notes_url").takeIf { it.isNotEmpty() },
            )
            "app_update" -> HandshakeReq.AppUpdate(
                id = id,
                ver = obj.optString("ver"),
                url = obj.optString("url"),
                size = obj.optLong("size", 0L).takeIf { it > 0 },
                sha256 = obj.optString("sha256").takeIf { it.isNotEmpty() },
                notesUrl = obj.optString("notes_url").takeIf { it.isNotEmpty() },
            )
            "group_join_req" -> HandshakeReq.GroupJoinReq(
                id = id,
                requestId = obj.optLong("request_id", 0L),
                sn = obj.optLong("sn", 0L),
                fromMasked = obj.optString("from_masked").takeIf { it.isNotEmpty() },
                expiresAt = obj.optLong("expires_at", 0L),
            )
            "sn_owner_changed" -> HandshakeReq.SnOwnerChanged(
                id = id,
                sn = obj.optLong("sn", 0L),
                action = OwnerAction.fromWire(obj.optString("action")),
                by = obj.optString("by").takeIf { it.isNotEmpty() },
                at = obj.optLong("at", 0L).takeIf { it > 0 },
            )
            else -> HandshakeReq.Unknown(id = id, kindName = kind)
        }
    }
}
