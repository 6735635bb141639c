/*
 * Drives the Control tab of a launched MainActivity under Robolectric against the simulated device
 * from AppTest. Each test checks that a control's frame reaches the device, or that a reply or
 * event from the device reaches the screen. Seven of the eight tests start from
 * connectedControlTab, which launches, opens tab 4, connects and waits out the after-connect
 * traffic before any control is touched. Small helpers find views in the fragment, click and then
 * run the main looper, press dialog buttons and dispatch raw touch events. The device's recorded
 * frames and fields show what was sent.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Control tab's device jobs: each control's frame reaches the device, and its replies reach the screen. */
@RunWith(RobolectricTestRunner::class)
class ControlTabTest : AppTest() {

    private lateinit var activity: MainActivity
    private lateinit var control: ControlFragment

    /** The Control tab with the device connected and the tab's after-connect queries and sync done. */
    private fun connectedControlTab() {
        activity = launch()
        control = activity.openTab(4)
        connectDevice()
        // Polls until the device has logged a frame whose first byte is 0x3E. The extra idle then
        // lets anything that reply posted to the main thread run before a test reads the views.
        idleUntil("after-connect sync") { device.frames().any { it[0] == 0x3E.toByte() } }
        idle()
    }

    /**
     * Looks only inside the fragment's own view. The cast to T is unchecked, so a wrong type fails
     * where the view is used.
     */
    private fun <T : View> view(id: Int): T = control.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Idles after the click so that work posted by the listener has run before the caller asserts.
     */
    private fun click(id: Int) { view<View>(id).performClick(); idle() }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * Builds one MotionEvent at x and the view's vertical middle, hands it straight to the view
     * and recycles it. A DOWN then an UP at the same x act as a tap at that point.
     */
    private fun touch(v: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, action, x, v.height / 2f, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    @Test
    fun brightnessIsSentWhenTheSliderIsReleased() {
        connectedControlTab()
        val slider = view<Slider>(R.id.seekbarBrightness)
        // A tap at 20% of the slider's width moves its value. Releasing it is what sends, so the
        // wait is for the device's value to match the slider's.
        touch(slider, MotionEvent.ACTION_DOWN, slider.width * 0.2f)
        touch(slider, MotionEvent.ACTION_UP, slider.width * 0.2f)
        idleUntil("brightness sent") { device.brightness == slider.value.toInt() }
        // The tap must have moved the brightness off 50. If the device already held 50, the wait
        // above could pass without any send.
        assertNotEquals(50, device.brightness)
        assertEquals("${device.brightness}%", text(R.id.tvBrightnessValue))
    }

    @Test
    fun backlightSwitchTurnsTheBacklightOff() {
        connectedControlTab()
        click(R.id.switchBacklight)
        idleUntil("backlight off") { !device.backlightOn }
    }

    @Test
    fun rotationChosenInTheSpinnerTurnsTheDisplay() {
        connectedControlTab()
        view<Spinner>(R.id.spinnerRotation).setSelection(2)
        idleUntil("rotated") { device.rotation == 2 }
    }

    @Test
    fun pauseAndResumeReachTheDeviceAndItsStateIsShown() {
        connectedControlTab()
        click(R.id.btnPause)
        idleUntil("paused") { device.paused && text(R.id.tvPlayState) == activity.getString(R.string.state_paused) }
        click(R.id.btnResume)
        idleUntil("playing") { !device.paused && text(R.id.tvPlayState) == activity.getString(R.string.state_playing) }
    }

    @Test
    fun signalBoostIsSetOnlyOnceConfirmed() {
        connectedControlTab()
        click(R.id.switchSignalBoost)
        // Cancel leaves the boost off. This is checked straight after the idle, without polling.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(device.signalBoost)
        click(R.id.switchSignalBoost)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil("boost on") { device.signalBoost }
        // Confirming both sets the boost and shows the restart toast.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.signal_boost_restarting)))
    }

    @Test
    fun batteryStatusFirmwareVersionAndDeviceEventsAreShown() {
        connectedControlTab()
        DeveloperMode.setEnabled(true) // the firmware version shows in developer mode only
        device.batteryPercent = 64
        device.firmware = intArrayOf(1, 3, 0)
        click(R.id.btnGetBattery)
        click(R.id.btnRefreshStatus)
        idleUntil("battery and version") {
            text(R.id.tvFwVersion) == activity.getString(R.string.fw_version_format, "1.3.0") &&
                text(R.id.tvBattery).contains("64%")
        }
        assertEquals(activity.getString(R.string.state_playing), text(R.id.tvPlayState))
        // an event the device reports on its own (3: charging) becomes a toast, worded by the view model
        device.notify(0x31, byteArrayOf(3, 0))
        idleUntil("event toast") { ShadowToast.showedToast(app.getString(R.string.device_charging)) }
    }

    @Test
    fun statsQueryAndErrorReportShowInDeveloperMode() {
        connectedControlTab()
        DeveloperMode.setEnabled(true)
        click(R.id.btnQueryStats)
        idleUntil("stats") { text(R.id.tvStats).contains(activity.getString(R.string.stats_records_fmt, 0, 0)) }

        // A notification of type 0x2A whose first payload byte is 2 and whose other bytes are
        // zero. The CRC16 line is expected to read 2 from it.
        device.notify(0x2A, byteArrayOf(2, 0, 0, 0, 0, 0, 0, 0, 0))
        idleUntil("error report") { text(R.id.tvErrCrc16) == activity.getString(R.string.err_crc16, 2) }
        // a counter above zero opens the report; the toggle closes it
        assertEquals(View.VISIBLE, view<View>(R.id.layoutErrorDetail).visibility)
        click(R.id.btnErrorToggle)
        assertEquals(View.GONE, view<View>(R.id.layoutErrorDetail).visibility)
    }

    @Test
    fun resetIsSentOnceConfirmedAndItsAckShown() {
        connectedControlTab()
        click(R.id.btnDeviceReset)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil("reset acknowledged") { ShadowToast.showedToast(activity.getString(R.string.device_reset_ack)) }
        // Exactly one reset reached the device, and the log holds a frame that starts with 0x37.
        assertEquals(1, device.resets)
        assertTrue(device.frames().any { it[0] == 0x37.toByte() })
    }

    @Test
    fun goToDeviceOpensTheDeviceTab() {
        // There is no connectDevice here. The button must switch the main pager to page 0 even
        // while no device is connected.
        activity = launch()
        control = activity.openTab(4)
        click(R.id.btnGoDevice)
        assertEquals(0, activity.findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }
}
