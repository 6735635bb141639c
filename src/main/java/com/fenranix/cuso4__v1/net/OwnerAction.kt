/*
 * Maps the owner-change action strings received from the server to enum values, with UNKNOWN as
 * the fallback for anything unrecognised.
 */
package com.fenranix.cuso4__v1.net

/** 归属变更操作；未识别的 wire 值归为 [UNKNOWN]。 */
enum class OwnerAction(val wire: String) {
    BOUND("bound"),
    RELEASED("released"),
    MOVED("moved"),
    MEMBER_JOINED("member_joined"),
    MEMBER_LEFT("member_left"),
    GROUP_DISSOLVED("group_dissolved"),
    UNKNOWN("");

    companion object {
        /**
         * Scans the entries in declaration order and compares case-sensitively. A null input, or a
         * value like "Bound", gives UNKNOWN.
         */
        fun fromWire(raw: String?): OwnerAction =
            entries.firstOrNull { it.wire == raw } ?: UNKNOWN
    }
}
