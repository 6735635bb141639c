/*
 * Gives the host activity's default view model factory, so activity-scoped view models are built
 * the way the activity would build them.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0

private class ControlActivityFactory(
    private val fragment: Fragment
): Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
