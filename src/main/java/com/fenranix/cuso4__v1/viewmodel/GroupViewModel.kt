/*
 * Holds the group screen's state and talks to the group and command APIs for it. Every change goes
 * through postUi, which records the new GroupUiState in latestUi before posting it, so background
 * coroutines and the main thread build on the same latest value. Most network actions follow one
 * order: check busy, post busy, run a best-effort handshake, make the call through call, then
 * reload with loadMine. loadMine writes the result to the preference cache, which also seeds the
 * state at construction and in reloadCachedState. A command is sent once to the selected SNs, then
 * polled by startPolling, whose results appear per member in memberRows.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.ApiResult
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.net.GroupAllow
import com.fenranix.cuso4__v1.net.GroupApi
import com.fenranix.cuso4__v1.net.HandshakeOutcome
import com.fenranix.cuso4__v1.net.apiCallSuspend
import com.fenranix.cuso4__v1.net.isSessionInvalid
import com.fenranix.cuso4__v1.ui.group.GroupRoleUi
import com.fenranix.cuso4__v1.ui.group.RemoteFailureText
import com.fenranix.cuso4__v1.util.DeveloperMode
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 组队域 VM：组队状态、加入 / 审批、成员权限、命令下发与 cmd_status 轮询。
 *
 * - 组队状态落本地缓存，创建时先用缓存恢复。
 * - [refresh] 确保握手后拉取一次组队状态。
 * - 控制端下发：一条命令发给所有选定目标，再轮询 cmd_status（间隔 1s、最多 20 次）
 *   把逐台结果映射进 [CmdProgress]；下发后清空已选成员。
 */
class GroupViewModel(application: Application) : AndroidViewModel(application) {

    /** 组队区整体 UI 状态。 */
    data class GroupUiState(
        val state: GroupApi.MineState? = null,
        val selected: Set<Long> = emptySet(),
        val busy: Boolean = false,
        val searchResult: GroupApi.SearchResult? = null,
        val progress: CmdProgress? = null,
    ) {
        /**
         * With no loaded state, the role is NONE and the lists below are empty, so views can read
         * them without null checks.
         */
        val role: GroupApi.Role get() = state?.role ?: GroupApi.Role.NONE
        val group get() = state?.group
        val members get() = state?.members ?: emptyList()
        val requests get() = state?.requests ?: emptyList()
        /**
         * Comparing to true turns a null state into false.
         */
        val inGroup get() = state?.inGroup == true

        /** 本机设备是否在成员列表中。 */
        val myDeviceInGroup: Boolean get() = members.any { it.mine }

        /** Agent 开关行可见性：已入组，且本机为成员或本机设备在组内。 */
        val showsAgentSwitch: Boolean
            get() = inGroup && (role == GroupApi.Role.MEMBER || myDeviceInGroup)

        /** 成员行 = 成员 + 本轮下发结果。 */
        val memberRows: List<MemberRow> get() = members.map { m ->
            MemberRow(member = m, outcome = progress?.outcomes?.get(m.sn))
        }

        val selectedCount: Int get() = selected.size
    }

    /** 成员行：成员 + 下发结果。 */
    data class MemberRow(val member: GroupApi.Member, val outcome: TargetOutcome?)

    /** 一轮下发的进度。done = 服务端判定整条 cmd 完成，或全部目标都已到终态。 */
    data class CmdProgress(
        val cmdId: Long,
        val total: Int,
        val finished: Int,
        val done: Boolean = false,
        val outcomes: Map<Long, TargetOutcome> = emptyMap(),
    )

    /** 单台下发结果。 */
    data class TargetOutcome(
        val sn: Long,
        val state: CmdApi.TargetState,
        val errorCode: Int?,
        val errorText: String?,
    ) {
        /** 失败原因文案；开发者模式下优先返回详细信息。 */
        fun failReason(context: Context): String {
            // In developer mode the detailed text wins only if it is not blank; otherwise the
            // mapped string resource for the error code is used.
            if (DeveloperMode.isEnabled()) {
                val detail = RemoteFailureText.devDetail(errorCode, errorText)
                if (detail.isNotBlank()) return detail
            }
            return context.getString(RemoteFailureText.normalRes(errorCode))
        }
    }

    /**
     * The cast needs the process Application to be CUSO4Application; any other class throws here,
     * at construction.
     */
    private val app = application as CUSO4Application
    private val client = app.serverClient
    private val prefs = app.preferenceHelper

