/*
 * Maps the current screen and a gesture to the intent to run, with no state or side effects, so
 * the same pair always gives the same intent. Because the when is used as an expression, every
 * screen case must be covered, and a new screen fails to compile until a branch is added here.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 手势 → 意图映射表（纯函数），按当前屏而异。
 *
 * @see GlassesIntent
 * @see GlassesScreen
 */
object GlassesInputMap {

    /**
     * 当前 [screen] 收到 [gesture] 时应执行的意图。
     *
     * - 主界面：单击=设备列表、双击=播放暂停；
     * - 设备列表：单击=切换页、双击=下一页；
     * - 切换页：单击=相机、双击=切设备；
     * - 相机：单击=拍摄、双击=切换模式；
     * - 提示：任意手势关闭；
     * - 无设备：单击=重试、双击=设备列表。
     */
    fun intentOf(screen: GlassesScreen, gesture: GlassesGesture): GlassesIntent = when (screen) {
        GlassesScreen.Status -> when (gesture) {
            GlassesGesture.SINGLE -> GlassesIntent.ShowDevices
            GlassesGesture.DOUBLE -> GlassesIntent.TogglePause
        }
        is GlassesScreen.Devices -> when (gesture) {
            GlassesGesture.SINGLE -> GlassesIntent.ShowSwitch
            GlassesGesture.DOUBLE -> GlassesIntent.NextPage
        }
        is GlassesScreen.Switch -> when (gesture) {
            GlassesGesture.SINGLE -> GlassesIntent.ShowCamera
            GlassesGesture.DOUBLE -> GlassesIntent.SwitchDevice
        }
        GlassesScreen.Camera -> when (gesture) {
            GlassesGesture.SINGLE -> GlassesIntent.Capture
            GlassesGesture.DOUBLE -> GlassesIntent.ToggleMode
        }
        is GlassesScreen.Notice -> GlassesIntent.DismissNotice
        GlassesScreen.NoDevice -> when (gesture) {
            GlassesGesture.SINGLE -> GlassesIntent.Retry
            GlassesGesture.DOUBLE -> GlassesIntent.ShowDevices
        }
        // 息屏：任意手势都唤醒
        GlassesScreen.Sleep -> GlassesIntent.WakeFromSleep
    }
}
