/*
 * New state from one reduce call, plus effects for the caller to run.
 */
package com.fenranix.cuso4__v1.glasses

data class SleepTransition(
    val state: SleepState,
    val effects: List<SleepEffect> = emptyList(),
)
