/*
 * Checks and requests the Bluetooth runtime permissions and reports whether the adapter is
 * switched on, with every query done against the given Context.
 */
package com.fenranix.cuso4__v1.glasses

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class AndroidGlassesPermissions(private val context: Context) : GlassesPermissions {

    /**
     * Returns only the permissions not yet granted, in the fixed order SCAN then CONNECT; an empty
     * list means both are granted.
     */
    override fun missingBluetoothPermissions(): List<String> {
        val missing = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        return missing
    }

    /**
     * Gives false when the service is absent, is not a BluetoothManager, has no adapter, or the
     * call throws, because == true maps a null chain to false.
     */
    override fun isBluetoothEnabled(): Boolean =
        runCatching {
            context.getSystemService(Context.BLUETOOTH_SERVICE)
                ?.let { it as? BluetoothManager }
                ?.adapter?.isEnabled == true
        }.getOrDefault(false)

    /**
     * Only issues the request; the grant result arrives later in the activity's
     * onRequestPermissionsResult under the same requestCode.
     */
    override fun requestBluetoothPermissions(activity: Activity, requestCode: Int, permissions: Array<String>) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
