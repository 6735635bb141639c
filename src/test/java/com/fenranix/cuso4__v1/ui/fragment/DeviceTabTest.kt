/*
 * Exercises the Device tab of MainActivity under Robolectric. It covers the scan with its
 * Bluetooth permission prompt, connecting from the Nearby list, and disconnecting, forgetting and
 * leaving a group from the Paired list. The tab holds a ViewPager2 of three sub-fragments; a test
 * reaches one by setting the pager's page and finding the child fragment by its tag. List rows are
 * read after forcing a fixed measure and layout of the RecyclerView, and idleUntil polls until the
 * wanted row text appears. The app's bleClient, its saved paired list and the simulated server are
 * checked alongside the screen.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.AccountApi
import com.fenranix.cuso4__v1.net.AccountRules
import com.fenranix.cuso4__v1.net.DeviceApi
import com.fenranix.cuso4__v1.net.GroupApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ble.DisplayDevice

/** The Device tab's jobs: scan, pair and connect, disconnect, forget, leave the group from a paired row. */
@RunWith(RobolectricTestRunner::class)
class DeviceTabTest : AppTest() {

    private lateinit var activity: MainActivity

    private fun deviceTab(): DeviceFragment {
        activity = launch()
        return activity.openTab(0)
    }

    /** The Paired list of the Device tab once the device is connected. */
    private fun pairedListConnected(): PairedDevicesFragment {
        // Opens the tab first, then connects, and returns the Paired sub-tab.
        val tab = deviceTab()
        connectDevice()
        return tab.sub(0)
    }

    /** Sub-tab [i] of the Device tab (0 Paired, 1 Nearby, 2 Group). */
    private fun <T : Fragment> DeviceFragment.sub(i: Int): T {
        // Without smooth scrolling, the page settles within a single idle.
        requireView().findViewById<ViewPager2>(R.id.devicePager).setCurrentItem(i, false)
        idle()
        @Suppress("UNCHECKED_CAST")
        return childFragmentManager.findFragmentByTag("f$i") as T
    }

