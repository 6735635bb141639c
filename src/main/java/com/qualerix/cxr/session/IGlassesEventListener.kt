package com.qualerix.cxr.session

/**
 * 眼镜事件通知回调
 */
interface IGlassesEventListener {
    /** 佩戴状态变化 */
    fun onWearingStatusChanged(wearing: Boolean) {}

    /** 眼镜侧 AI 唤醒 */
    fun onAiWake() {}

    /** AI 打断状态变更 */
    fun onAiInterruptChanged(interruptWake: Boolean) {}

    /** Launcher 切到前台 */
    fun onLauncherResumed() {}

    /** 眼镜应用切到后台 */
    fun onGlassesAppPaused() {}

    /** 眼镜应用切到前台 */
    fun onGlassesAppResumed() {}

    /** 屏幕亮屏通知 */
    fun onScreenOn() {}

    /** 屏幕灭屏通知 */
    fun onScreenOff() {}

    /** 眼镜设备信息更新 */
    fun onDeviceInfoChanged(info: GlassesInfo) {}
}
