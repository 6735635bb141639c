/*
 * Names which device a command targets: current, next, previous, a one-based index, or product.
 */
package com.fenranix.cuso4__v1.glasses.voice

/** 设备引用。 */
sealed interface DeviceRef {
    data object Current : DeviceRef
    data object Next : DeviceRef
    data object Prev : DeviceRef
    /** 1 基序号。 */
    data class Index(val oneBased: Int) : DeviceRef
    data object Product : DeviceRef
}
