package com.qualerix.cxr.session

/**
 * 图片流接收回调
 */
interface IImageCallback {
    /** 图片数据到达 */
    fun onImageReceived(data: ByteArray) {}

    /** 传输异常 */
    fun onImageError(errorCode: SessionErrorCode, v1ErrorCode: Int = 0, v1ErrorMessage: String? = null) {}
}
