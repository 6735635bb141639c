/*
 * Checks missing Bluetooth permissions and adapter state, and requests permissions through an
 * Activity.
 */
package com.fenranix.cuso4__v1.glasses

import android.app.Activity

/** 蓝牙权限与开关的查询和请求。 */
interface GlassesPermissions {
    fun missingBluetoothPermissions(): List<String>
    fun isBluetoothEnabled(): Boolean
    fun requestBluetoothPermissions(activity: Activity, requestCode: Int, permissions: Array<String>)
}
