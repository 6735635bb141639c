/*
 * Hosts a three-tab pager of device lists under a connection status card. It turns LiveData from
 * two activity-scoped view models and the application's connection arbiter into text, colors, a
 * banner, toasts and a dialog. Most one-shot events are handed back to their view model after they
 * are shown. Verify notices are filtered by token instead. Group membership flows back into
 * DeviceViewModel as a set of SNs, and the view binding is usable only between onCreateView and
 * onDestroyView.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.databinding.FragmentDeviceBinding
import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.NetText
import com.fenranix.cuso4__v1.service.AgentService
import com.fenranix.cuso4__v1.ui.VerifyState
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.viewmodel.DeviceViewModel
import com.fenranix.cuso4__v1.viewmodel.GroupViewModel
import com.google.android.material.tabs.TabLayoutMediator

/**
 * 设备控制主界面容器：三个二级 tab（已配对/未配对/组设备）。
 */
class DeviceFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws outside that
     * window, which is why showDiscoveredTab checks this field instead.
     */
    private var _binding: FragmentDeviceBinding? = null
    private val binding get() = _binding!!

    /**
     * Both view models are scoped to the activity, so their state is shared with anything else in
     * that activity that requests them the same way.
     */
    private val viewModel: DeviceViewModel by activityViewModels()
    private val groupViewModel: GroupViewModel by activityViewModels()
    /**
     * Calls requireActivity on every access, so it throws if the fragment is not attached.
     */
    private val app: CUSO4Application get() = requireActivity().application as CUSO4Application

    /** 校验通知按 token 去重，同一条只提示一次 */
    private var lastNoticeToken: Long = 0L

    /**
     * The order must match createFragment, and showDiscoveredTab relies on index 1 being the
     * discovered tab. The array size also sets the page count.
     */
    private val tabTitles = intArrayOf(R.string.device_tab_paired, R.string.device_tab_discovered, R.string.device_tab_group)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        _binding = FragmentDeviceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every setup step registers observers on viewLifecycleOwner, so they detach when the view
        // is destroyed and are registered again when it is recreated.
        setupPager()
        setupStatusCard()
        setupGroupState()      // 组成员 → 组管控 SN 集合
        setupGroupEvents()     // 组管控结果 Toast + 3002 弹窗 + agentStopDue 停前台服务
    }

    private fun setupPager() {
        // Passing the fragment ties the pages to this fragment's child fragment manager and
        // lifecycle.
        binding.devicePager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabTitles.size
            // Position 0 is paired, 1 is discovered, and 2 or any other value gives the group tab.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> PairedDevicesFragment()
                1 -> DiscoveredDevicesFragment()
                else -> DeviceGroupFragment()
            }
        }
        // This blocks only swiping. setCurrentItem from code still works.
        binding.devicePager.isUserInputEnabled = false  // 禁用滑动，仅通过 tab 切换
        // With three pages and a limit of 2, the pages on either side stay created from any
        // position, so all three remain alive once laid out.
        binding.devicePager.offscreenPageLimit = 2
        // attach needs the pager's adapter to be set already, so this must follow the adapter
        // assignment.
        TabLayoutMediator(binding.deviceTabLayout, binding.devicePager) { tab, position ->
            tab.text = getString(tabTitles[position])
        }.attach()
    }

    // 顶部连接状态卡片及相关通知
    private fun setupStatusCard() {
        // Any state other than Connected or Connecting, including unknown ones, shows the gray
        // not-connected look.
        viewModel.connectionState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is BLEClient.ConnectionState.Connected -> {
                    binding.tvConnectionState.text = getString(R.string.connected)
                    binding.tvConnectionState.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_green_dark))
                    binding.dotConnectionState.setBackgroundResource(R.drawable.indicator_connected)
                }
                is BLEClient.ConnectionState.Connecting -> {
                    binding.tvConnectionState.text = getString(R.string.connecting)
                    binding.tvConnectionState.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_orange_dark))
                    binding.dotConnectionState.setBackgroundResource(R.drawable.indicator_connecting)
                }
                else -> {
                    binding.tvConnectionState.text = getString(R.string.not_connected)
                    binding.tvConnectionState.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.darker_gray))
                    binding.dotConnectionState.setBackgroundResource(R.drawable.indicator_disconnected)
                }
            }
        }

        // 已连设备行：默认只显示设备名；开发者模式额外显示 SN / Flash 容量 / 校验状态
        viewModel.connectedDeviceName.observe(viewLifecycleOwner) { renderConnectedDevice() }
        // All three sources call the same renderer, which reads the current value of each, so any
        // single change redraws from the latest combined state.
        viewModel.verifyResult.observe(viewLifecycleOwner) { renderConnectedDevice() }
        DeveloperMode.enabled.observe(viewLifecycleOwner) { renderConnectedDevice() }

        // 连接失败 Toast
        viewModel.connectFailure.observe(viewLifecycleOwner) { failure ->
            if (failure != null) {
                // 按失败原因选择提示文案
                val msgRes = when (failure) {
                    // Any failure other than these two falls back to the MTU message.
                    BLEClient.ConnectFailure.BOND_FAILED -> R.string.pairing_bond_failed
                    BLEClient.ConnectFailure.DEVICE_REJECTED_PAIRING -> R.string.device_rejected_pairing
                    else -> R.string.connect_failed_mtu
                }
                Toast.makeText(requireContext(), getString(msgRes), Toast.LENGTH_LONG).show()
                // After one toast the failure is handed back through consumeConnectFailure, and
                // null values are ignored.
                viewModel.consumeConnectFailure()
            }
        }
        // This notice is never consumed. Repeats are filtered by token, but the last token lives
        // only in this fragment instance and starts at 0L. A recreated fragment will therefore
        // show the current notice again, and a notice whose token is 0 is never shown.
        viewModel.verifyNotice.observe(viewLifecycleOwner) { notice ->
            if (notice != null && notice.token != lastNoticeToken) {
                lastNoticeToken = notice.token
                Toast.makeText(requireContext(), getString(notice.messageRes), Toast.LENGTH_LONG).show()
            }
        }

        // 远端执行横幅：按仲裁器状态显示（执行中 / 等待中），其余隐藏
        app.connectionArbiter.observe().observe(viewLifecycleOwner) { state ->
            val banner = when (state) {
                // Only these two arbiter states show a banner. Every other state hides it.
                ConnectionArbiter.State.REMOTE_EXECUTING -> R.string.remote_executing_banner
                ConnectionArbiter.State.BLOCKED_WAITING -> R.string.remote_waiting_banner
                else -> null
            }
            binding.tvRemoteExecuting.visibility =
                if (banner != null) View.VISIBLE else View.GONE
            // Text is set only when the banner is visible, so a hidden banner keeps its old text.
            if (banner != null) binding.tvRemoteExecuting.setText(banner)
        }
    }

    // ---- 组管控 ----

    /** 组成员变化 → 同步设备 ViewModel 的组管控 SN 集合 */
    private fun setupGroupState() {
        // Duplicate SNs collapse in the set, and an empty member list clears the managed set.
        groupViewModel.ui.observe(viewLifecycleOwner) { state ->
            viewModel.setGroupManagedSns(state.members.map { it.sn }.toSet())
        }
    }

    /** 组管控结果反馈：Toast + 3002 弹窗 + agentStopDue 停前台服务 */
    private fun setupGroupEvents() {
        groupViewModel.success.observe(viewLifecycleOwner) { res ->
            if (res != null) { toast(getString(res)); groupViewModel.consumeSuccess() }
        }
        groupViewModel.failure.observe(viewLifecycleOwner) { f ->
            if (f != null) {
                // The safe cast means only a Business failure with code NO_PERMISSION opens the
                // dialog. Any other failure type or code gets a toast with the reason and detail.
                if ((f as? ApiFailure.Business)?.code == ApiCode.NO_PERMISSION) {
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.dialog_leave_group_denied)
                        .setPositiveButton(R.string.common_confirm, null)
                        .show()
                } else toast(NetText.reasonWithDetail(requireContext(), f))
                // The failure is consumed in both branches.
                groupViewModel.consumeFailure()
            }
        }
        groupViewModel.agentStopDue.observe(viewLifecycleOwner) { due ->
            if (due == true) {
                // Only an exact true triggers this. The flag is consumed before the service stop
                // is requested.
                groupViewModel.consumeAgentStopDue()
                AgentService.stop(requireContext())
            }
        }
        // 会话过期：仅文案提示
        groupViewModel.sessionExpired.observe(viewLifecycleOwner) { expired ->
            if (expired == true) {
                // Only an exact true counts here too, and the flag is marked handled before the
                // toast.
                groupViewModel.onSessionExpiredHandled()
                toast(getString(R.string.net_login_expired))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume. Any resulting ui emission reaches the observer in
        // setupGroupState and refreshes the managed SNs.
        groupViewModel.reloadCachedState()
    }

    /**
     * 切到「未配对设备」tab；startScan=true 时同时启动扫描。
     */
    fun showDiscoveredTab(startScan: Boolean) {
        // Called from outside the fragment. With no view it returns silently and also skips the
        // scan.
        if (_binding == null) return
        binding.devicePager.setCurrentItem(1, true)
        // The scan starts only when asked, after the smooth switch to tab 1.
        if (startScan) viewModel.startScan()
    }

    /** 渲染已连设备行：普通只名称；开发者模式 名称 + SN + Flash 容量 + 校验状态 */
    private fun renderConnectedDevice() {
        // Uses stored values rather than observer arguments, so whichever source fired, all three
        // inputs are current.
        val name = viewModel.connectedDeviceName.value
        val verify = viewModel.verifyResult.value
        // With no device name, the placeholder shows even in developer mode.
        if (name == null) {
            binding.tvConnectedDevice.text = getString(R.string.device_none)
            return
        }
        if (!DeveloperMode.isEnabled()) {
            binding.tvConnectedDevice.text = getString(R.string.device_name_format, name)
            return
        }
        // If there is no verify result, the flash text is built from 0 bytes and the SN falls back
        // to 0.
        val flash = VerifyState.flashText(
            requireContext(), verify?.displayFlashTotalBytes ?: 0L
        )
        // Pieces are joined as name, one space, SN, two spaces, flash, two spaces, verify state.
        // For example, with verify null the middle reads the SN format of 0 and the 0-byte flash
        // text.
        binding.tvConnectedDevice.text = "${getString(R.string.device_name_format, name)} " +
            "${getString(R.string.device_sn_fmt, verify?.displaySn ?: 0L)}  " +
            "$flash  ${getString(R.string.verify_state_fmt,
                getString(VerifyState.textRes(verify)))}"
    }

    /**
     * Group feedback uses short toasts, while connection and verify messages use long ones.
     */
    private fun toast(msg: String) =
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references. Observers tied to viewLifecycleOwner have stopped by now,
        // and any later binding access throws.
        _binding = null
    }
}
