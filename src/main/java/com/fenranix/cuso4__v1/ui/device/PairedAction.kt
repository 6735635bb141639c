/*
 * The primary action a paired state maps to; S6 maps to NONE.
 */
package com.fenranix.cuso4__v1.ui.device

enum class PairedAction {
    CONNECT,
    DISCONNECT,
    LEAVE_GROUP,
    SCAN,
    NONE
}
