/*
 * Resolves CreationExtras lazily, preferring the supplied producer's non-null result and falling
 * back to the host activity's defaults.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * [Fragment.activityViewModels] 的 CreationExtras 引用适配器
 */
internal class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        extrasProducer?.invoke()?.let { return it }
        // requireActivity throws when the fragment has no host activity.
        return fragment.requireActivity().defaultViewModelCreationExtras
    }
}
