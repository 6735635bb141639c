/*
 * Shows paired devices as rows in a RecyclerView through a `ListAdapter`. `onBindViewHolder` binds
 * a row and attaches three click listeners that pass that row to the row-tap, primary-button and
 * delete callbacks. `Holder.bind` builds everything that depends on state from the row's
 * `PairedState`: the subtitle, the text colour, whether the radio is checked or enabled, the
 * primary action and whether delete is visible. It uses `DeviceStates` and the companion colour
 * helpers for this. `Diff` treats rows with the same MAC as one item, so a device whose state
 * changes is rebound in place.
 */
package com.fenranix.cuso4__v1.ui.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.ItemPairedDeviceBinding
import com.fenranix.cuso4__v1.ui.device.DeviceStates
import com.fenranix.cuso4__v1.ui.device.PairedAction
import com.fenranix.cuso4__v1.ui.device.PairedDeviceRow
import com.fenranix.cuso4__v1.ui.device.PairedState
import java.text.DateFormat
import java.util.Date

/**
 * 已配对设备列表行适配器。
 *
 * 每行显示“设备名/MAC + 当前状态 + 末次连接时间 + 主操作按钮 + 单选 + 删除按钮”。
 * 状态由 [PairedDeviceRow] 携带，[DeviceStates] 统一裁决按钮与禁用规则。
 */
class PairedDeviceAdapter(
    private val onClick: (PairedDeviceRow) -> Unit,
    private val onPrimary: (PairedDeviceRow) -> Unit,
    private val onDelete: (PairedDeviceRow) -> Unit
) : ListAdapter<PairedDeviceRow, PairedDeviceAdapter.Holder>(Diff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemPairedDeviceBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        holder.bind(row)
        // The listeners are set again on every bind and capture this position's current row, so a
        // recycled holder reports its new row.
        holder.binding.root.setOnClickListener { onClick(row) }
        holder.binding.btnPairedPrimary.setOnClickListener { onPrimary(row) }
        holder.binding.btnPairedDelete.setOnClickListener { onDelete(row) }
    }

    private companion object {
        /** 按状态取状态文字颜色。 */
        fun stateColor(context: Context, state: PairedState): Int = when (state) {
            PairedState.S1 -> ContextCompat.getColor(context, android.R.color.darker_gray)
            // S2 takes the theme's `colorOnSurface`, so its colour follows the active theme
            // instead of a fixed colour.
            PairedState.S2 -> themeColor(context, com.google.android.material.R.attr.colorOnSurface)
            PairedState.S3 -> ContextCompat.getColor(context, android.R.color.holo_green_dark)
            PairedState.S4, PairedState.S5 -> ContextCompat.getColor(context, android.R.color.holo_orange_dark)
            PairedState.S6 -> ContextCompat.getColor(context, android.R.color.holo_red_dark)
        }

        fun themeColor(context: Context, attr: Int): Int {
            val tv = TypedValue()
            context.theme.resolveAttribute(attr, tv, true)
            // When the attribute points to a colour resource, `resourceId` is non-zero and the
            // colour is loaded from it. Otherwise `data` already holds the resolved colour value.
            return if (tv.resourceId != 0) ContextCompat.getColor(context, tv.resourceId) else tv.data
        }
    }

    /** DiffUtil：按 MAC（忽略大小写）判定同一项，内容按相等比较。 */
    private class Diff : DiffUtil.ItemCallback<PairedDeviceRow>() {
        override fun areItemsTheSame(oldItem: PairedDeviceRow, newItem: PairedDeviceRow) =
            oldItem.record.mac.equals(newItem.record.mac, ignoreCase = true)

        override fun areContentsTheSame(oldItem: PairedDeviceRow, newItem: PairedDeviceRow) =
            oldItem == newItem
    }

    class Holder(val binding: ItemPairedDeviceBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: PairedDeviceRow) {
            val context = binding.root.context
            val state = row.state
            // A blank name falls back to the MAC address.
            binding.tvPairedName.text = row.record.name.ifBlank { row.record.mac }
            binding.tvPairedState.text = context.getString(DeviceStates.subtitleRes(state))
            binding.tvPairedState.setTextColor(stateColor(context, state))

            // 末次连接时间
            if (row.record.lastConnectedAt > 0) {
                binding.tvPairedLast.visibility = View.VISIBLE
                binding.tvPairedLast.text = context.getString(
                    R.string.device_last_connected_fmt,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(Date(row.record.lastConnectedAt))
                )
            } else {
                binding.tvPairedLast.visibility = View.GONE
            }

            // 单选：S3、S6 时选中；只读状态下禁用
            binding.radioPaired.isChecked = state == PairedState.S3 || state == PairedState.S6
            binding.radioPaired.isEnabled = !DeviceStates.isReadOnly(state)

            // 主操作按钮按状态决定，无操作时隐藏
            val action = DeviceStates.primaryAction(state)
            if (action == PairedAction.NONE) {
                binding.btnPairedPrimary.visibility = View.GONE
            } else {
                binding.btnPairedPrimary.visibility = View.VISIBLE
                binding.btnPairedPrimary.setText(primaryTextRes(action))
                // The button is enabled again explicitly, because the recycled view may carry an
                // earlier state.
                binding.btnPairedPrimary.isEnabled = true
            }

            // Visibility is set in both cases, so a reused row never keeps a delete button from an
            // earlier row.
            binding.btnPairedDelete.visibility =
                if (DeviceStates.canDelete(state)) View.VISIBLE else View.GONE
        }

        private fun primaryTextRes(action: PairedAction): Int = when (action) {
            PairedAction.CONNECT -> R.string.action_connect
            PairedAction.DISCONNECT -> R.string.action_disconnect
            PairedAction.LEAVE_GROUP -> R.string.action_leave_group
            PairedAction.SCAN -> R.string.scan_device
            PairedAction.NONE -> R.string.action_connect // 不会被显示，占位
        }
    }

}
