/*
 * Side effects a sleep transition asks the caller to perform.
 */
package com.fenranix.cuso4__v1.glasses

enum class SleepEffect {
    ENTER_SLEEP,
    EXIT_SLEEP,
    NOTICE_INTERRUPT,
}
