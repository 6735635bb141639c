/*
 * Wraps a lambda as a LiveData Observer; equality and hash follow the wrapped lambda, so wrappers
 * of one lambda are equal.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** LiveData Observer 到单参数 lambda 的适配，按所包 lambda 判等 */
internal class PreviewFragmentObserver<T>(
    private val onChanged: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) = onChanged.invoke(value)

    override fun getFunctionDelegate(): Function<*> = onChanged

    /**
     * Any Observer exposing an equal delegate matches, including other adapter types.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
