/*
 * Supplies creation extras for a view model scoped to the fragment's host activity, so it can be
 * shared across that activity.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0

private class ControlActivityExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
): Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // A caller-given producer wins; requireActivity throws when the fragment is detached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
