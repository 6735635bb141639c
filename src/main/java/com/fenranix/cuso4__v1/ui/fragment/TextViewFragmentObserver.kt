/*
 * Adapts a lambda into a LiveData Observer whose equality and hash come from that lambda, so two
 * wrappers of it match.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * LiveData Observer 到单参数 lambda 的适配，按所包 lambda 判等
 */
internal class TextViewFragmentObserver<T>(
    private val onChanged: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) = onChanged.invoke(value)

    override fun getFunctionDelegate(): Function<*> = onChanged

    /**
     * Matches any Observer whose function delegate equals this one, not just this class.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
