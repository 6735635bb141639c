/*
 * Adapts a Kotlin function into a lifecycle Observer whose equality follows the wrapped function.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

private class DeviceGroupObserverAdapter(
    private val function: Function1<Any?, Unit>
): Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        // Two adapters wrapping the same function compare equal, and hashCode agrees, so a new
        // wrapper matches an existing one.
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
