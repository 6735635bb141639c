/*
 * A closed set of singleton user intents from the glasses; because it is sealed, a when over
 * GlassesIntent can be exhaustive without an else branch.
 */
package com.fenranix.cuso4__v1.glasses

/** 眼镜端用户意图。 */
sealed interface GlassesIntent {
    data object WakeFromSleep : GlassesIntent

    data object Retry : GlassesIntent
    data object Back : GlassesIntent

    data object ShowDevices : GlassesIntent

    data object ShowSwitch : GlassesIntent
    data object SwitchDevice : GlassesIntent

    data object ShowCamera : GlassesIntent

    data object Capture : GlassesIntent
    data object ToggleMode : GlassesIntent
    data object TogglePause : GlassesIntent
    data object NextPage : GlassesIntent
    data object DismissNotice : GlassesIntent
}
