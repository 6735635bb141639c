/*
 * Wraps the group endpoints of ServerClient by turning arguments into query maps or JSON bodies
 * and turning the JSON replies into immutable data classes. Each suspend call makes one request,
 * and mine() builds a MineState by passing its arrays to parseMembers and parseRequests. Parsing
 * uses the org.json opt getters, so a missing field falls back to a default (0, empty string,
 * false or a given value) instead of throwing. Permission defines the allow_mask bit layout that
 * member parsing, setMemberPerm's clamping and command-kind checks all rely on. The object holds
 * no state between calls.
 */
package com.fenranix.cuso4__v1.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Group endpoints.
 *
 * Endpoints:
 *   GET  group/mine                  — my group, role, members[], requests[]
 *   GET  group/search_sn             — ?sn=<sn>
 *   POST group/join_request          — { sn: Long }
 *   POST group/requests/answer       — { request_id: Long, allow: Boolean, reason?: String }
 *   POST group/leave                 — {}
 *   POST group/member_perm           — { sn: Long, allow_mask: Int }
 */
object GroupApi {

    /** Per-module permission bits. */
    object Permission {
        const val BRIGHTNESS = 1
        const val CU         = 2
        const val ROTATION   = 4
        const val PAUSE      = 8
        /**
         * ALL combines the four bits into 15; it is the default mask for a member whose allow_mask
         * is absent and the upper clamp in setMemberPerm.
         */
        const val ALL        = BRIGHTNESS or CU or ROTATION or PAUSE

        /** Returns true if [mask] allows the command kind. */
        fun allows(mask: Int, kind: Int): Boolean {
            // A kind that maps to no bit is refused whatever the mask is, so allows(ALL, 7) is
            // false while allows(4, 4) is true.
            val bit = bitOf(kind)
            return bit != 0 && (mask and bit) != 0
        }

        /** Map a command kind to its allow_mask bit, or 0 when no bit applies. */
        fun bitOf(kind: Int): Int = when (kind) {
            // Some kinds share a bit: kinds 1 and 6 both need BRIGHTNESS, and kinds 2 and 3 both
            // need PAUSE.
            1, 6 -> BRIGHTNESS
            2, 3 -> PAUSE
            4    -> ROTATION
            5    -> CU
            else -> 0
        }

        /**
         * Builds one display label per set bit, in the fixed order brightness, CU, rotation,
         * pause; mask 0 gives an empty list and mask 5 (1 or 4) gives the brightness and rotation
         * labels.
         */
        fun describe(mask: Int): List<String> = buildList {
            if (mask and BRIGHTNESS != 0) add("亮度")
            if (mask and CU         != 0) add(".CU 文件")
            if (mask and ROTATION   != 0) add("旋转方向")
            if (mask and PAUSE      != 0) add("暂停/继续")
        }
    }

    enum class Role(val wire: String) {
        CONTROLLER("controller"),
        MEMBER("member"),
        NONE("none");
        companion object {
            /**
             * Null, empty or unknown wire strings all map to NONE, so an unrecognised role reads
             * as not being in a group.
             */
            fun fromWire(s: String?): Role = entries.firstOrNull { it.wire == s } ?: NONE
        }
    }

    data class Member(
        val sn: Long,
        val ownerName: String,
        val ownerMasked: String,
        val allowMask: Int,
        val online: Boolean,
        val agentEnabled: Boolean,
        val deviceState: Int?,
        val fwVer: String?,
        val lastSeenAtSec: Long?,
        val mine: Boolean,
        val joinedAtSec: Long,
        val userAreaBytes: Long?,
        val lastCmdId: Long?,
        val lastCmdKind: Int?,
        val lastCmdState: Int?,
        val lastCmdAtSec: Long?,
    )

    data class JoinRequest(
        val requestId: Long,
        val sn: Long,
        val groupId: Long,
        val groupName: String,
        val fromMasked: String,
        val createdAtSec: Long,
        val expiresAtSec: Long,
    )

    data class GroupInfo(
        val id: Long,
        val name: String,
        val createdAtSec: Long,
        val memberCount: Int,
        val maxDevices: Int,
    )

    data class MineState(
        val role: Role,
        val group: GroupInfo?,
        val members: List<Member>,
        val requests: List<JoinRequest>,
    ) {
        /**
         * Both conditions must hold, so a controller or member role arriving without a group
         * object still counts as not in a group.
         */
        val inGroup: Boolean get() = role != Role.NONE && group != null
    }

    data class JoinResult(
        val requestId: Long,
        val expiresAtSec: Long,
        val autoJoined: Boolean,
        val groupId: Long,
    )

    data class SearchResult(
        val sn: Long,
        val ownerMasked: String,
        val owned: Boolean,
        val inGroup: Boolean,
        val mine: Boolean,
    )

    /** GET group/search_sn?sn=<sn>. */
    suspend fun searchSn(client: ServerClient, sn: Long): SearchResult {
        /**
         * The serial number goes into the query string as decimal text, while joinRequest and
         * setMemberPerm send it as a JSON number.
         */
        val q = mapOf("sn" to sn.toString())
        val json = client.getJson("group/search_sn", q)
        /**
         * sn is copied from the argument, not read from the reply.
         */
        return SearchResult(
            sn          = sn,
            ownerMasked = json.optString("owner_masked"),
            owned       = json.optBoolean("owned", false),
            inGroup     = json.optBoolean("in_group", false),
            mine        = json.optBoolean("mine", false),
        )
    }