    /**
     * Seeds the screen from the cached JSON, so a group shows before any network call; cachedState
     * gives null when there is no cache or it fails to parse.
     */
    private val _ui = MutableLiveData(GroupUiState(cachedState()))
    /**
     * The state last posted: LiveData's value lags behind postValue until the main thread takes
     * the post, so the updates below build on this one.
     */
    @Volatile private var latestUi: GroupUiState = _ui.value!!
    val ui: LiveData<GroupUiState> = _ui

    /** 一次性失败。 */
    private val _failure = MutableLiveData<ApiFailure?>()
    val failure: LiveData<ApiFailure?> = _failure

    /** 一次性成功（字符串资源）。 */
    private val _success = MutableLiveData<Int?>()
    val success: LiveData<Int?> = _success

    /** 刷新后有待审批的加入请求。 */
    private val _approvalDue = MutableLiveData(false)
    val approvalDue: LiveData<Boolean> = _approvalDue

    /** 同意加入后自动开启了 Agent。 */
    private val _agentAutoStarted = MutableLiveData(false)
    val agentAutoStarted: LiveData<Boolean> = _agentAutoStarted

    /** 退出组后需停止 Agent。 */
    private val _agentStopDue = MutableLiveData(false)
    val agentStopDue: LiveData<Boolean> = _agentStopDue

    /** 会话失效，需回到登录页。 */
    private val _sessionExpired = MutableLiveData(false)
    val sessionExpired: LiveData<Boolean> = _sessionExpired

    /**
     * Only the latest poll loop is kept, so startPolling can cancel the one before it.
     */
    private var pollJob: Job? = null

    /** 本机是否持有登录 token（未登录则不联网刷新）。 */
    fun hasStoredToken(): Boolean = app.tokenVault.load() != null

    /** Agent 总开关状态。 */
    fun agentEnabled(): Boolean = prefs.isAgentEnabled

    /** 当前组名，无组时为空串。 */
    fun agentControllerName(): String = state()?.group?.name ?: ""

    /**
     * These consume methods use setValue, so they must run on the main thread; they write only
     * when a value is pending, which avoids an extra notification.
     */
    fun consumeFailure() { if (_failure.value != null) _failure.value = null }
    fun consumeSuccess() { if (_success.value != null) _success.value = null }
    fun consumeAgentAutoStarted() { if (_agentAutoStarted.value == true) _agentAutoStarted.value = false }
    /** 由主页消费，避免反复触发。 */
    fun consumeApprovalDue() { if (_approvalDue.value == true) _approvalDue.value = false }
    fun consumeAgentStopDue() { if (_agentStopDue.value == true) _agentStopDue.value = false }
    fun onSessionExpiredHandled() { if (_sessionExpired.value == true) _sessionExpired.value = false }

    /** 从本地缓存恢复组队状态，并清掉已不在成员列表中的选中 SN（非控制端清空选中）。 */
    fun reloadCachedState() {
        val cached = cachedState()
        val current = currentUi()
        // A selection is kept only when the cache says this device is the controller and the SN is
        // still a member; e.g. selected {1, 2} with cached members {2, 3} leaves {2}.
        val selected = current.selected.filterTo(LinkedHashSet()) { sn ->
            cached != null && cached.role == GroupApi.Role.CONTROLLER && cached.members.any { it.sn == sn }
        }
        postUi(current.copy(state = cached, selected = selected))
    }

    /** 确保握手后拉取一次组队状态；握手失败时上报失败。 */
    fun refresh() {
        // Without a token nothing happens, not even the busy flag.
        if (!hasStoredToken()) return
        postBusy(true)
        app.appScope.launch {
            // An exception in the handshake becomes null and is not reported; only a Failed
            // outcome is posted, and the group state is still fetched either way.
            val outcome = runCatching { app.ensureHandshake(force = true) }.getOrNull()
            if (outcome is HandshakeOutcome.Failed) _failure.postValue(outcome.failure)
            loadMine()
            postBusy(false)
        }
    }

    /** 拉取组队状态，成功则落缓存并刷新 UI。 */
    private suspend fun loadMine() {
        when (val r = call { GroupApi.mine(client) }) {
            is ApiResult.Ok -> applyState(r.value)
            is ApiResult.Err -> postFailure(r.failure)
        }
    }

