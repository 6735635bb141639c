/*
 * Wraps four command endpoints of a ServerClient: create sends one command to a list of device
 * serial numbers, status reads the whole batch, pending polls the queue for one client id, and
 * report sends one execution result. Each call builds a JSONObject or query map, passes it to
 * client.postJson or client.getJson, and maps the reply into immutable data classes. Missing reply
 * fields fall back to opt* defaults, and array entries that are not objects are skipped. Integer
 * wire codes become enums through fromCode lookups. No state is kept between calls.
 */
package com.fenranix.cuso4__v1.net

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 批控命令客户端封装。
 *
 * 复用 [ServerClient] 的异常体系(ApiException / ApiFailure),
 * 把 cmd / cmd/status / cmd/pending / cmd/result 四个端点收口到一处,
 * 调用方只管调公开方法 + 处理结果,不操作 JSONObject。
 */
object CmdApi {

    /**
     * Bounds in seconds that pending uses for the poll interval it returns.
     */
    const val DEFAULT_NEXT_IN_SEC = 10
    const val MAX_NEXT_IN_SEC = 60
    const val MIN_NEXT_IN_SEC = 1

    /** cmd 返回。 */
    data class CreatedCmd(val cmdId: Long, val targets: List<Target>)

    data class Target(val sn: Long, val state: TargetState)

    /** cmd/status 返回的整批视图。 */
    data class CmdStatus(
        val cmdId: Long,
        val kind: Kind?,
        val done: Boolean,
        val targets: List<StatusTarget>,
    )

    data class StatusTarget(
        val sn: Long,
        val state: TargetState,
        val errorCode: Int?,
        val errorText: String?,
        val finishedAtSec: Long?,
    )

    /** cmd/pending 单条 cmd。 */
    data class PendingCmd(
        val cmdId: Long,
        val sn: Long,
        val kind: Kind?,
        val rawKind: Int,
        val params: JSONObject,
        val expiresAtSec: Long,
        val createdAtSec: Long,
        val fromMasked: String,
    ) {
        /** convenience accessor — params["level"] (BRIGHTNESS / BACKLIGHT) */
        val level: Int get() = params.optInt("level", 50)

        /** convenience accessor — params["angle"] (ROTATION) */
        val angle: Int get() = params.optInt("angle", 0)

        /** convenience accessor — params["blob_id"] (SEND_CU) */
        val blobId: String? get() = params.optString("blob_id").takeIf { it.isNotEmpty() }

        /** convenience accessor — params["size"] (SEND_CU 字节数) */
        val blobSize: Long?
            get() = params.optLong("size", 0).takeIf { it > 0L }
    }

    /**
     * As built by pending, nextInSec always lies in MIN_NEXT_IN_SEC..MAX_NEXT_IN_SEC.
     */
    data class PendingResult(val cmds: List<PendingCmd>, val nextInSec: Int)

    /**
     * Codes 2 to 5 equal the TargetState codes of the same names, so a reported state reads back
     * in status as that same target state.
     */
    enum class ReportState(val code: Int) {
        RUNNING(2),
        OK(3),
        FAIL(4),
        EXPIRED(5),
    }

    /**
     * code is the value sent as "kind" in create and read back from replies. firmwareCmd is only a
     * descriptive string, and PAUSE and RESUME share "0x23".
     */
    enum class Kind(val code: Int, val firmwareCmd: String) {
        BRIGHTNESS(1, "0x21"),
        PAUSE(2, "0x23"),
        RESUME(3, "0x23"),
        ROTATION(4, "0x2B"),
        SEND_CU(5, "0x20 + 0x01/0x02"),
        BACKLIGHT(6, "0x24");

        companion object {
            /**
             * Linear search over the entries. An unknown code such as 7 or -1 yields null.
             */
            fun fromCode(code: Int): Kind? = entries.find { it.code == code }
        }
    }

    enum class TargetState(val code: Int) {
        PENDING(0),
        DISPATCHED(1),
        RUNNING(2),
        OK(3),
        FAIL(4),
        EXPIRED(5),
        OFFLINE(6),
        ;

        /**
         * OK, FAIL, EXPIRED and OFFLINE end a target. PENDING, DISPATCHED and RUNNING do not.
         * status relies on this split to derive done.
         */
        val terminal: Boolean get() = this == OK || this == FAIL || this == EXPIRED || this == OFFLINE

        companion object {
            fun fromCode(code: Int): TargetState? = entries.find { it.code == code }
        }
    }