    /** Row [i] of the list [id] as the screen lays it out now (null while the list has no such row). */
    private fun Fragment.row(id: Int, i: Int = 0): View? = requireView().findViewById<RecyclerView>(id).let {
        // A fixed 1080×1920 measure and layout makes the RecyclerView bind the rows that fit. A
        // holder for position i then exists if the list has that row; otherwise the result is
        // null.
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 1920)
        it.findViewHolderForAdapterPosition(i)?.itemView
    }

    /** Waits until the row shows [text] in its view [viewId]; returns the row. */
    private fun Fragment.rowShowing(list: Int, viewId: Int, text: String): View {
        // The list is laid out again on every poll, because the adapter may change after the wait
        // begins. Once the text matches, the row is fetched once more and returned.
        idleUntil("row showing $text") { row(list)?.text(viewId) == text }
        return row(list)!!
    }

    /** The device advertises (as it does over and over) until the app's scan has it. */
    private fun advertiseUntilScanned(d: DisplayDevice) = idleUntil("${d.name} scanned") {
        // Advertises on every poll, so an advertisement sent before the scan was running is not
        // the only chance. Stops once the client's scanned list holds the device's MAC.
        d.advertise()
        app.bleClient.scannedDevices.value.orEmpty().any { it.device.address == d.mac }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Grants the scan, connect and fine-location permissions on the application's shadow, so later
     * permission checks pass.
     */
    private fun grantBluetooth() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
    )

    @Test
    fun scanAsksForPermissionThenListsOnlyDevicesInPairingMode() {
        val nearby: DiscoveredDevicesFragment = deviceTab().sub(1)
        // first start: the scan waits for the user's grant
        val asked = shadowOf(activity).lastRequestedPermission
        // The permission request is only recorded here. The test answers it itself by calling
        // onRequestPermissionsResult with a result array of zeros, which is PERMISSION_GRANTED for
        // each entry.
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))
        grantBluetooth()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size))
        idle()

        // A second device with its own MAC and serial, advertising with pairing mode off. It is
        // scanned but must stay out of the list.
        val busy = DisplayDevice(app, mac = "C0:50:04:00:00:02", sn = 20_240_002L).install().apply { pairingMode = false }
        advertiseUntilScanned(busy)
        advertiseUntilScanned(device)
        nearby.rowShowing(R.id.rvDevices, R.id.tvDeviceName, device.name)
        // Exactly one row appears, although two devices were scanned.
        assertEquals(1, nearby.requireView().findViewById<RecyclerView>(R.id.rvDevices).adapter!!.itemCount)
        assertEquals(activity.getString(R.string.scanned_count, 1), nearby.text(R.id.tvDeviceCount))
    }

    @Test
    fun connectButtonOnTheNearbyListBondsConnectsAndRemembersTheDevice() {
        grantBluetooth()
        val tab = deviceTab()
        val nearby: DiscoveredDevicesFragment = tab.sub(1)
        advertiseUntilScanned(device)
        // The Connect button asks for confirmation before it bonds and connects.
        nearby.rowShowing(R.id.rvDevices, R.id.tvDeviceName, device.name).findViewById<View>(R.id.btnConnect).performClick()
        confirm()
        idleUntil("connected") { app.bleClient.isConnected() }
        // A further idle lets the connected state reach the tab's label and the saved list.
        idle()

        assertEquals(1, device.bondCount)
        assertEquals(activity.getString(R.string.connected), tab.text(R.id.tvConnectionState))
        // single() also fails if more than one record was saved.
        assertEquals(device.mac, app.preferenceHelper.loadPairedDevices().single().mac)
        val row = tab.sub<PairedDevicesFragment>(0)
            .rowShowing(R.id.rvPairedDevices, R.id.tvPairedState, activity.getString(R.string.device_state_s3_connected))
        assertEquals(device.name, row.text(R.id.tvPairedName))
    }

    @Test
    fun disconnectFromThePairedRow() {
        val paired = pairedListConnected()
        // On a connected row the primary button reads Disconnect. It is found by that label before
        // it is clicked.
        paired.rowShowing(R.id.rvPairedDevices, R.id.btnPairedPrimary, activity.getString(R.string.action_disconnect))
            .findViewById<View>(R.id.btnPairedPrimary).performClick()
        idleUntil("disconnected") { !app.bleClient.isConnected() }
        idle()
        // The connection label belongs to the parent Device tab, not to the Paired list.
        assertEquals(activity.getString(R.string.not_connected), paired.requireParentFragment().text(R.id.tvConnectionState))
        // the record stays, now out of reach
        paired.rowShowing(R.id.rvPairedDevices, R.id.tvPairedState, activity.getString(R.string.device_state_s1_not_found))
    }

    @Test
    fun forgetTellsTheConnectedDeviceAndDropsTheRecord() {
        val paired = pairedListConnected()
        paired.rowShowing(R.id.rvPairedDevices, R.id.tvPairedState, activity.getString(R.string.device_state_s3_connected))
            .findViewById<View>(R.id.btnPairedDelete).performClick()
        confirm()
        idleUntil("forgotten") { ShadowToast.showedToast(activity.getString(R.string.pairing_forget_ok)) }

        // the pairing FORGET frame (0x12, sub 1) reached the device, which dropped its bond
        assertTrue(device.frames().any { it[0] == 0x12.toByte() && it[6] == 1.toByte() })
        // Forgetting left the device with no bond, dropped the link and emptied the saved list.
        assertEquals(0, device.bondCount)
        assertFalse(app.bleClient.isConnected())
        assertTrue(app.preferenceHelper.loadPairedDevices().isEmpty())
        // Polled, since the row goes only when the adapter catches up with the emptied list.
        idleUntil("list emptied") { paired.row(R.id.rvPairedDevices) == null }
    }

    @Test
    fun leaveGroupFromAPairedRow() {
        // an account whose own device stands in its group
        server.state.registerDevice(device.sn, 8_388_608L)
        runBlocking {
            val c = app.serverClient
            val email = "ann@example.com"
            AccountApi.emailCode(c, email, AccountRules.Purpose.REGISTER)
            // The registration code comes from the last message in the server's outbox, which
            // emailCode has just filled.
            val session = AccountApi.register(c, "ann", "secret123", email, server.outbox.last().code, "client-0001")
            app.tokenVault.save(session.token, session.expiresInSec)
            DeviceApi.claim(c, device.sn, 8_388_608L)
            GroupApi.joinRequest(c, device.sn)
        }
        val paired = pairedListConnected()
        paired.rowShowing(R.id.rvPairedDevices, R.id.btnPairedPrimary, activity.getString(R.string.action_leave_group))
            .findViewById<View>(R.id.btnPairedPrimary).performClick()
        confirm()
        // Leaving is complete once the server holds no groups.
        idleUntil("left") { server.groups.isEmpty() }
        // the row is the phone's own again
        paired.rowShowing(R.id.rvPairedDevices, R.id.tvPairedState, activity.getString(R.string.device_state_s3_connected))
    }

    /**
     * Both helpers read a TextView by id and return its text as a String.
     */
    private fun Fragment.text(id: Int) = requireView().text(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
