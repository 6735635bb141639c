package com.fenranix.cuso4__v1.ui.group

import com.fenranix.cuso4__v1.net.FailureCopy

/** 远端失败情报的用户面话术，委托给 [FailureCopy]。 */
object RemoteFailureText {

    /** 失败的常规文案资源。 */
    fun normalRes(code: Int?): Int = FailureCopy.normalRes(code)

    /** dev 模式下的失败明细。 */
    fun devDetail(errorCode: Int?, errorText: String?): String =
        FailureCopy.devDetail(errorCode, errorText)

    /** 设备前缀。 */
    fun devicePrefix(sn: Long): String =
        FailureCopy.devicePrefix(sn)
}
