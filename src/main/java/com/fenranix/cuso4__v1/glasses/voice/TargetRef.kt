/*
 * Names what a command acts on: the phone or the CUSO4 device.
 */
package com.fenranix.cuso4__v1.glasses.voice

/** 目标对象：手机 / CUSO4 设备。 */
sealed interface TargetRef {
    data object Phone : TargetRef
    data object Cuso4Device : TargetRef
}
