/*
 * Pairs each reason for denying a photo request with the string resource shown for it.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R

/**
 * 拍照入口拒绝原因，textRes 为对应的提示文案。
 */
enum class GlassesPhotoDeny(val textRes: Int) {
    NOT_CONNECTED(R.string.glasses_notice_not_connected),
    SINGLE_GENERATING(R.string.glasses_notice_generating_wait),
    TRANSFERRING(R.string.glasses_notice_transferring_wait),
    /**
     * NO_QUEUE and NO_CAPACITY share one text, so the shown message cannot tell them apart.
     */
    NO_QUEUE(R.string.glasses_notice_need_app),
    OTHER_MATERIAL(R.string.glasses_notice_queue_other),
    QUEUE_FULL(R.string.glasses_notice_queue_full),
    BUSY(R.string.glasses_busy),
    NO_CAPACITY(R.string.glasses_notice_need_app),
}
