/*
 * Outcomes of the single-photo generation check: Start, or one of three refusal reasons.
 */
package com.fenranix.cuso4__v1.glasses

sealed interface GlassesSingleDecision {
    data object Start : GlassesSingleDecision
    data object NotReady : GlassesSingleDecision
    data object NoPhoto : GlassesSingleDecision
    data object Busy : GlassesSingleDecision
}
