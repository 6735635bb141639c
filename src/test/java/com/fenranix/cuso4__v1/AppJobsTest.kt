/*
 * Runs the real application under Robolectric on top of AppTest. Each test sets up files, server
 * state or a DisplayDevice, then drives the app through its lifecycle, its tabs or the connection
 * arbiter. It then polls with idleUntil until the asynchronous effect shows in preferences, view
 * text, toasts, cache files or the device's received frames. The two verification tests differ
 * only in whether the server knows the device, and assert opposite outcomes on the same Control
 * tab label.
 */
package com.fenranix.cuso4__v1

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.service.GenerationService
import com.fenranix.cuso4__v1.ui.activity.FeedbackActivity
import com.fenranix.cuso4__v1.ui.activity.newAccount
import com.fenranix.cuso4__v1.ui.fragment.ControlFragment
import com.fenranix.cuso4__v1.ui.fragment.ImageQueueFragment
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.viewmodel.DeviceViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.ble.DisplayDevice

/** What the app does around the screens: crash log, cache sweep, after-connect queries, device check, generation keep-alive. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest : AppTest() {

    /**
     * True only when the whole label equals verify_state_fmt filled with the given string, so a
     * different state or a changed format both read as false.
     */
    private fun ControlFragment.verifyStateIs(res: Int) =
        requireView().findViewById<TextView>(R.id.tvVerifyState).text.toString() == getString(R.string.verify_state_fmt, getString(res))

    @Test
    fun aCrashIsOfferedToFeedbackAtTheNextStart() {
        // join waits for the thread to die from its uncaught exception, so by the next line
        // crash-last.txt must already hold the message.
        Thread { throw IllegalStateException("boom in a worker") }.apply { start(); join() }
        assertTrue(File(app.filesDir, "crash-last.txt").readText().contains("boom in a worker"))

        // the next start of the app, on the same files
        val next = CUSO4Application()
        // Calls the framework's attach(Context) the way Android does before onCreate. The second
        // CUSO4Application then shares the first one's base context, and so its filesDir and the
        // crash file in it.
        ReflectionHelpers.callInstanceMethod<Any>(next, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        next.onCreate()
        assertTrue(FeedbackActivity.logLinesProvider().any { it.contains("boom in a worker") })
    }

    @Test
    fun closingTheAppSweepsTheCacheButKeepsWhatIsInUse() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun file(name: String) = File(app.cacheDir, name).apply { parentFile!!.mkdirs(); writeText(name) }
        // A modified time of 1_000 ms after the epoch makes animation_2, written now, the newest
        // .cu file, so only this one may be swept.
        val older = file("animation_1.cu").apply { setLastModified(1_000L) }
        val newest = file("animation_2.cu")
        val exported = file("cuso4_export.cu").also { app.markExported(it.absolutePath) }
        val other = file("notes.txt")
        val swept = listOf(older, file("cuso4_share.png"), file("crops/crop_1.jpg"), file("apks/update.apk"))
        // Closing the activity is what triggers the sweep. The share image and the crops and apks
        // subdirectories go, while the newest .cu, the exported file and the unrelated notes.txt
        // stay.
        main.pause().stop().destroy()
        assertTrue(swept.none { it.exists() })
        assertTrue(listOf(newest, exported, other).all { it.exists() })
    }

    @Test
    fun a32MDeviceSwitchesTheQueuesTierAndSaysSo() {
        // A second device with its own MAC and SN and 32M flash is installed alongside the default
        // one, and only it is connected here.
        val big = DisplayDevice(app, mac = "C0:50:04:00:00:32", sn = 20_240_032L, flash32M = true).install()
        val main = launch()
        // The note view is looked up before connecting, so the wait below watches the live
        // fragment's text change.
        val note = main.openTab<ImageQueueFragment>(1).requireView().findViewById<TextView>(R.id.tvGenTierNote)
        app.connectionArbiter.requestUserConnect(big.mac)
        idleUntil("tier note") { note.text.toString() == main.getString(R.string.tier_auto_switched, "32M") }
        assertEquals(GenTier.TIER_32M, app.preferenceHelper.getGenTier())
        // status, firmware version, storage and device info were asked for
        assertTrue(big.frames().map { it[0].toInt() and 0xFF }.containsAll(listOf(0x26, 0x28, 0x2D, 0x32)))
    }

    @Test
    fun aDeviceTheServerKnowsIsVerifiedAndItsSnRecorded() {
        newAccount("mona")
        // The server is told the default device's SN with a flash size of 8_388_608 bytes, which
        // is 8 MiB.
        server.state.registerDevice(device.sn, 8_388_608L)
        DeveloperMode.setEnabled(true)
        val main = launch()
        val control = main.openTab<ControlFragment>(4)
        connectDevice()
        // The SN shows up in the paired devices first; the Control tab's verify label is awaited
        // separately after it.
        idleUntil("SN recorded") { app.preferenceHelper.loadPairedDevices().any { it.sn == device.sn } }
        idleUntil("verified") { control.verifyStateIs(R.string.verify_pass) }
        // the server matched the SN and flash size it knows
        assertEquals(true, ViewModelProvider(main)[DeviceViewModel::class.java].verifyResult.value!!.onlineOk)
    }

    @Test
    fun whenTheServerCannotCheckTheDeviceTheUserIsTold() {
        // not logged in: the server refuses the check
        DeveloperMode.setEnabled(true)
        val control = launch().openTab<ControlFragment>(4)
        connectDevice()
        // The toast is awaited first; the label is then checked once, with no further polling.
        idleUntil("offline notice") { ShadowToast.getTextOfLatestToast() == control.getString(R.string.verify_offline) }
        assertTrue(control.verifyStateIs(R.string.verify_net_failed))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGenerationKeepsTheAppInTheForegroundWhileItRuns() {
        val main = launch()
        val queue = main.openTab<ImageQueueFragment>(1).requireView()
        val picture = File(app.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        queue.findViewById<View>(R.id.btnAddImage).performClick()
        // Answers the picker activity that the add button started with RESULT_OK and the picture's
        // file Uri, as a gallery would.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idleUntil("picture queued") { queue.findViewById<RecyclerView>(R.id.rvImageQueue).adapter?.itemCount == 1 }
        queue.findViewById<View>(R.id.btnGenerateCu).performClick()

        val started = shadowOf(app).nextStartedService
        assertEquals(GenerationService::class.java.name, started.component!!.className)
        // Robolectric only records started services, so the service is created and started here by
        // hand from the recorded intent.
        val service = Robolectric.buildService(GenerationService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        var stopped: Intent? = null
        // Each poll pops the next stopped-service intent, and the loop ends as soon as one is
        // recorded.
        idleUntil("generation over") { stopped = shadowOf(app).nextStoppedService; stopped != null }
        assertEquals(GenerationService::class.java.name, stopped!!.component!!.className)
        // A generated result must exist once the service has stopped.
        assertNotNull(app.newestGenerated())
    }
}
