/*
 * Exercises the Control tab's settings on a real MainActivity against the server and device that
 * AppTest provides. The settings covered are app and firmware updates, language and theme, cache
 * clearing, developer mode and the account button. Each test calls controlTab first: it grants
 * Bluetooth, builds the activity and opens tab 4. The activity and control getters then read the
 * current activity and fragment on every use, so they follow a recreation. Checks with the server
 * end in dialogs, which clickThroughDialog waits for and answers. Settings that recreate the
 * screen are followed by recreated(), and intelHex builds the firmware file the server publishes.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ui.activity.LoginActivity
import com.fenranix.cuso4__v1.ui.activity.ProfileActivity
import com.fenranix.cuso4__v1.util.CuEncoderThreadSettings
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The Control tab's settings and updates: app and firmware updates, language, theme, cache, developer mode, account. */
@RunWith(RobolectricTestRunner::class)
class ControlSettingsTest : AppTest() {

    /**
     * Set by controlTab. The getters below throw an uninitialized-property error if it has not
     * run.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()
    /**
     * Looked up by the tag of tab 4's fragment, f4, on every access rather than held, so each use
     * gets the fragment present at that moment.
     */
    private val control get() = activity.supportFragmentManager.findFragmentByTag("f4") as ControlFragment

    private fun controlTab() {
        // Bluetooth granted before (the Device tab would ask for it first)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.openTab<ControlFragment>(4)
    }

    private fun <T : View> view(id: Int): T = control.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Every click is followed by idle(), so its immediate effects have run before the next line.
     */
    private fun click(id: Int) { view<View>(id).performClick(); idle() }