    /**
     * POST cmd — 一键分发命令到设备组。
     *
     * @param clientCmdId 客户端生成的命令 id,原样作为 client_cmd_id 上送
     */
    suspend fun create(
        client: ServerClient,
        kind: Kind,
        sns: List<Long>,
        params: JSONObject,
        clientCmdId: String,
    ): CreatedCmd {
        // sns goes out as a JSON array of numbers, and the caller's params object is embedded as
        // the "params" value.
        val body = JSONObject()
            .put("kind", kind.code)
            .put("sns", JSONArray(sns))
            .put("params", params)
            .put("client_cmd_id", clientCmdId)
        val json = client.postJson("cmd", body)
        // A missing targets array gives an empty list. A missing sn becomes 0. A missing or
        // unknown state (read as -1) becomes PENDING rather than failing.
        val arr = json.optJSONArray("targets") ?: JSONArray()
        val targets = ArrayList<Target>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            targets.add(
                Target(
                    sn = o.optLong("sn", 0L),
                    state = TargetState.fromCode(o.optInt("state", -1)) ?: TargetState.PENDING,
                ),
            )
        }
        // A reply without cmd_id yields cmdId 0.
        return CreatedCmd(
            cmdId = json.optLong("cmd_id", 0L),
            targets = targets,
        )
    }

    /** GET cmd/status — 批次视图。 */
    suspend fun status(client: ServerClient, cmdId: Long): CmdStatus {
        val json = client.getJson("cmd/status", mapOf("cmd_id" to cmdId.toString()))
        // A missing cmd object is the only shape error that throws. Every other missing field
        // falls back to a default.
        val cmd = json.optJSONObject("cmd")
            ?: throw ApiException(ApiFailure.Malformed("cmd/status 缺 cmd 对象"))
        val targetsArr = cmd.optJSONArray("targets") ?: JSONArray()
        val targets = ArrayList<StatusTarget>(targetsArr.length())
        for (i in 0 until targetsArr.length()) {
            val o = targetsArr.optJSONObject(i) ?: continue
            // errorCode is null when the key is absent, JSON null or 0. errorText is null when
            // empty, and finishedAtSec is null when the value is missing or not positive.
            targets.add(
                StatusTarget(
                    sn = o.optLong("sn", 0L),
                    state = TargetState.fromCode(o.optInt("state", -1)) ?: TargetState.PENDING,
                    errorCode = if (o.has("error_code") && !o.isNull("error_code"))
                        o.optInt("error_code", 0).takeIf { it != 0 } else null,
                    errorText = o.optString("error_text").takeIf { it.isNotEmpty() },
                    finishedAtSec = o.optLong("finished_at", 0L).takeIf { it > 0L },
                ),
            )
        }
        // done 字段缺省时按 targets 全终态判
        val derivedDone = targets.isNotEmpty() && targets.all { it.state.terminal }
        // kind is null when missing (read as -1) or unknown. An explicit done value wins.
        // Otherwise targets [OK, OFFLINE] give true, [OK, RUNNING] give false, and an empty list
        // gives false.
        return CmdStatus(
            cmdId = cmdId,
            kind = Kind.fromCode(cmd.optInt("kind", -1)).takeIf { cmd.optInt("kind", -1) >= 0 },
            done = cmd.optBoolean("done", derivedDone),
            targets = targets,
        )
    }

    /** GET cmd/pending — 拉取自己未处理的命令队列。 */
    suspend fun pending(client: ServerClient, clientId: String, since: Long): PendingResult {
        // since is sent as a decimal string next to client_id, and both travel as query
        // parameters.
        val json = client.getJson(
            "cmd/pending",
            mapOf("client_id" to clientId, "since" to since.toString()),
        )
        val arr = json.optJSONArray("cmds") ?: JSONArray()
        val cmds = ArrayList<PendingCmd>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // rawKind keeps the integer even when kind is null for an unknown code. A missing kind
            // is stored as -1.
            val kindCode = o.optInt("kind", -1)
            cmds.add(
                PendingCmd(
                    cmdId = o.optLong("cmd_id", 0L),
                    sn = o.optLong("sn", 0L),
                    kind = Kind.fromCode(kindCode),
                    rawKind = kindCode,
                    params = o.optJSONObject("params") ?: JSONObject(),
                    expiresAtSec = o.optLong("expires_at", 0L),
                    createdAtSec = o.optLong("created_at", 0L),
                    fromMasked = o.optString("from_masked"),
                ),
            )
        }
        // A missing next_in_sec means 10, and any value is clamped to 1..60, so 0 polls after 1
        // second and 300 after 60.
        val nextInSec = json.optInt("next_in_sec", DEFAULT_NEXT_IN_SEC).coerceIn(MIN_NEXT_IN_SEC, MAX_NEXT_IN_SEC)
        return PendingResult(cmds = cmds, nextInSec = nextInSec)
    }

    /**
     * POST cmd/result — 上报本地执行结果(单 item)。
     *
     * 返回服务端的 `already` 字段(缺省 false)。
     */
    @Throws(JSONException::class)
    suspend fun report(
        client: ServerClient,
        cmdId: Long,
        sn: Long,
        state: ReportState,
        errorCode: Int? = null,
        errorText: String? = null,
        deviceState: Int? = null,
    ): Boolean {
        // cmd_id, sn and state are always sent. The optional keys below are added only when they
        // have a value.
        val body = JSONObject()
            .put("cmd_id", cmdId)
            .put("sn", sn)
            .put("state", state.code)
        if (errorCode != null) body.put("error_code", errorCode)
        // A null or blank errorText is left out entirely. A longer text is cut to its first 200
        // characters.
        if (!errorText.isNullOrBlank()) body.put("error_text", errorText.take(200))
        if (deviceState != null) body.put("device_state", deviceState)
        val json = client.postJson("cmd/result", body)
        // A reply without the already field counts as false.
        return json.optBoolean("already", false)
    }
}