    /**
     * The cache is written before the UI is posted, so a later reloadCachedState or a new view
     * model sees the same state.
     */
    private fun applyState(state: GroupApi.MineState) {
        // 落本地缓存。
        prefs.groupCacheJson = encodeCache(state.role, state.group, state.members, state.requests)
        // 落地成员 allow_mask 镜像。
        prefs.groupAllowRaw = GroupAllow.encode(state.members)
        val current = currentUi()
        val sel = if (state.role == GroupApi.Role.CONTROLLER) {
            current.selected.filter { sn -> state.members.any { it.sn == sn } }.toSet()
        } else {
            emptySet()
        }
        // A fresh GroupUiState drops searchResult, progress and busy; a poll still running adds
        // progress back on its next tick.
        postUi(GroupUiState(state = state, selected = sel))
        // This flag is only ever set to true here; it stays true until consumeApprovalDue clears
        // it.
        if (state.requests.isNotEmpty()) _approvalDue.postValue(true)
    }

    /** 按 SN 搜索设备。 */
    fun searchSn(raw: String) {
        // " 123 " parses to 123, while "abc" gives null and "-5" gives -5; both are rejected
        // below.
        val sn = raw.trim().toLongOrNull()
        if (sn == null || sn <= 0) {
            // An invalid input also clears the earlier search result, so a stale device is not
            // shown.
            postUi(currentUi().copy(searchResult = null))
            _failure.postValue(ApiFailure.Business(ApiCode.BAD_PARAM, "请输入数字设备 SN"))
            return
        }
        postBusy(true)
        app.appScope.launch {
            // The handshake result is ignored; a failure shows up as an error from the call that
            // follows.
            runCatching { app.ensureHandshake(force = true) }
            val r = call { GroupApi.searchSn(client, sn) }
            // Busy is cleared before the result is posted, as two separate updates.
            postBusy(false)
            when (r) {
                is ApiResult.Ok -> postUi(currentUi().copy(searchResult = r.value))
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /** 请求加入；按是否自动加入给出不同提示，随后刷新状态。 */
    fun requestJoin(raw: String) {
        val sn = raw.trim().toLongOrNull()
        if (sn == null || sn <= 0) {
            _failure.postValue(ApiFailure.Business(ApiCode.BAD_PARAM, "请输入数字设备 SN"))
            return
        }
        // The input is checked before the busy flag, so bad input is reported even while another
        // action runs.
        if (isBusy()) return
        postBusy(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(force = true) }
            when (val r = call { GroupApi.joinRequest(client, sn) }) {
                is ApiResult.Ok -> {
                    _success.postValue(if (r.value.autoJoined) R.string.group_joined else R.string.group_join_sent)
                    loadMine()
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
            postBusy(false)
        }
    }

    /** 控制端审批加入请求：同意 → 自动开启 Agent 并刷新；拒绝 → 仅刷新。 */
    fun answerRequest(requestId: Long, allow: Boolean) {
        if (isBusy()) return
        postBusy(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(force = true) }
            when (val r = call { GroupApi.answerRequest(client, requestId, allow) }) {
                is ApiResult.Ok -> {
                    if (allow) {
                        // 同意加入 ⇒ 总开关自动开，由主页消费 agentAutoStarted。
                        _success.postValue(R.string.group_joined)
                        // The Agent switch is turned on in preferences before the success flag is
                        // posted, so the home page sees it already enabled when it reacts.
                        prefs.isAgentEnabled = true
                        _agentAutoStarted.postValue(true)
                        loadMine()
                    } else {
                        loadMine()
                    }
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
            postBusy(false)
        }
    }

    /** 控制端设置成员权限，成功后刷新成员列表。 */
    fun setMemberPerm(sn: Long, allowMask: Int) {
        if (isBusy()) return
        postBusy(true)
        app.appScope.launch {
            // Unlike the other actions, no handshake is run before this call.
            when (val r = call { GroupApi.setMemberPerm(client, sn, allowMask) }) {
                is ApiResult.Ok -> {
                    _success.postValue(R.string.group_perm_saved)
                    loadMine()
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
            postBusy(false)
        }
    }

    /** 成员当前 allow_mask；找不到成员时为 15。 */
    fun allowMaskOf(sn: Long): Int =
        (state()?.members)?.firstOrNull { it.sn == sn }?.allowMask ?: GroupApi.Permission.ALL

    /** 按本地成员信息对文件大小做预校验（不联网）。 */
    fun checkCuSize(fileBytes: Long, sns: List<Long>): GroupAllow.CuSize {
        val members = state()?.members.orEmpty()
        // The caps list keeps the order of sns; an SN not in the local member list gives a null
        // entry.
        val caps = sns.map { sn -> members.firstOrNull { it.sn == sn }?.userAreaBytes }
        return GroupAllow.cuSizeCheck(fileBytes, caps)
    }

    /** Agent 总开关。 */
    fun setAgentEnabled(enabled: Boolean) {
        prefs.isAgentEnabled = enabled
    }

    // ---------- 多选（控制端） ----------

    fun toggleSelection(sn: Long, checked: Boolean) {
        val current = currentUi()
        val next = current.selected.toMutableSet()
        // The selection is a set, so checking an SN twice keeps one copy and unchecking one that
        // is absent changes nothing.
        if (checked) next.add(sn) else next.remove(sn)
        postUi(current.copy(selected = next))
    }

    /** 当前选中 SN。 */
    fun selectedSns(): List<Long> = currentUi().selected.toList()

    /** 向选中目标下发一般命令；无选中时回调 onNoSelection。 */
    fun sendCommand(kind: CmdApi.Kind, params: JSONObject, onNoSelection: () -> Unit) {
        val sns = selectedSns()
        if (sns.isEmpty()) {
            onNoSelection()
            return
        }
        dispatch(kind, sns, params)
    }

    /** 发送 CU：params 为 blob_id 与可选 size；取不到 blob_id 时提示。 */
    @Throws(JSONException::class)
    fun sendCu(sns: List<Long>, sizeBytes: Long? = null, blobIdProvider: () -> String) {
        // An empty target list returns before blobIdProvider is called.
        if (sns.isEmpty()) return
        val blobId = blobIdProvider()
        if (blobId.isNullOrBlank()) {
            _success.postValue(R.string.blob_no_source)
            return
        }
        val p = JSONObject().put("blob_id", blobId)
        // size is sent only when it is positive; null or 0 leaves the key out.
        if (sizeBytes != null && sizeBytes > 0) p.put("size", sizeBytes)
        dispatch(CmdApi.Kind.SEND_CU, sns, p)
    }

    /** 把一条命令下发给所有目标，成功后进入轮询。 */
    private fun dispatch(kind: CmdApi.Kind, sns: List<Long>, params: JSONObject) {
        // Because the busy check is here, sendCommand and sendCu are silently dropped while
        // another action runs.
        if (isBusy()) return
        postBusy(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(force = true) }
            // Each dispatch makes a new random UUID as the key passed to CmdApi.create.
            val idem = UUID.randomUUID().toString()
            val r = call { CmdApi.create(client, kind, sns, params, idem) }
            // Busy is cleared before polling starts, so other actions are not blocked while
            // results arrive.
            postBusy(false)
            when (r) {
                is ApiResult.Ok -> {
                    val cmdId = r.value.cmdId
                    // A success with a cmd_id of 0 or less is reported as malformed and nothing is
                    // polled.
                    if (cmdId <= 0) {
                        postFailure(ApiFailure.Malformed("cmd ok without cmd_id"))
                        return@launch
                    }
                    startPolling(cmdId, sns)
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /**
     * 轮询 cmd_status（间隔 1s、最多 20 次），把已下发目标的结果映射进进度；
     * 请求出错或本轮完成即停止。
     */
    private fun startPolling(cmdId: Long, sns: List<Long>) {
        // Cancelling the old loop keeps two commands from writing progress over each other.
        pollJob?.cancel()
        val total = sns.size
        val targets = sns.toHashSet()
        // Progress starts at 0 of total, and the selection is cleared at the same time.
        postUi(currentUi().copy(progress = CmdProgress(cmdId, total, 0), selected = emptySet()))
        pollJob = app.appScope.launch {
            repeat(POLL_MAX) {
                // The delay comes before each request, so the first status is asked about 1s after
                // dispatch and the loop ends after about 20s.
                delay(POLL_INTERVAL_MS)
                val r = call { CmdApi.status(client, cmdId) }
                when (r) {
                    is ApiResult.Ok -> {
                        val st = r.value
                        val outcomes = st.targets
                            .filter { it.sn in targets }
                            .associate { it.sn to TargetOutcome(it.sn, it.state, it.errorCode, it.errorText) }
                        // Example: 3 targets, 2 in a terminal state, 1 pending and st.done false
                        // gives finished 2 and done false; a target missing from the response
                        // never counts as finished.
                        val finished = outcomes.values.count { it.state.terminal }
                        // done = 服务端判定，或全体目标都已到终态。
                        val done = st.done || finished == total
                        postUi(
                            currentUi().copy(
                                progress = CmdProgress(cmdId, total, finished, done, outcomes),
                            ),
                        )
                        // Polling stops once done; after POLL_MAX rounds without done, the last
                        // progress stays with done false.
                        if (done) return@launch
                    }
                    is ApiResult.Err -> return@launch
                }
            }
        }
    }

    /** 退出组：动作按当前角色决定；成功后关闭 Agent、清本地缓存并重新拉取。 */
    fun leaveGroup() {
        if (isBusy()) return
        // The role is read before the call, so the success text matches the role held when
        // leaving, not the one reloaded afterwards.
        val role = state()?.role ?: GroupApi.Role.NONE
        val action = GroupRoleUi.leaveAction(role)
        postBusy(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(force = true) }
            when (val r = call { GroupApi.leave(client) }) {
                is ApiResult.Ok -> {
                    // The Agent switch and both caches are cleared before loadMine, so if that
                    // reload fails the cache stays empty.
                    prefs.isAgentEnabled = false
                    // 清成员权限镜像与组队缓存。
                    prefs.groupAllowRaw = null
                    prefs.groupCacheJson = null
                    _agentStopDue.postValue(true)
                    _success.postValue(action.successRes)
                    loadMine()
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
            postBusy(false)
        }
    }

    /**
     * latestUi is set at once, while LiveData may merge several posts and deliver only the last
     * one.
     */
    private fun postUi(ui: GroupUiState) { latestUi = ui; _ui.postValue(ui) }
    private fun currentUi(): GroupUiState = latestUi
    private fun state(): GroupApi.MineState? = latestUi.state
    private fun isBusy(): Boolean = latestUi.busy
    private fun postBusy(busy: Boolean) { postUi(currentUi().copy(busy = busy)) }

    private fun postFailure(failure: ApiFailure) {
        // An invalid session notifies sessionGate and raises sessionExpired, and the failure is
        // still posted after that.
        if (failure.isSessionInvalid()) {
            app.sessionGate.onSessionInvalid()
            _sessionExpired.postValue(true)
        }
        _failure.postValue(failure)
    }

    // ---------- 本地缓存 ----------

    private fun encodeCache(
        role: GroupApi.Role,
        group: GroupApi.GroupInfo?,
        members: List<GroupApi.Member>,
        requests: List<GroupApi.JoinRequest>,
    ): String {
        // Each member is written with the keys GroupApi.parseMembers reads back in cachedState; a
        // null deviceState is stored as JSONObject.NULL.
        val m = JSONArray().apply {
            members.forEach { mem ->
                put(
                    JSONObject()
                        .put("sn", mem.sn)
                        .put("owner_name", mem.ownerName)
                        .put("owner_masked", mem.ownerMasked)
                        .put("allow_mask", mem.allowMask)
                        .put("online", mem.online)
                        .put("agent_enabled", mem.agentEnabled)
                        .put("device_state", mem.deviceState ?: JSONObject.NULL)
                        .put("mine", mem.mine),
                )
            }
        }
        val r = JSONArray().apply {
            requests.forEach { req ->
                put(
                    JSONObject()
                        .put("request_id", req.requestId)
                        .put("sn", req.sn)
                        .put("from_masked", req.fromMasked)
                        .put("expires_at", req.expiresAtSec),
                )
            }
        }
        // member_count is 0 with no group; group_id and group_name are written only when a group
        // exists.
        val o = JSONObject()
            .put("role", role.wire)
            .put("member_count", group?.memberCount ?: 0)
            .put("members", m)
            .put("requests", r)
        if (group != null) {
            o.put("group_id", group.id)
            o.put("group_name", group.name)
        }
        return o.toString()
    }

    private fun cachedState(): GroupApi.MineState? = runCatching {
        // runCatching is inline, so this return leaves cachedState with null when nothing is
        // cached; a parse exception also gives null through getOrNull.
        val json = prefs.groupCacheJson ?: return null
        val o = JSONObject(json)
        // optString gives "" for a missing key, and the literal "null" is rejected too; either way
        // there is no group. Fields that were not cached are set to 0.
        val group = o.optString("group_name").takeIf { it.isNotEmpty() && it != "null" }?.let {
            GroupApi.GroupInfo(
                o.optLong("group_id", 0),
                it,
                0L,
                o.optInt("member_count", 0),
                0,
            )
        }
        GroupApi.MineState(
            role = GroupApi.Role.fromWire(o.optString("role")),
            group = group,
            members = GroupApi.parseMembers(o.optJSONArray("members")),
            requests = GroupApi.parseRequests(o.optJSONArray("requests")),
        )
    }.getOrNull()

    /**
     * Every network call goes through apiCallSuspend, so callers get an ApiResult instead of
     * handling exceptions.
     */
    private suspend fun <T> call(block: suspend () -> T): ApiResult<T> = apiCallSuspend(block)

    private companion object {
        // Poll interval of 1s and at most 20 status requests per command.
        const val POLL_INTERVAL_MS = 1000L
        const val POLL_MAX = 20
    }
}
