/*
 * REJECT is the only value declared for handling a full queue.
 */
package com.fenranix.cuso4__v1.glasses

enum class GlassesQueueFullPolicy {
    REJECT,
}
