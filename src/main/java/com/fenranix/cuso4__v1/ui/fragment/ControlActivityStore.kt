/*
 * Returns the host activity's view model store, so view models fetched through it outlive the
 * fragment.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

private class ControlActivityStore(
    private val fragment: Fragment
): Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
