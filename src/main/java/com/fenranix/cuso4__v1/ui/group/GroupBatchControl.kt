/*
 * Decides whether batch controls apply: the role must be CONTROLLER and the group must be
 * non-null.
 */
package com.fenranix.cuso4__v1.ui.group

import com.fenranix.cuso4__v1.net.GroupApi
import com.fenranix.cuso4__v1.viewmodel.GroupViewModel

/**
 * 分组仅在"控制端 + 已入组"时生效。
 */
object GroupBatchControl {
    fun isControlling(
        role: GroupApi.Role,
        group: GroupApi.GroupInfo?
    ): Boolean = role == GroupApi.Role.CONTROLLER && group != null

    /**
     * Reads the same rule from the view model's UI state, so both overloads stay in step.
     */
    fun isControlling(ui: GroupViewModel.GroupUiState): Boolean =
        isControlling(ui.role, ui.group)
}
