/*
 * Shows the device-group screen and drives it from a shared GroupViewModel. The screen covers a
 * login gate, server-side session verification, searching and joining a group, an agent switch,
 * join-request approvals, a selectable member list with per-member permission editing, and a
 * collapsible batch remote-control panel. Each `ui` emission is cached in `lastUi` and passed to
 * `render`, which rebuilds every card from that state plus the local `loggedIn` flag; user actions
 * call straight back into the view model. A `.cu` file goes through these steps: pick or take the
 * newest generated file, copy it into cache, confirm, pre-check its size, upload with `CuRelay`,
 * then `sendCu` to the selected devices.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.FragmentDeviceGroupBinding
import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.ApiException
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.net.GroupAllow
import com.fenranix.cuso4__v1.net.GroupApi
import com.fenranix.cuso4__v1.net.NetText
import com.fenranix.cuso4__v1.net.SessionGuard
import com.fenranix.cuso4__v1.service.AgentService
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.ui.activity.LoginActivity
import com.fenranix.cuso4__v1.ui.group.GroupBatchControl
import com.fenranix.cuso4__v1.ui.group.GroupRoleUi
import com.fenranix.cuso4__v1.ui.group.RemoteFailureText
import com.fenranix.cuso4__v1.util.CuRelay
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.viewmodel.GroupViewModel
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

class DeviceGroupFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; asynchronous callbacks check `_binding
     * != null` before touching views, because `binding` throws outside that window.
     */
    private var _binding: FragmentDeviceGroupBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so the state outlives this fragment's view and is shared with
     * anything else in that activity using the same view model.
     */
    private val groupViewModel: GroupViewModel by activityViewModels()

    /** controller 视图的成员多选列表 */
    private lateinit var membersAdapter: MembersAdapter

    /**
     * Set first from whether a token is stored, then confirmed or cleared by `verifySession`;
     * `render` uses it to choose between the login card and everything else.
     */
    private var loggedIn = false
    /**
     * Null until the view model's first emission; callers fall back to a default `GroupUiState` so
     * that re-renders triggered from outside the view model still have a state to draw.
     */
    private var lastUi: GroupViewModel.GroupUiState? = null

    /** 已弹过审批弹窗的 requestId，防同一条反复弹 */
    private var approvalShownFor = -1L
    /**
     * Held so a newer approval can dismiss the previous dialog, and so onDestroyView can dismiss
     * it before the window goes away.
     */
    private var approvalDialog: AlertDialog? = null

    /** 远控批量控制面板的展开态（纯本地 UI 状态）。 */
    private var batchExpanded = false

    /**
     * 会话核验状态：
     *  - [sessionVerified] 本会话是否已核验通过；
     *  - [sessionVerifying] 核验进行中，防重入。
     */
    private var sessionVerified = false
    /**
     * Both flags are plain fields with no saved-state handling, so a new fragment instance starts
     * unverified and checks the session again.
     */
    private var sessionVerifying = false

    /**
     * `requireActivity` throws if the fragment is detached, so use this only while attached.
     */
    private val app get() = requireActivity().application as CUSO4Application

    // 系统文件选择器（SAF），不限 MIME，由用户自选 .cu；拷进缓存后进入发送确认
    private val pickCuFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Runs in the result callback; any failure while copying collapses to null and is reported
        // with the local-space message.
        val file = copyPickedToCache(uri)
        if (file == null) {
            toast(getString(R.string.blob_local_space))
            return@registerForActivityResult
        }
        confirmAndSendCu(file)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned root itself.
        _binding = FragmentDeviceGroupBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is only a first guess from token presence; the server verdict arrives later through
        // verifySession.
        loggedIn = groupViewModel.hasStoredToken()
        // setupMembers must come before any render call, since `render` may call
        // `membersAdapter.submit` and the lateinit adapter would throw if it were not yet
        // assigned.
        setupMembers()
        setupActions()
        setupObservers()
        setupSessionGate()
        // Draws the cards for the current `loggedIn` value right away instead of waiting for the
        // first LiveData delivery.
        render(lastUi ?: GroupViewModel.GroupUiState())
    }

    private fun setupMembers() {
        // The adapter keeps no selection of its own; checkbox changes and permission edits go to
        // the view model, and the new state comes back through `submit`.
        membersAdapter = MembersAdapter(
            requireContext(),
            onToggle = { sn, checked -> groupViewModel.toggleSelection(sn, checked) },
            onEditPerm = { sn -> showPermDialog(sn) },
        )
        binding.recyclerMembers.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerMembers.adapter = membersAdapter
    }

    private fun setupActions() {
        binding.btnLogin.setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }
        binding.btnSearch.setOnClickListener { groupViewModel.searchSn(text(binding.inputSn)) }
        binding.btnRequestJoin.setOnClickListener { groupViewModel.requestJoin(text(binding.inputSn)) }
        // CompoundButton fires this listener on programmatic changes too, so the auto-start
        // observer and renderAgentSwitch also persist the value and start or stop AgentService
        // when they flip the switch.
        binding.switchAgent.setOnCheckedChangeListener { _, checked ->
            groupViewModel.setAgentEnabled(checked)
            if (checked) {
                AgentService.start(requireContext(), groupViewModel.agentControllerName())
            } else {
                AgentService.stop(requireContext())
            }
        }
        binding.btnLeave.setOnClickListener { confirmLeave() }

        // 远控批量控制面板
        binding.btnBatchMenu.setOnClickListener { toggleBatchMenu() }
        // Dragging only updates the numeric label; the level is sent only when btnBrightness is
        // pressed.
        binding.seekBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                binding.tvBrightnessValue.text = progress.toString()
            }

            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
        // Syncs the label with the bar's initial progress before the user has touched it.
        binding.tvBrightnessValue.text = binding.seekBrightness.progress.toString()
        binding.btnBrightness.setOnClickListener {
            sendCmd(CmdApi.Kind.BRIGHTNESS, JSONObject().put("level", binding.seekBrightness.progress))
        }
        // Sends on every change of the switch, with level 1 for on and 0 for off.
        binding.switchBatchBacklight.setOnCheckedChangeListener { _, checked ->
            sendCmd(CmdApi.Kind.BACKLIGHT, JSONObject().put("level", if (checked) 1 else 0))
        }
        // The four buttons send the indices 0 to 3 as "angle", while render labels them 0, 90, 180
        // and 270 degrees; for example, btnRotate180 sends angle 2.
        binding.btnRotate0.setOnClickListener { sendCmd(CmdApi.Kind.ROTATION, angleParams(0)) }
        binding.btnRotate90.setOnClickListener { sendCmd(CmdApi.Kind.ROTATION, angleParams(1)) }
        binding.btnRotate180.setOnClickListener { sendCmd(CmdApi.Kind.ROTATION, angleParams(2)) }
        binding.btnRotate270.setOnClickListener { sendCmd(CmdApi.Kind.ROTATION, angleParams(3)) }
        binding.btnPause.setOnClickListener { sendCmd(CmdApi.Kind.PAUSE, JSONObject()) }
        binding.btnResume.setOnClickListener { sendCmd(CmdApi.Kind.RESUME, JSONObject()) }
        // 发送 .cu 两种来源：系统文件选择器／本机刚生成的 .cu
        binding.btnSendCuLocal.setOnClickListener { pickCuFile.launch(arrayOf("*/*")) }
        binding.btnSendCuGenerated.setOnClickListener {
            // Prefers the file from the latest GenerationController result if it still exists, and
            // otherwise falls back to the application's newest generated file.
            val outcome = GenerationController.result.value
            val file = outcome?.result?.file?.takeIf { it.isFile } ?: app.newestGenerated()
            // Both sources are checked again for being a regular file, because the fallback may
            // return null or a path that no longer exists.
            if (file != null && file.isFile) confirmAndSendCu(file)
            else toast(getString(R.string.blob_no_generated))
        }
    }

    /** 有本地 token 才核验会话；否则直接按未登录渲染。 */
    private fun setupSessionGate() {
        // Without a stored token there is nothing to verify, so the screen is drawn as logged out
        // and no request is made.
        if (!loggedIn) {
            render(lastUi ?: GroupViewModel.GroupUiState())
            return
        }
        // A stored token starts verification, and the data refresh runs once the server accepts
        // the session.
        verifySession(refresh = true)
    }

    /**
     * @param refresh 核验通过（或已通过）时是否 [GroupViewModel.refresh] 拉数据
     */
    private fun verifySession(refresh: Boolean) {
        // Once verified, later calls skip the server check and only refresh when asked.
        if (sessionVerified) { if (refresh) groupViewModel.refresh(); return }
        // onViewCreated and onResume both reach this method in quick succession; this guard makes
        // the second call a no-op while the first check is still running.
        if (sessionVerifying) return
        sessionVerifying = true
        // Uses the view lifecycle scope, so the check is cancelled with the view; the finally
        // block still clears the in-progress flag.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Any exception from ensureVerified is treated as the OFFLINE verdict rather than
                // failing the screen.
                val verdict = runCatching { app.sessionGate.ensureVerified() }
                    .getOrDefault(SessionGuard.Verdict.OFFLINE)
                // The view may be gone by the time the suspend call returns, so stop before
                // touching binding.
                if (!isAdded || _binding == null) return@launch
                when (verdict) {
                    SessionGuard.Verdict.VERIFIED -> {
                        sessionVerified = true
                        loggedIn = true
                        if (refresh) groupViewModel.refresh()
                    }
                    SessionGuard.Verdict.NO_SESSION -> {
                        // 视为未登录
                        loggedIn = false
                        toast(getString(R.string.group_need_login))
                    }
                    SessionGuard.Verdict.OFFLINE -> {
                        // 离线：仅提示，登录状态不变
                        toast(getString(R.string.session_verify_offline))
                    }
                }
                // Redraws with the cached state because `loggedIn` may have changed even when the
                // view model emitted nothing.
                render(lastUi ?: GroupViewModel.GroupUiState())
            } finally {
                // In finally so an exception or cancellation cannot leave verification permanently
                // marked as running.
                sessionVerifying = false
            }
        }
    }

    private fun setupObservers() {
        // Every emission is cached first, so later local re-renders use the newest state.
        groupViewModel.ui.observe(viewLifecycleOwner) { ui ->
            lastUi = ui
            render(ui)
        }
        // One-shot event: consuming it right away stops the toast from repeating when the observer
        // is attached again for a new view.
        groupViewModel.agentAutoStarted.observe(viewLifecycleOwner) { started ->
            if (started == true) {
                groupViewModel.consumeAgentAutoStarted()
                toast(getString(R.string.agent_auto_started))
                // Setting the switch triggers its change listener, which persists the flag and
                // starts AgentService.
                if (!binding.switchAgent.isChecked) binding.switchAgent.isChecked = true
            }
        }
        // Consumed before the dialog is shown so that re-observation does not trigger it again;
        // showApprovalDialog also skips a requestId it has already shown.
        groupViewModel.approvalDue.observe(viewLifecycleOwner) { due ->
            if (due == true) {
                groupViewModel.consumeApprovalDue()
                showApprovalDialog()
            }
        }
        // 开发者模式切换后立即重绘
        DeveloperMode.enabled.observe(viewLifecycleOwner) {
            render(lastUi ?: GroupViewModel.GroupUiState())
        }
    }

    /** 有 token：已核验则重绘，否则核验；无 token：按未登录渲染。 */
    override fun onResume() {
        // Returning from LoginActivity lands here, which is how a fresh login is noticed.
        super.onResume()
        // A missing token means logged out, whatever was verified before.
        if (!groupViewModel.hasStoredToken()) {
            loggedIn = false
            render(lastUi ?: GroupViewModel.GroupUiState())
            return
        }
        // A token is present, so the screen is treated as logged in until verification says
        // otherwise.
        loggedIn = true
        // An already-verified session only redraws here; no data refresh is requested.
        if (sessionVerified) {
            render(lastUi ?: GroupViewModel.GroupUiState())
        } else {
            verifySession(refresh = true)
        }
    }

    private fun render(ui: GroupViewModel.GroupUiState) {
        // Reset on every render so the busy indicator tracks the state exactly.
        binding.progressBusy.visibility = if (ui.busy) View.VISIBLE else View.GONE

        // 未登录只显示登录卡；已登录显示身份卡与批量面板
        binding.cardLogin.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.cardIdentity.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.cardBatch.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // Leaving only makes sense while in a group, so the button needs both login and
        // membership.
        binding.btnLeave.visibility = if (loggedIn && ui.inGroup) View.VISIBLE else View.GONE
        // When logged out, the remaining cards are hidden and the rest of rendering, including the
        // batch panel, is skipped.
        if (!loggedIn) {
            binding.cardSearch.visibility = View.GONE
            binding.cardAgent.visibility = View.GONE
            binding.cardRequests.visibility = View.GONE
            binding.cardController.visibility = View.GONE
            return
        }

        val role = ui.role
        // 离组按钮文案随角色
        binding.btnLeave.setText(GroupRoleUi.leaveAction(role).labelRes)
        binding.tvRole.setText(
            when (role) {
                GroupApi.Role.CONTROLLER -> R.string.group_role_controller
                GroupApi.Role.MEMBER -> R.string.group_role_member
                GroupApi.Role.NONE -> R.string.group_role_none
            }
        )
        // 群名与提示：有群才显示
        val group = ui.group
        binding.tvGroupName.visibility = if (group != null) View.VISIBLE else View.GONE
        binding.tvGroupHint.visibility = if (group != null) View.VISIBLE else View.GONE
        group?.let { g ->
            binding.tvGroupName.text = g.name
            // A controller sees the active-group text and the member count; other roles see only
            // the member count.
            binding.tvGroupHint.text =
                if (role == GroupApi.Role.CONTROLLER) {
                    "${getString(R.string.group_control_active_fmt, g.name)} · " +
                        getString(R.string.group_selected_fmt, g.memberCount)
                } else {
                    getString(R.string.group_selected_fmt, g.memberCount)
                }
        }

        // 找群卡：仅不在群时显示
        val showSearch = role == GroupApi.Role.NONE
        binding.cardSearch.visibility = if (showSearch) View.VISIBLE else View.GONE
        if (showSearch) renderSearchResult(ui.searchResult)

        binding.cardAgent.visibility = if (ui.showsAgentSwitch) View.VISIBLE else View.GONE
        // Reads the persisted agent flag from the view model rather than from `ui`.
        renderAgentSwitch()

        // 审批卡：有待审批就显示
        binding.cardRequests.visibility = if (ui.requests.isNotEmpty()) View.VISIBLE else View.GONE
        if (ui.requests.isNotEmpty()) renderRequests(ui.requests)

        // Only roles that can manage see the member list; for others the adapter is left as last
        // submitted.
        val canManage = GroupRoleUi.canManage(role)
        binding.cardController.visibility = if (canManage) View.VISIBLE else View.GONE
        if (canManage) {
            binding.tvSelected.text = getString(R.string.group_selected_fmt, ui.selectedCount)
            // Hands over the full row list and selection, and every row is rebound.
            membersAdapter.submit(ui.memberRows, ui.selected)
        }

        // Labels show degrees, while the click handlers send indices 0 to 3.
        binding.btnRotate0.text = getString(R.string.group_rotation_fmt, 0)
        binding.btnRotate90.text = getString(R.string.group_rotation_fmt, 90)
        binding.btnRotate180.text = getString(R.string.group_rotation_fmt, 180)
        binding.btnRotate270.text = getString(R.string.group_rotation_fmt, 270)

        renderBatch(ui)
    }

    /**
     * 远控批量控制面板：仅在可控时可展开；
     * 各动作再按选中成员的 allowMask 交集置灰。
     */
    private fun renderBatch(ui: GroupViewModel.GroupUiState) {
        val canControl = GroupBatchControl.isControlling(ui)
        // Losing control collapses the panel, so regaining control needs another tap to expand it.
        if (!canControl) batchExpanded = false

        // 折叠头：不可控时置灰并显示提示
        binding.btnBatchMenu.isEnabled = canControl
        binding.btnBatchMenu.alpha = if (canControl) 1f else 0.5f
        binding.tvBatchHint.visibility = if (!canControl) View.VISIBLE else View.GONE
        // The arrow suffix shows whether the panel is open: down when expanded, right when
        // collapsed.
        binding.btnBatchMenu.text = getString(R.string.batch_remote_group_title) +
            if (batchExpanded) " ▾" else " ▸"
        binding.layoutBatchControls.visibility =
            if (canControl && batchExpanded) View.VISIBLE else View.GONE

        // Everything is first enabled or disabled by controllability alone; renderControlPerm runs
        // afterwards and may disable more, so this order matters.
        binding.seekBrightness.isEnabled = canControl
        binding.switchBatchBacklight.isEnabled = canControl
        binding.btnBrightness.isEnabled = canControl
        binding.btnRotate0.isEnabled = canControl
        binding.btnRotate90.isEnabled = canControl
        binding.btnRotate180.isEnabled = canControl
        binding.btnRotate270.isEnabled = canControl
        binding.btnPause.isEnabled = canControl
        binding.btnResume.isEnabled = canControl
        binding.btnSendCuLocal.isEnabled = canControl
        binding.btnSendCuGenerated.isEnabled = canControl

        renderProgress(ui.progress)
        // Without control the permission hint is hidden and the permission pass is skipped.
        if (canControl) renderControlPerm(ui) else binding.tvPermHint.visibility = View.GONE
    }

    /** 选中成员 allowMask 逐位取交集；任一成员缺该位则对应按钮置灰 */
    private fun renderControlPerm(ui: GroupViewModel.GroupUiState) {
        // Only selected serial numbers that appear in the current member list count toward the
        // intersection.
        val selected = ui.members.filter { it.sn in ui.selected }
        // 位：1=亮度/背光 · 2=发送 .cu · 4=旋转 · 8=暂停/恢复
        val intersect = selected.fold(GroupApi.Permission.ALL) { acc, m -> acc and m.allowMask }
        binding.btnBrightness.isEnabled = (intersect and GroupApi.Permission.BRIGHTNESS) != 0
        binding.switchBatchBacklight.isEnabled = (intersect and GroupApi.Permission.BRIGHTNESS) != 0
        binding.btnRotate0.isEnabled = (intersect and GroupApi.Permission.ROTATION) != 0
        binding.btnRotate90.isEnabled = (intersect and GroupApi.Permission.ROTATION) != 0
        binding.btnRotate180.isEnabled = (intersect and GroupApi.Permission.ROTATION) != 0
        binding.btnRotate270.isEnabled = (intersect and GroupApi.Permission.ROTATION) != 0
        binding.btnPause.isEnabled = (intersect and GroupApi.Permission.PAUSE) != 0
        binding.btnResume.isEnabled = (intersect and GroupApi.Permission.PAUSE) != 0
        binding.btnSendCuLocal.isEnabled = (intersect and GroupApi.Permission.CU) != 0
        binding.btnSendCuGenerated.isEnabled = (intersect and GroupApi.Permission.CU) != 0
        // 有选中成员且交集不是全权 → 提示
        val hasDenial = selected.isNotEmpty() && intersect != GroupApi.Permission.ALL
        binding.tvPermHint.visibility = if (hasDenial) View.VISIBLE else View.GONE
        if (hasDenial) binding.tvPermHint.text = getString(R.string.group_perm_hint_none)
    }

    /** 批量进度：已完成/总数 + 逐成员结果 */
    private fun renderProgress(progress: GroupViewModel.CmdProgress?) {
        // A null progress hides both views and clears their text, so no stale results remain.
        binding.tvProgress.visibility = if (progress != null) View.VISIBLE else View.GONE
        binding.tvCmdResult.visibility =
            if (progress != null && progress.outcomes.isNotEmpty()) View.VISIBLE else View.GONE
        if (progress == null) {
            binding.tvProgress.text = ""
            binding.tvCmdResult.text = ""
            return
        }
        // Shows completed targets against the total, for example 3 of 5.
        binding.tvProgress.text =
            getString(R.string.group_progress_fmt, progress.finished, progress.total)
        // 逐成员结果：OK / 失败原因
        binding.tvCmdResult.text = progress.outcomes.values.joinToString("\n") { o ->
            if (o.state == CmdApi.TargetState.OK) {
                RemoteFailureText.devicePrefix(o.sn) + getString(R.string.group_result_ok)
            } else {
                RemoteFailureText.devicePrefix(o.sn) + getString(
                    R.string.group_result_fail_fmt, o.failReason(requireContext())
                )
            }
        }
    }

    private fun renderAgentSwitch() {
        // Writes only when the value differs, and any write runs the switch listener described
        // above.
        val enabled = groupViewModel.agentEnabled()
        if (binding.switchAgent.isChecked != enabled) binding.switchAgent.isChecked = enabled
    }

    private fun renderSearchResult(result: GroupApi.SearchResult?) {
        // A null result counts as not in the group, so the join button stays enabled and the text
        // is empty.
        val inGroup = result?.inGroup == true
        binding.btnRequestJoin.isEnabled = !inGroup
        binding.tvSearchResult.text = when {
            result == null -> ""
            // When the device is already in a group, the confirm label is appended to the owner
            // text.
            inGroup -> getString(R.string.group_search_result_fmt, result.ownerMasked) +
                " · " + getString(R.string.common_confirm)
            else -> getString(R.string.group_search_result_fmt, result.ownerMasked)
        }
    }

    /** 审批文案：普通用户只显示打码的来源；开发者模式附带 SN。 */
    private fun approveMessage(req: GroupApi.JoinRequest): String =
        if (DeveloperMode.isEnabled()) {
            // Developer mode adds the raw serial number; otherwise only the masked sender is
            // shown.
            getString(R.string.group_approve_message_dev_fmt, req.fromMasked, req.sn)
        } else {
            getString(R.string.group_approve_message_short_fmt, req.fromMasked)
        }

    private fun renderRequests(requests: List<GroupApi.JoinRequest>) {
        binding.tvRequests.text = requests.joinToString("\n") { approveMessage(it) }
        // 每条申请一行：权限说明 [拒绝][允许]
        binding.layoutRequestActions.removeAllViews()
        val onSurfaceVariant = resolveThemeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
        for (req in requests) {
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_VERTICAL
            }
            // 默认授予的权限说明
            val hint = TextView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // Each row describes the ALL mask, meaning the permissions granted by default, not
                // a mask taken from the request.
                text = getString(R.string.group_perm_prefix) +
                    GroupApi.Permission.describe(GroupApi.Permission.ALL).joinToString(" · ")
                textSize = 11f
                setTextColor(onSurfaceVariant)
            }
            row.addView(hint)
            val deny = MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.group_approve_deny)
                textSize = 12f
                minimumWidth = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setOnClickListener { groupViewModel.answerRequest(req.requestId, false) }
            }
            row.addView(deny)
            val allow = MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.group_approve_allow)
                textSize = 12f
                minimumWidth = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = 8 }
                setOnClickListener { groupViewModel.answerRequest(req.requestId, true) }
            }
            row.addView(allow)
            binding.layoutRequestActions.addView(row)
        }
    }

    /**
     * If the attribute points to a color resource, that resource is loaded; otherwise `data`
     * already holds the literal color int.
     */
    private fun resolveThemeColor(attr: Int): Int {
        val v = TypedValue()
        requireContext().theme.resolveAttribute(attr, v, true)
        return if (v.resourceId != 0) ContextCompat.getColor(requireContext(), v.resourceId) else v.data
    }

    // ── 远控批量控制面板动作 ────────

    private fun toggleBatchMenu() {
        // Does nothing before the first state arrives.
        val ui = lastUi ?: return
        // Ignores toggles while not controlling, matching the disabled header.
        if (!GroupBatchControl.isControlling(ui)) return
        batchExpanded = !batchExpanded
        renderBatch(ui)
    }

    /** 发指令给选中成员；未选成员时提示先选设备。 */
    private fun sendCmd(kind: CmdApi.Kind, params: JSONObject) {
        // The trailing lambda is what the view model runs when no member is selected.
        groupViewModel.sendCommand(kind, params) {
            toast(getString(R.string.group_pick_device_first))
        }
    }

    /**
     * `angle` is an index from 0 to 3, not degrees.
     */
    private fun angleParams(angle: Int): JSONObject = JSONObject().put("angle", angle)

    private fun showApprovalDialog() {
        // Reads the view model's current value directly, so it works even if lastUi has not caught
        // up yet.
        val ui = groupViewModel.ui.value ?: return
        // Only the first pending request gets a dialog; the rest stay in the requests card.
        val req = ui.requests.firstOrNull() ?: return
        // The same requestId is never shown twice, even if the due event fires again.
        if (approvalShownFor == req.requestId) return
        approvalShownFor = req.requestId
        // Any dialog for an older request is closed before the new one opens.
        approvalDialog?.dismiss()
        approvalDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.group_approve_title)
            .setMessage(approveMessage(req))
            .setPositiveButton(R.string.group_approve_allow) { _, _ ->
                groupViewModel.answerRequest(req.requestId, true)
            }
            .setNegativeButton(R.string.group_approve_deny) { _, _ ->
                groupViewModel.answerRequest(req.requestId, false)
            }
            .create().apply {
                // The identity check stops an older dialog's late dismissal from clearing the
                // reference to a newer dialog.
                setOnDismissListener { if (approvalDialog === this) approvalDialog = null }
                show()
            }
    }

    /** 离组确认：标题、说明与按钮文案随角色（[GroupRoleUi.leaveAction]）。 */
    private fun confirmLeave() {
        // Prefers the cached state, then the live value, and finally NONE if neither has a role.
        val role = lastUi?.role ?: groupViewModel.ui.value?.role ?: GroupApi.Role.NONE
        val action = GroupRoleUi.leaveAction(role)
        // The confirm button reuses the action label used as the title.
        AlertDialog.Builder(requireContext())
            .setTitle(action.labelRes)
            .setMessage(action.confirmRes)
            .setPositiveButton(action.labelRes) { _, _ -> groupViewModel.leaveGroup() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ── 发送 .cu：拷入缓存 → 确认 → 上传 → 发送 ─────────────────

    /**
     * 把选中的 uri 流式拷进缓存（`upload_` 前缀，并登记为临时文件）。
     * 失败返回 null。
     */
    private fun copyPickedToCache(uri: Uri): File? = runCatching {
        // Keeps only the part after the last '/' and at most its last 24 characters; for example
        // "Download/show.cu" becomes "show.cu", and a null segment gives "picked.cu".
        val base = (uri.lastPathSegment ?: "picked.cu").substringAfterLast('/').takeLast(24)
        // The millisecond timestamp prefix keeps repeated picks of the same name from overwriting
        // each other.
        val dst = File(requireContext().cacheDir, "upload_${System.currentTimeMillis()}_$base")
        // A null stream from the resolver throws here, and runCatching turns that into a null
        // return.
        requireNotNull(requireContext().contentResolver.openInputStream(uri)).use { input ->
            dst.outputStream().use { output -> input.copyTo(output) }
        }
        // Registered with the application by absolute path before returning.
        app.registerTempFile(dst.absolutePath)
        dst
    }.getOrNull()

    /** 发送前确认：文件名 + 目标台数。 */
    private fun confirmAndSendCu(file: File) {
        // The selection is captured now and passed through, so changing the selection while the
        // dialog is open does not change the targets.
        val sns = groupViewModel.selectedSns()
        if (sns.isEmpty()) {
            toast(getString(R.string.group_pick_device_first))
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.blob_send_title)
            .setMessage(getString(R.string.blob_send_confirm_fmt, file.name, sns.size))
            .setPositiveButton(R.string.blob_send_go) { _, _ -> uploadAndSendCu(file, sns) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * 上传（[CuRelay.upload]）并显示进度，成功后 [GroupViewModel.sendCu] 发给选中设备；
     * 失败按类型提示。
     */
    private fun uploadAndSendCu(file: File, sns: List<Long>) {
        // This only checks that a token is present, not that the session has been verified.
        if (!app.sessionGate.hasToken()) {
            toast(getString(R.string.blob_need_login))
            return
        }
        // 大小预检：总上限／单台上限
        when (val check = groupViewModel.checkCuSize(file.length(), sns)) {
            is GroupAllow.CuSize.OverGlobalCap -> { toast(getString(R.string.blob_over_cap_fmt, mbText(check.capBytes))); return }
            is GroupAllow.CuSize.OverDeviceCap -> { toast(getString(R.string.blob_too_big_fmt, mbText(check.capBytes))); return }
            GroupAllow.CuSize.Ok -> {}
        }
        // The progress line is shown synchronously at 0% so feedback appears before the coroutine
        // starts.
        binding.tvProgress.visibility = View.VISIBLE
        binding.tvProgress.text = getString(R.string.blob_uploading_short, 0)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = CuRelay.upload(app.serverClient, file, { sent, total ->
                    val pct = if (total <= 0L) 0 else (sent * 100 / total).toInt()
                    // The callback may run off the main thread, so updates are posted to it, and
                    // skipped if the view is already gone.
                    activity?.runOnUiThread {
                        if (_binding != null) {
                            binding.tvProgress.text = if (DeveloperMode.isEnabled())
                                getString(R.string.blob_uploading_fmt, pct, "${sent / 1024}/${total / 1024} KB")
                            else
                                getString(R.string.blob_uploading_short, pct)
                        }
                    }
                })
                // Reached only after upload returns normally; the returned blobId is then handed
                // to sendCu for the captured targets.
                binding.tvProgress.text = getString(R.string.blob_upload_done)
                groupViewModel.sendCu(sns, file.length()) { result.blobId }
            } catch (e: CuRelay.Cancelled) {
                toast(getString(R.string.blob_upload_cancelled))
            } catch (e: CuRelay.Expired) {
                toast(getString(R.string.blob_download_expired))
            } catch (e: ApiException) {
                val failure = e.failure
                // 1004@size＝空间不足
                val isQuota = failure is ApiFailure.Business &&
                    failure.code == ApiCode.BAD_PARAM && failure.field == "size"
                if (isQuota) toast(getString(R.string.blob_quota_full))
                else toast(NetText.reasonWithDetail(requireContext(), failure))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // 开发者模式下附带异常信息
                val cause = e.message ?: e.javaClass.simpleName
                val msg = getString(R.string.blob_upload_failed) +
                    if (DeveloperMode.isEnabled() && cause.isNotBlank()) " [$cause]" else ""
                toast(msg)
            } finally {
                // Hides the progress line on every path, but only while the view still exists.
                if (_binding != null) binding.tvProgress.visibility = View.GONE
            }
        }
    }

    /** 字节数按 MiB 取整显示。 */
    private fun mbText(bytes: Long): String =
        getString(R.string.group_mb_fmt, (bytes / (1024L * 1024L)).toInt())

    /** 成员权限多选弹窗（1=亮度 · 2=.cu · 4=旋转 · 8=暂停）。 */
    private fun showPermDialog(sn: Long) {
        // `bits` and `labels` are matched by index, so their orders must stay in step.
        val bits = intArrayOf(
            GroupApi.Permission.BRIGHTNESS, GroupApi.Permission.CU,
            GroupApi.Permission.ROTATION, GroupApi.Permission.PAUSE,
        )
        val labels = arrayOf<CharSequence>(
            getString(R.string.group_perm_brightness),
            getString(R.string.group_perm_cu),
            getString(R.string.group_perm_rotation),
            getString(R.string.group_perm_pause),
        )
        val initialMask = groupViewModel.allowMaskOf(sn)
        // A box starts checked when its bit is set in the member's current mask.
        val checked = BooleanArray(bits.size) { i -> (bits[i] and initialMask) != 0 }
        AlertDialog.Builder(requireContext())
            .setTitle(
                // 普通用户不显示 sn；开发者模式显示
                if (DeveloperMode.isEnabled()) getString(R.string.group_perm_title_dev_fmt, sn)
                else getString(R.string.group_perm_title_short)
            )
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.group_perm_save) { _, _ ->
                var mask = 0
                // The mask is rebuilt from these four bits alone, so other bits in the old mask
                // are dropped; for example, checking brightness and rotation gives 1 or 4 = 5.
                bits.forEachIndexed { i, bit -> if (checked[i]) mask = mask or bit }
                groupViewModel.setMemberPerm(sn, mask)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * A null text becomes empty, and surrounding whitespace is trimmed.
     */
    private fun text(view: EditText): String = (view.text?.toString() ?: "").trim()
    private fun toast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // Dismissing first keeps a dialog from outliving the view it was shown over.
        approvalDialog?.dismiss()
        approvalDialog = null
        super.onDestroyView()
        // Cleared after super so the binding is gone once the view is destroyed.
        _binding = null
    }

    /**
     * 成员多选列表 adapter：复选框 + 设备信息 + 权限编辑入口（仅 mine）+ 结果行。
     */
    private class MembersAdapter(
        private val context: Context,
        private val onToggle: (Long, Boolean) -> Unit,
        private val onEditPerm: (Long) -> Unit,
    ) : RecyclerView.Adapter<MembersAdapter.Holder>() {

        /**
         * Both snapshots are replaced whole on each submit; the adapter never edits them itself.
         */
        private var rows: List<GroupViewModel.MemberRow> = emptyList()
        private var selected: Set<Long> = emptySet()

        fun submit(rows: List<GroupViewModel.MemberRow>, selected: Set<Long>) {
            this.rows = rows
            this.selected = selected
            // Rebinds every row, with no item-level diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(parent.context)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            val member = row.member
            // The old listener is removed before setting the checked state; otherwise a recycled
            // holder would report a toggle for the member it showed before.
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = member.sn in selected
            holder.check.setOnCheckedChangeListener { _, isChecked -> onToggle(member.sn, isChecked) }

            // 设备名：开发者模式显示完整 sn，否则只显示后四位
            holder.line1.text = if (DeveloperMode.isEnabled()) {
                context.getString(R.string.device_sn_fmt, member.sn)
            } else {
                // Without developer mode only `sn % 10000` is shown, for example 123456789 shows
                // as 6789; whether leading zeros are padded depends on the format string.
                context.getString(R.string.group_member_device_fmt, (member.sn % 10_000).toInt())
            }
            // 归属人：优先 ownerName，空白则用打码名
            val owner = (member.ownerName.takeIf { it.isNotBlank() } ?: member.ownerMasked)
                .takeIf { it.isNotBlank() }
            owner?.let {
                holder.line1.append("  " + context.getString(R.string.group_search_result_fmt, it))
            }

            // 状态行：在线/离线 · 播放/暂停 · 权限
            val onlineText = context.getString(
                if (member.online) R.string.group_member_online else R.string.group_member_offline)
            // Only the playing state code counts as playing; any other value is shown as paused.
            val stateText = context.getString(
                if (member.deviceState == DEVICE_STATE_PLAYING) R.string.group_member_playing
                else R.string.group_member_paused)
            val permText = context.getString(R.string.group_perm_prefix) +
                GroupApi.Permission.describe(member.allowMask).joinToString(" · ")
            holder.line2.text = "$onlineText · $stateText · $permText"

            // 权限编辑按钮：仅 mine 显示
            holder.perm.visibility = if (member.mine) View.VISIBLE else View.GONE
            // Cleared for every bind, so a recycled row never keeps a click target from another
            // member.
            holder.perm.setOnClickListener(null)
            if (member.mine) {
                holder.perm.text = context.getString(R.string.group_perm_edit)
                holder.perm.setOnClickListener { onEditPerm(member.sn) }
            }

            // 逐成员结果行：有结果才显示
            val outcome = row.outcome
            // The result line is shown only when this member has an outcome.
            holder.line3.visibility = if (outcome != null) View.VISIBLE else View.GONE
            if (outcome != null) {
                holder.line3.text = if (outcome.state == CmdApi.TargetState.OK) {
                    context.getString(R.string.group_result_ok)
                } else {
                    RemoteFailureText.devicePrefix(outcome.sn) + context.getString(
                        R.string.group_result_fail_fmt, outcome.failReason(context)
                    )
                }
            }
        }

        /** 极简 holder：代码现拼 CheckBox + 设备信息，权限 TextView + 结果 TextView。 */
        class Holder(context: Context) : RecyclerView.ViewHolder(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_VERTICAL
                /**
                 * Vertical padding is 6dp, turned into pixels by `dp`.
                 */
                setPadding(0, dp(context, 6f), 0, dp(context, 6f))
            }
        ) {
            // Each child gets a generated id.
            val check = CheckBox(context).apply {
                id = View.generateViewId()
                buttonTintList = ColorStateList.valueOf(
                    resolveColor(context, com.google.android.material.R.attr.colorPrimary)
                )
            }
            val line1 = TextView(context).apply {
                id = View.generateViewId()
                textSize = 14f
                setTextColor(resolveColor(context, com.google.android.material.R.attr.colorOnSurface))
            }
            val line2 = TextView(context).apply {
                id = View.generateViewId()
                textSize = 11f
                setTextColor(resolveColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant))
            }
            val line3 = TextView(context).apply {
                id = View.generateViewId()
                textSize = 11f
                setTextColor(resolveColor(context, com.google.android.material.R.attr.colorPrimary))
            }
            val perm = TextView(context).apply {
                id = View.generateViewId()
                textSize = 12f
                setPadding(dp(context, 10f), dp(context, 4f), dp(context, 10f), dp(context, 4f))
                setTextColor(resolveColor(context, com.google.android.material.R.attr.colorPrimary))
                visibility = View.GONE            // 只有 mine 才显示
            }

            // Property initializers run in declaration order before this block, so all child views
            // already exist here.
            init {
                val root = itemView as LinearLayout
                // [复选] [权限] [主体纵排]
                root.addView(check, LinearLayout.LayoutParams(
                    dp(context, 40f), dp(context, 40f)
                ))
                // The permission entry sits between the checkbox and the body, with fixed 56 by 40
                // dp bounds.
                root.addView(perm, LinearLayout.LayoutParams(
                    dp(context, 56f), dp(context, 40f)
                ))
                val body = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(line1)
                    addView(line2)
                    addView(line3)
                }
                root.addView(body, LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                ))
            }
        }

        private companion object {
            // deviceState 为 0 表示播放中
            const val DEVICE_STATE_PLAYING = 0

            /**
             * Converts dp to pixels by screen density and truncates, for example 6dp at density
             * 2.75 is 16.5 and becomes 16.
             */
            fun dp(context: Context, v: Float): Int =
                (v * context.resources.displayMetrics.density).toInt()

            /**
             * Works the same way as the fragment's resolveThemeColor, but takes an explicit
             * context so the static holder can use it.
             */
            fun resolveColor(context: Context, attr: Int): Int {
                val v = TypedValue()
                context.theme.resolveAttribute(attr, v, true)
                return if (v.resourceId != 0)
                    ContextCompat.getColor(context, v.resourceId) else v.data
            }
        }
    }
}
