package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R

/**
 * 眼镜文案是否需要强制上屏。
 *
 * 本对象纯静态查表，无副作用。把需要强制上屏的文案集中在一处。
 */
internal object GlassesNoticePolicy {

    /** 需要强制上屏的文案。 */
    private val SCREEN_WORTHY = setOf(
        R.string.glasses_notice_low_battery,
        R.string.glasses_notice_generated_ready,
        R.string.glasses_notice_generate_failed,
        R.string.glasses_photo_failed,
        R.string.glasses_photo_timeout,
        R.string.glasses_error_generic,
        R.string.glasses_connect_failed,
        R.string.glasses_no_response,
        R.string.glasses_notice_auto_sent,
        R.string.glasses_notice_not_connected,
        R.string.glasses_notice_transfer_busy,
        R.string.glasses_notice_remote_busy,
        R.string.glasses_notice_sending_wait,
        R.string.glasses_notice_no_file,
        R.string.glasses_notice_file_broken,
        R.string.glasses_notice_file_too_big,
        R.string.glasses_notice_send_failed,
        R.string.glasses_notice_erase_failed
    )

    /** 是否需要无条件上屏。 */
    fun demandsScreen(res: Int): Boolean = res in SCREEN_WORTHY
}
