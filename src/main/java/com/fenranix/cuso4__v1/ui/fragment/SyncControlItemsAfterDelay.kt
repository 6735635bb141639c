/*
 * Waits 400 ms, then pushes the fragment view model's control items to the device.
 */
package com.fenranix.cuso4__v1.ui.fragment

import kotlinx.coroutines.delay

internal suspend fun syncControlItemsAfterDelay(fragment: ControlFragment) {
    delay(400)
    fragment.viewModel.syncControlItemsToDevice()
}
