/*
 * Gets the view model store from the lazily resolved owner; the first call resolves the owner, and
 * later calls reuse it.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.functions.Function0

private class ControlOwnerStore(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
): Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
