/*
 * Checks GroupRoleUi.leaveAction by role. A controller gets an action whose label, confirmation
 * and success strings all concern deleting the group, and a member gets the LEAVE constant.
 */
package com.fenranix.cuso4__v1.ui.group

import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.GroupApi
import org.junit.Assert.assertEquals
import org.junit.Test

/** The leave button's confirm dialog (DeviceGroupFragment.confirmLeave) follows the role held. */
class GroupRoleUiTest {

    @Test
    fun ownerIsAskedToDissolveAndMembersToLeave() {
        val owner = GroupRoleUi.leaveAction(GroupApi.Role.CONTROLLER)
        assertEquals(listOf(R.string.action_delete_group, R.string.group_delete_confirm, R.string.group_deleted),
            listOf(owner.labelRes, owner.confirmRes, owner.successRes))
        // This compares the whole constant, so every field of LEAVE is covered at once.
        assertEquals(GroupRoleUi.LeaveAction.LEAVE, GroupRoleUi.leaveAction(GroupApi.Role.MEMBER))
    }
}
