/*
 * Derives group permissions and the leave flow's texts from a role. Only CONTROLLER can manage and
 * gets DELETE; every other role gets LEAVE.
 */
package com.fenranix.cuso4__v1.ui.group

import androidx.annotation.StringRes
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.GroupApi

/** 分组角色可见性规则。 */
object GroupRoleUi {

    /** 控制端 = 组主 → 可管理；执行端 = 成员 → 不可管理。 */
    fun canManage(role: GroupApi.Role): Boolean = role == GroupApi.Role.CONTROLLER

    /** 控制端的离开动作是「解散组」，执行端是「退出组」。 */
    fun leaveAction(role: GroupApi.Role): LeaveAction =
        if (role == GroupApi.Role.CONTROLLER) LeaveAction.DELETE else LeaveAction.LEAVE

    /** 离开组的文案族：标签/二次确认/成功提示成套。 */
    enum class LeaveAction(
        @StringRes val labelRes: Int,
        @StringRes val confirmRes: Int,
        @StringRes val successRes: Int
    ) {
        /**
         * Each constant takes the label, confirmation and success texts in that constructor order,
         * so the three always come as one set.
         */
        DELETE(R.string.action_delete_group, R.string.group_delete_confirm, R.string.group_deleted),
        LEAVE(R.string.group_leave_btn, R.string.group_leave_confirm, R.string.group_left)
    }
}
