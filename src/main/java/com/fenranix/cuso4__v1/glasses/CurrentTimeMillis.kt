/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package com.fenranix.cuso4__v1.glasses

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
