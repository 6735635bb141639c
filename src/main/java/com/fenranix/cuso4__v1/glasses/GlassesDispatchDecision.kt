/*
 * Holds a dispatch outcome: the MAC and file to send, or the blocking failure.
 */
package com.fenranix.cuso4__v1.glasses

import java.io.File

sealed interface GlassesDispatchDecision {
    data class Allow(val mac: String, val file: File) : GlassesDispatchDecision
    data class Deny(val failure: GlassesDispatchFailure) : GlassesDispatchDecision
}
