/*
 * Wraps an owner producer as a Function0, calling it anew on each invoke without caching.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.functions.Function0

private class ControlOwnerSupplier(
    private val ownerProducer: () -> ViewModelStoreOwner
): Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
