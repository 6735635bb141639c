/*
 * Returns the same fragment it was built with, for use as the view model owner.
 */
package com.fenranix.cuso4__v1.ui.fragment

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

private class ControlFragmentOwner(
    private val fragment: Fragment
): Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
