/*
 * Lazily yields the host activity's ViewModelStore, so view models obtained through it live in the
 * activity's scope.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * [Fragment.activityViewModels] 的 ViewModelStore 引用适配器，取宿主 Activity 的 ViewModelStore
 */
internal class ActivityViewModelStoreProducer(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