    suspend fun mine(client: ServerClient): MineState {
        val j = client.getJson("group/mine")
        val role = Role.fromWire(j.optString("role"))
        // group stays null when the reply has no "group" object; maxDevices defaults to 16 when
        // absent, and the other fields default to 0 or an empty string.
        val g = j.optJSONObject("group")?.let {
            GroupInfo(
                id           = it.optLong("id"),
                name         = it.optString("name"),
                createdAtSec = it.optLong("created_at"),
                memberCount  = it.optInt("member_count"),
                maxDevices   = it.optInt("max_devices", 16),
            )
        }
        // A missing "members" or "requests" array yields an empty list, so callers never receive
        // null lists.
        val members = parseMembers(j.optJSONArray("members"))
        val reqs    = parseRequests(j.optJSONArray("requests"))
        return MineState(role = role, group = g, members = members, requests = reqs)
    }

    /** SN is sent as a JSON number. */
    suspend fun joinRequest(client: ServerClient, sn: Long): JoinResult {
        val j = client.postJson("group/join_request", JSONObject().put("sn", sn))
        return JoinResult(
            requestId    = j.optLong("request_id"),
            expiresAtSec = j.optLong("expires_at"),
            autoJoined   = j.optBoolean("auto_joined", false),
            groupId      = j.optLong("group_id"),
        )
    }

    suspend fun answerRequest(
        client: ServerClient, requestId: Long, allow: Boolean, reason: String? = null,
    ) {
        val body = JSONObject().put("request_id", requestId).put("allow", allow)
        // The reason key is left out of the body when reason is null, empty or only whitespace.
        if (!reason.isNullOrBlank()) body.put("reason", reason)
        client.postJson("group/requests/answer", body)
    }

    suspend fun leave(client: ServerClient) {
        client.postJson("group/leave", JSONObject())
    }

    /** Deleting a group is done by leaving it. */
    suspend fun deleteGroup(client: ServerClient) {
        leave(client)
    }

    suspend fun setMemberPerm(client: ServerClient, sn: Long, allowMask: Int): Int {
        // The mask is clamped to 0..15 before sending, so 20 becomes 15 and -1 becomes 0.
        val body = JSONObject().put("sn", sn).put("allow_mask", allowMask.coerceIn(0, Permission.ALL))
        val resp = client.postJson("group/member_perm", body)
        // Returns the mask from the reply, falling back to the unclamped argument when the reply
        // has no allow_mask.
        return resp.optInt("allow_mask", allowMask)
    }

    fun parseMembers(arr: JSONArray?): List<Member> {
        if (arr == null) return emptyList()
        val out = ArrayList<Member>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            val o = arr.optJSONObject(i) ?: continue
            val last = o.optJSONObject("last_cmd")
            // Optional fields become null instead of sentinels. Timestamps, the command id and
            // user_area_bytes of 0 or less become null, device_state becomes null when absent or
            // JSON null, and fw_ver becomes null when JSON null or empty. All last-command fields
            // are null without a last_cmd object. Within that object, kind and state are null only
            // when their key is missing.
            out += Member(
                sn             = o.optLong("sn"),
                ownerName      = o.optString("owner_name"),
                ownerMasked    = o.optString("owner_masked"),
                mine           = o.optBoolean("mine", false),
                allowMask      = o.optInt("allow_mask", Permission.ALL),
                online         = o.optBoolean("online", false),
                agentEnabled   = o.optBoolean("agent_enabled", false),
                deviceState    = if (o.has("device_state") && !o.isNull("device_state")) o.optInt("device_state", -1) else null,
                fwVer          = if (o.isNull("fw_ver")) null else o.optString("fw_ver").ifEmpty { null },
                lastSeenAtSec  = o.optLong("last_seen_at", 0L).takeIf { it > 0 },
                joinedAtSec    = o.optLong("joined_at"),
                userAreaBytes  = o.optLong("user_area_bytes", 0L).takeIf { it > 0 },
                lastCmdId      = last?.optLong("id", 0L)?.takeIf { it > 0 },
                lastCmdKind    = last?.takeIf { it.has("kind") }?.optInt("kind", 0),
                lastCmdState   = last?.takeIf { it.has("state") }?.optInt("state", 0),
                lastCmdAtSec   = last?.optLong("at", 0L)?.takeIf { it > 0 },
            )
        }
        return out
    }

    fun parseRequests(arr: JSONArray?): List<JoinRequest> {
        if (arr == null) return emptyList()
        val out = ArrayList<JoinRequest>(arr.length())
        for (i in 0 until arr.length()) {
            // As in parseMembers, entries that are not objects are skipped and missing fields
            // default to 0 or an empty string.
            val o = arr.optJSONObject(i) ?: continue
            out += JoinRequest(
                requestId    = o.optLong("request_id"),
                sn           = o.optLong("sn"),
                groupId      = o.optLong("group_id"),
                groupName    = o.optString("group_name"),
                fromMasked   = o.optString("from_masked"),
                createdAtSec = o.optLong("created_at"),
                expiresAtSec = o.optLong("expires_at"),
            )
        }
        return out
    }
}
