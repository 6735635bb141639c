/*
 * Shows the paired-device list and turns taps into connect, disconnect, scan, forget or
 * leave-group requests on view models shared with the activity. onViewCreated builds the adapter
 * with three callbacks, then observes pairedRows to fill the list and toggle the empty text, and
 * deleteNotice to report forget results. A row tap branches on the raw row state, while the
 * primary button goes through DeviceStates.primaryAction. Rejected requests and notices appear as
 * dialogs through showNotice.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.FragmentPairedDevicesBinding
import com.fenranix.cuso4__v1.net.GroupApi
import com.fenranix.cuso4__v1.ui.adapter.PairedDeviceAdapter
import com.fenranix.cuso4__v1.ui.device.DeviceNotices
import com.fenranix.cuso4__v1.ui.device.DeviceStates
import com.fenranix.cuso4__v1.ui.device.PairedAction
import com.fenranix.cuso4__v1.ui.device.PairedDeviceRow
import com.fenranix.cuso4__v1.ui.device.PairedState
import com.fenranix.cuso4__v1.ui.device.UserNotice
import com.fenranix.cuso4__v1.ui.group.GroupRoleUi
import com.fenranix.cuso4__v1.viewmodel.DeviceViewModel
import com.fenranix.cuso4__v1.viewmodel.GroupViewModel
import com.fenranix.cuso4__v1.ble.PairedDeleteResult

/**
 * 已配对设备列表。按 [DeviceStates] 输出各行状态与主按钮；
 * 数据来自 [DeviceViewModel.pairedRows]，ViewModel 由 Activity 共享。
 */
class PairedDevicesFragment : Fragment() {

    private var _binding: FragmentPairedDevicesBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView, so only view-lifecycle
     * code may use it.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so these view models outlive this fragment's view and are shared
     * with other fragments of the same activity.
     */
    private val viewModel: DeviceViewModel by activityViewModels()
    private val groupViewModel: GroupViewModel by activityViewModels()
    private lateinit var adapter: PairedDeviceAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPairedDevicesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Callback order is row tap, primary button, then delete.
        adapter = PairedDeviceAdapter(
            { onRowClick(it) },
            { onPrimaryAction(it) },
            { confirmDelete(it) }
        )
        binding.rvPairedDevices.layoutManager = LinearLayoutManager(requireContext())
        binding.rvPairedDevices.adapter = adapter

        // Bound to viewLifecycleOwner so updates stop once the view and its binding are gone.
        viewModel.pairedRows.observe(viewLifecycleOwner) { rows ->
            adapter.submitList(rows)
            binding.tvPairedEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }

        // Returning early on null and consuming before handling are meant to keep a replayed last
        // value from being reported twice, provided consuming clears it.
        viewModel.deleteNotice.observe(viewLifecycleOwner) { result ->
            if (result == null) return@observe
            viewModel.consumeDeleteNotice()
            when (result) {
                // 遗忘被拒:按原因码给出具体提示
                is PairedDeleteResult.Rejected ->
                    showNotice(DeviceNotices.forReject(result.reason))
                // 遗忘成功
                PairedDeleteResult.Forgotten -> toast(R.string.pairing_forget_ok)
                // 固件拒绝遗忘
                PairedDeleteResult.FirmwareRejected -> toast(R.string.pairing_forget_failed)
                // 仅删除了本地记录
                PairedDeleteResult.LocalOnly -> toast(R.string.pairing_forget_local_only)
            }
        }
    }

    private fun onRowClick(row: PairedDeviceRow) {
        // S1 opens scanning, S2 connects and S6 shows the occupied notice. Taps on S3 to S5 do
        // nothing, though their primary button may still act.
        when (row.state) {
            PairedState.S1 -> scan()
            PairedState.S2 -> connect(row)
            // 他人占用:弹窗告知、不连接
            PairedState.S6 -> showNotice(
                UserNotice(titleRes = null, messageRes = R.string.dialog_remote_occupied_msg)
            )
            PairedState.S3, PairedState.S4, PairedState.S5 -> Unit
        }
    }

    private fun onPrimaryAction(row: PairedDeviceRow) {
        // The action comes from the state-to-action mapping, not the raw state. NONE reuses the
        // occupied-device message.
        when (DeviceStates.primaryAction(row.state)) {
            PairedAction.CONNECT -> connect(row)
            PairedAction.DISCONNECT -> disconnect()
            PairedAction.LEAVE_GROUP -> confirmLeaveGroup()
            PairedAction.SCAN -> scan()
            // 无可用操作:提示设备被他人占用
            PairedAction.NONE -> showNotice(
                UserNotice(titleRes = null, messageRes = R.string.dialog_remote_occupied_msg)
            )
        }
    }

    /**
     * 连接某行:先经 [DeviceViewModel.requestConnect] 请求,未放行则弹对应提示。
     */
    private fun connect(row: PairedDeviceRow) {
        // The request is keyed by MAC. When it is accepted nothing more happens here, and later
        // changes arrive through pairedRows.
        val gate = viewModel.requestConnect(row.record.mac)
        if (!gate.accepted) {
            showNotice(DeviceNotices.forReject(gate.rejectReason()))
        }
    }

    /** 断开当前连接;请求被拒时弹出对应提示。 */
    private fun disconnect() {
        val gate = viewModel.requestDisconnect()
        if (!gate.accepted) {
            showNotice(DeviceNotices.forReject(gate.rejectReason()))
        }
    }

    private fun scan() {
        // 切换到父页面的发现设备列表
        (parentFragment as? DeviceFragment)?.showDiscoveredTab(true)
    }

    private fun confirmDelete(row: PairedDeviceRow) {
        // S3 与其他状态使用不同的确认文案
        val isS3 = row.state == PairedState.S3
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_delete_device_title)
            .setMessage(if (isS3) R.string.dialog_delete_device_msg else R.string.pairing_repair_hint)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                viewModel.deletePairedDevice(row.record)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun toast(messageRes: Int) {
        Toast.makeText(requireContext(), getString(messageRes), Toast.LENGTH_LONG).show()
    }

    // 按当前组角色确认退组(按钮文案与确认语义由角色决定)
    private fun confirmLeaveGroup() {
        // With no group UI state yet, the role falls back to NONE. GroupRoleUi then picks the
        // button label and confirmation text for that role.
        val role = groupViewModel.ui.value?.role ?: GroupApi.Role.NONE
        val action = GroupRoleUi.leaveAction(role)
        AlertDialog.Builder(requireContext())
            .setTitle(action.labelRes)
            .setMessage(action.confirmRes)
            .setPositiveButton(action.labelRes) { _, _ -> groupViewModel.leaveGroup() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * 弹出用户可理解的消息。[UserNotice.titleRes] 不为空时带标题,否则仅显示消息。
     */
    private fun showNotice(notice: UserNotice) {
        val builder = AlertDialog.Builder(requireContext())
            .setMessage(notice.messageRes)
            .setPositiveButton(R.string.common_confirm, null)
        // The title is set only when titleRes is non-null, so a null title shows a message-only
        // dialog.
        notice.titleRes?.let { builder.setTitle(it) }
        builder.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding here releases the view tree.
        _binding = null
    }
}
