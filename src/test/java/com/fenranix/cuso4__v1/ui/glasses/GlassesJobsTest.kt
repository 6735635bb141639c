package com.fenranix.cuso4__v1.ui.glasses

import android.Manifest
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.extension.ExtHostService
import com.fenranix.cuso4__v1.glasses.GlassesPhase
import com.fenranix.cuso4__v1.service.GlassesVoiceService
import com.fenranix.cuso4__v1.viewmodel.ImageQueueViewModel
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.stub.StubGlassesExt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ble.DisplayDevice
import java.io.File
import java.time.Duration

/**
 * The glasses jobs, started from the glasses card on the Control tab and from the glasses (the
 * companion stand-in: what they show, their AI key), checked on the glasses, the device and the card.
 */
@RunWith(RobolectricTestRunner::class)
class GlassesJobsTest : AppTest() {

    private lateinit var activity: MainActivity

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun cardText(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(node: String = "title") = glasses.shownTexts()[node]

    private fun blank() = glasses.shownTexts().values.all { it.isEmpty() }

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Connect on the Control tab's glasses card, up to the started session. */
    private fun connectGlasses() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (!::activity.isInitialized) activity = launch()
        activity.openTab<Fragment>(4)
        ShadowDialog.getLatestDialog()?.dismiss() // the one-time keep-alive guide
        click(R.id.btnGlassesConnect)
        idleUntil("glasses started") { app.glasses.phase() == GlassesPhase.STARTED }
        idle()
    }

    /** The wearer presses the AI key [times] times in a row (twice: a double press). */
    private fun press(times: Int = 1) {
        repeat(times) { glasses.pressAiKey() }
        pass(400) // past the double-press window
    }

    /** From the status screen, single presses: Devices, Switch, Camera, then shoot. */
    private fun shootFromTheCamera() {
        press(); press(); press()
        assertEquals(app.getString(R.string.glasses_title_camera), shown())
        press()
    }

    private fun queue() = ViewModelProvider(activity)[ImageQueueViewModel::class.java].queue.value.orEmpty()

    @Test
    fun connectFromTheCardShowsTheDeviceStatusOnTheGlasses() {
        connectDevice()
        connectGlasses()
        assertTrue(glasses.isViewOpened())
        assertEquals(app.getString(R.string.glasses_title_status), shown())
        assertTrue(shown("subtitle")!!.startsWith("CUSO4_"))
        assertEquals(activity.getString(R.string.glasses_state_connected), cardText(R.id.tvGlassesState))
        assertTrue(visible(R.id.btnGlassesDisconnect) && visible(R.id.btnGlassesSleep) && !visible(R.id.btnGlassesConnect))
    }

    @Test
    fun sleepFromTheCardWakeOnTheKeyAutoSleepWhenIdleThenDisconnect() {
        connectDevice()
        connectGlasses()
        click(R.id.btnGlassesSleep)
        idle()
        assertTrue(blank())
        press()
        assertEquals(app.getString(R.string.glasses_title_status), shown())
        // Auto-sleep is on by default: 10 s without input.
        pass(10_500)
        assertTrue(blank())

        click(R.id.btnGlassesDisconnect)
        idle()
        assertFalse(glasses.isViewOpened())
        assertTrue(visible(R.id.btnGlassesConnect) && !visible(R.id.btnGlassesDisconnect))
    }

    @Test
    fun photoFromTheGlassesCameraGoesIntoTheQueue() {
        connectDevice()
        connectGlasses()
        click(R.id.switchGlassesAutoGen) // off: the photo only joins the queue
        shootFromTheCamera()
        idleUntil("photo queued") { queue().size == 1 }
        assertTrue(File(queue()[0].uri.path!!).isFile)
        activity.openTab<Fragment>(1)
        assertEquals(activity.getString(R.string.queue_count, 1), cardText(R.id.tvQueueCount))
        assertEquals(app.getString(R.string.glasses_notice_added_queue, 1), shown("banner"))
    }

    @Test
    fun photoIsGeneratedAndSentToTheDeviceWhenAutoGenerateAndAutoSendAreOn() {
        connectDevice()
        connectGlasses()
        assertTrue(activity.findViewById<CompoundButton>(R.id.switchGlassesAutoGen).isChecked)
        shootFromTheCamera()
        idleUntil("file sent", 30_000) { device.receivedFile() != null }
        idleUntil("sent shown") { shown("banner") == app.getString(R.string.glasses_notice_auto_sent) }
    }

    @Test
    fun browsePauseAndSwitchDevicesFromTheGlasses() {
        activity = launch()
        val second = DisplayDevice(app, mac = "C0:50:04:00:00:02", sn = 20_240_002L).install()
        for (d in listOf(second, device)) {
            app.connectionArbiter.requestUserConnect(d.mac)
            idleUntil("${d.name} connected") { app.connectionArbiter.currentMac() == d.mac && app.bleClient.isConnected() }
        }
        connectGlasses()
        press(2) // status: pause
        idleUntil("paused") { device.paused }
        assertEquals(app.getString(R.string.glasses_notice_pause_sent), shown("banner"))

        click(R.id.switchGlassesAllowSwitch)
        press() // the devices, both paired
        assertEquals(app.getString(R.string.glasses_title_devices), shown())
        assertTrue(glasses.shownTexts().values.any { it.endsWith(second.name) })
        press() // switch, the other one picked
        press(2)
        idleUntil("switched") { app.connectionArbiter.currentMac() == second.mac && app.bleClient.isConnected() }
        assertEquals(app.getString(R.string.glasses_notice_switching), shown("banner"))
    }

    @Test
    fun spokenCommandFromTheExtensionReachesTheDeviceAndTheReplyShows() {
        connectDevice()
        connectGlasses()
        // The extension app hears it (KWS/ASR are its part) and hands the text to the host.
        val host = IGlassesHost.Stub.asInterface(
            Robolectric.buildService(ExtHostService::class.java).create().get().onBind(Intent()))
        host.attach(ContractDefaults.extProtocolInfo(), StubGlassesExt(), null)
        host.extCallback.onVoiceEvent(1, "亮度50", 300L, 1, 1, true, null)
        idleUntil("brightness set") { device.brightness == 50 }
        idleUntil("reply shown") { shown("banner") == app.getString(R.string.glasses_voice_done_brightness_fmt, 50) }
    }

    @Test
    fun keepAliveGuideHintsAndTheListeningService() {
        activity = launch()
        activity.openTab<Fragment>(4)
        val guide = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.glasses_guide_msg), guide.findViewById<TextView>(android.R.id.message)!!.text)
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(GlassesCardBinder.REQUEST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        click(R.id.btnGlassesOem)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(visible(R.id.btnGlassesOem))

        // Listening is on by default: the session starts the foreground service.
        connectGlasses()
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == GlassesVoiceService::class.java.name }
        val service = Robolectric.buildService(GlassesVoiceService::class.java, start).create().startCommand(0, 1)
        try {
            val notification = shadowOf(service.get()).lastForegroundNotification
            assertEquals(app.getString(R.string.glasses_voice_notify_title), notification.extras.getString(Notification.EXTRA_TITLE))
            pass(1_100) // the card follows on the session's next tick
            assertTrue(cardText(R.id.tvGlassesKeepAlive).startsWith(activity.getString(R.string.glasses_keepalive_bg)))
        } finally {
            service.destroy()
        }
    }
}
