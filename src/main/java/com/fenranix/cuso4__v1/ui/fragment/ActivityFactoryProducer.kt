/*
 * Lazily yields the host activity's default view model factory, read at each invocation rather
 * than at construction.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * [Fragment.activityViewModels] 的 Factory 引用适配器
 */
internal class ActivityFactoryProducer(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
