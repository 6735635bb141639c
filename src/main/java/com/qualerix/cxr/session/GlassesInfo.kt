package com.qualerix.cxr.session

/**
 * 眼镜设备信息（可主动查询）
 */
data class GlassesInfo(
    /** OS 版本号 */
    val osVersion: String,
    /** 电量百分比 */
    val batteryPercent: Int,
    /** 可用内存（MB） */
    val freeMemoryMb: Long,
    /** 是否充电中 */
    val isCharging: Boolean,
    /** 显示宽度（px） */
    val displayWidth: Int,
    /** 显示高度（px） */
    val displayHeight: Int,
    /** 屏幕是否亮屏 */
    val screenOn: Boolean
)
