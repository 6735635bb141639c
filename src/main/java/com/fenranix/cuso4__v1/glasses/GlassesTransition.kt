/*
 * Pairs a target GlassesPhase with a list of GlassesEffect values, empty by default.
 */
package com.fenranix.cuso4__v1.glasses

data class GlassesTransition(
    val phase: GlassesPhase,
    val effects: List<GlassesEffect> = emptyList(),
)