    /** Clicks [id] and waits for the dialog it opens (after a check with the server) and presses [button]. */
    private fun clickThroughDialog(id: Int, button: Int) {
        // Counting shown dialogs, rather than checking the latest one, keeps an earlier dialog
        // from passing for the new one.
        val before = ShadowDialog.getShownDialogs().size
        click(id)
        idleUntil("dialog") { ShadowDialog.getShownDialogs().size > before }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /** A screen setting recreates the activity: the new one, with its Control tab open again. */
    private fun recreated() {
        // Lets the recreation finish, then reopens tab 4 in the new activity.
        idle()
        activity.openTab<ControlFragment>(4)
    }

    @Test
    fun appUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        // Seeded, so every run publishes the same 300,000 bytes.
        val apk = Random(1).nextBytes(300_000)
        server.state.publishRelease("app", "7.3.0", "cuso4-7.3.0.apk", apk)
        controlTab()
        // The test answers the update dialog with its negative button and expects the download to
        // follow.
        clickThroughDialog(R.id.btnCheckAppUpdate, DialogInterface.BUTTON_NEGATIVE)
        var install: Intent? = null
        // Captures the first started activity into install as soon as one appears.
        idleUntil("installer started") { shadowOf(activity).nextStartedActivity?.also { install = it } != null }

        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The apk is handed over as a content URI from the app's FileProvider with read permission
        // granted.
        assertEquals("${app.packageName}.fileprovider", install!!.data!!.authority)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val file = File(app.cacheDir, "apks/cuso4-7.3.0.apk")
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file), install!!.data)
        // The cached apk holds exactly the published bytes.
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun appUpdateWhoseBytesDoNotMatchItsHashIsNotInstalled() {
        val apk = Random(2).nextBytes(50_000)
        server.state.publishRelease("app", "7.3.0", "cuso4-7.3.0.apk", apk)
        apk[0] = (apk[0] + 1).toByte() // the file served is not the one the release's hash was taken of
        controlTab()
        clickThroughDialog(R.id.btnCheckAppUpdate, DialogInterface.BUTTON_NEGATIVE)
        // The hash check ends in this toast.
        idleUntil("refused") { ShadowToast.showedToast(activity.getString(R.string.update_hash_failed)) }
        assertNull(shadowOf(activity).nextStartedActivity)
        // Nothing is started and no apk is left in the cache. orEmpty covers a missing apks
        // directory, for which listFiles returns null.
        assertTrue(File(app.cacheDir, "apks").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun firmwareUpdateIsRefusedUnderHalfBatteryAndSentToTheDeviceAt80() {
        val image = Random(3).nextBytes(4096)
        // Published as Intel HEX text under version 1.3.
        server.state.publishRelease("fw", "1.3", "fw-1.3.hex", intelHex(image).toByteArray())
        controlTab()
        connectDevice()
        idleUntil("firmware version known") { control.viewModel.fwVersion.value == "1.2.0" }

        device.batteryPercent = 40
        // Asks for the battery again so the view model holds 40 before the update check.
        click(R.id.btnGetBattery)
        idleUntil("battery 40") { control.viewModel.batteryPercentage.value == 40 }
        clickThroughDialog(R.id.btnCheckFwUpdate, DialogInterface.BUTTON_NEGATIVE)
        // Refused with the message naming 50, and no frame starting with byte 0x10 reached the
        // device.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.update_need_battery_fw, 50)))
        assertTrue(device.frames().none { it[0] == 0x10.toByte() })

        device.batteryPercent = 80
        click(R.id.btnGetBattery)
        idleUntil("battery 80") { control.viewModel.batteryPercentage.value == 80 }
        clickThroughDialog(R.id.btnCheckFwUpdate, DialogInterface.BUTTON_NEGATIVE)
        // Allows up to 60 seconds for the whole transfer.
        idleUntil("firmware received", 60_000) { device.receivedFirmware() != null }
        // The device received exactly the image encoded in the hex file, and now reports version
        // 1, 3, 0.
        assertArrayEquals(image, device.receivedFirmware())
        assertArrayEquals(intArrayOf(1, 3, 0), device.firmware)
    }

    @Test
    fun languageToggleSwitchesTheScreenToEnglishAndBack() {
        controlTab()
        val tabs = { activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.text.toString() }
        // The first tab's label starts in Chinese, switches to Device, then comes back.
        assertEquals("设备", tabs())
        click(R.id.btnLanguageToggle)
        recreated()
        assertEquals("Device", tabs())
        click(R.id.btnLanguageToggle)
        recreated()
        assertEquals("设备", tabs())
    }

    @Test
    fun themeCyclesSystemDarkLightAndIsKept() {
        // earlier tests' screens stay open, and AppCompat would apply the night mode to them too
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
        controlTab()
        // Each tap moves one step: yes, then no, then follow-system. Each mode is checked both in
        // preferences and as AppCompat's default.
        for (mode in listOf(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            click(R.id.btnThemeToggle)
            recreated()
            assertEquals(mode, PreferenceHelper(app).themeMode)
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        // After the full cycle, the button's label names the system theme.
        assertEquals(activity.getString(R.string.theme_label, activity.getString(R.string.theme_system)), text(R.id.btnThemeToggle))
    }

    @Test
    fun clearCacheDeletesTheSweepableFilesOnly() {
        controlTab()
        // the app's own start-up sweep runs on its own thread; the files are made after it ends
        Thread.getAllStackTraces().filterValues { s -> s.any { "cleanupOnStartup" in it.methodName } }.keys.forEach { it.join(5000) }
        // 2048 bytes here plus 10 in the temp frame make 2058 bytes deleted, which the toast must
        // show as 2 KB.
        val apk = File(app.cacheDir, "apks/old.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        val temp = File(app.cacheDir, "cuso4_frame.png").apply { writeBytes(ByteArray(10)) }
        // A file under a name the sweep is expected to leave alone.
        val other = File(app.cacheDir, "keep.bin").apply { writeBytes(ByteArray(10)) }
        click(R.id.btnClearCache)
        assertFalse(apk.exists())
        assertFalse(temp.exists())
        assertTrue(other.exists())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2 KB"))
    }

    @Test
    fun sevenTapsOnTheVersionTurnDeveloperModeOn() {
        controlTab()
        // Six taps are not enough, so the log card stays hidden.
        repeat(6) { click(R.id.tvAppVersion) }
        assertEquals(View.GONE, view<View>(R.id.cardLog).visibility)
        // The seventh tap turns developer mode on and shows both the log card and the
        // encoder-thread card.
        click(R.id.tvAppVersion)
        assertTrue(PreferenceHelper(app).isDeveloperMode)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.dev_mode_on)))
        assertEquals(View.VISIBLE, view<View>(R.id.cardLog).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.cardEncoderThreads).visibility)
    }

    @Test
    fun encoderThreadSwitchInDeveloperModeTurnsMultiThreadingOff() {
        controlTab()
        // Turned on directly rather than by taps. idle() lets the screen show the switch.
        DeveloperMode.setEnabled(true)
        idle()
        val switch = view<CompoundButton>(R.id.switchEncoderMultiThread)
        // Multi-threading starts on. One click turns it off both in CuEncoderThreadSettings and in
        // preferences.
        assertTrue(switch.isChecked)
        click(R.id.switchEncoderMultiThread)
        assertFalse(CuEncoderThreadSettings.isMultiThreadEnabled())
        assertFalse(PreferenceHelper(app).isEncoderMultiThread)
    }

    @Test
    fun accountButtonOpensLoginThenProfileOnceSignedIn() {
        controlTab()
        click(R.id.btnProfile)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // This token was never issued by the server, yet with it stored the button opens
        // ProfileActivity.
        app.tokenVault.save("a-session-token", 3600)
        click(R.id.btnProfile)
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** [image] as Intel HEX data records from the app area's base (0x4000), 16 bytes a line. */
    private fun intelHex(image: ByteArray): String = buildString {
        // For 4096 bytes this gives 256 records at 0x4000, 0x4010, up to 0x4FF0. The last record
        // is shorter when the size is not a multiple of 16.
        for (at in image.indices step 16) {
            val data = image.copyOfRange(at, minOf(at + 16, image.size))
            val addr = 0x4000 + at
            // Record bytes in order: length, address high byte, address low byte, type 0 (data),
            // then the data.
            val rec = byteArrayOf(data.size.toByte(), (addr shr 8).toByte(), addr.toByte(), 0) + data
            // The checksum is the byte that brings the record's sum to 0 mod 256. ByteArray.sum()
            // is signed, but toByte keeps only the low 8 bits. %02X prints a negative Byte as its
            // unsigned two hex digits.
            append(':').append((rec + (-rec.sum()).toByte()).joinToString("") { "%02X".format(it) }).append('\n')
        }
        // The end-of-file record: 00+00+00+01 sums to 1, so its checksum is FF.
        append(":00000001FF\n")
    }
}
