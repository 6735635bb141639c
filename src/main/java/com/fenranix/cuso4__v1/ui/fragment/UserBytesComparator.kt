/*
 * Orders tiers by ascending userBytes: 20 against 244 yields a negative result, equal values yield
 * 0.
 */
package com.fenranix.cuso4__v1.ui.fragment

import com.fenranix.cuso4__v1.ble.BLEConstants

/**
 * 按 [BLEConstants.GenTier.userBytes] 升序的比较器
 */
class UserBytesComparator : Comparator<BLEConstants.GenTier> {
    override fun compare(
        a: BLEConstants.GenTier,
        b: BLEConstants.GenTier
    ): Int =
        compareValues(a.userBytes, b.userBytes)
}
