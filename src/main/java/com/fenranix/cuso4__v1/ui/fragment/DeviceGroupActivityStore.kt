/*
 * Returns the activity's view model store, so the view model is shared with the activity.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

private class DeviceGroupActivityStore(
    private val fragment: Fragment
): Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
