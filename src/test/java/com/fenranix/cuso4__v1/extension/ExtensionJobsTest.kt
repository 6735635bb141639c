/*
 * Runs the whole app on AppTest, whose server, device, launch, idle and idleUntil the tests use.
 * One test walks the Control tab's extension row through download, a refused hash, install,
 * enable, connect, open and uninstall. It reads the row's state text, clicks its button and checks
 * each Intent the app starts. The other tests bind ExtHostService through
 * IGlassesHost.Stub.asInterface and attach a StubGlassesExt with a Callback that records results
 * and notices. They then check what reaches the device, the photo queue and the facts the host
 * reports.
 */
package com.fenranix.cuso4__v1.extension

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.Button
import android.widget.TextView
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.glasses.CuSource
import com.fenranix.cuso4__v1.ui.fragment.ControlFragment
import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.DeviceFacts
import com.velsario.cuso4.contract.ErrorCode
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.Notice
import com.velsario.cuso4.contract.NoticeCode
import com.velsario.cuso4.contract.PhotoHandoff
import com.velsario.cuso4.contract.PhotoResult
import com.velsario.cuso4.contract.TransferState
import com.velsario.cuso4.contract.VoiceIntent
import com.velsario.cuso4.contract.VoiceSlots
import com.velsario.cuso4.contract.stub.StubGlassesExt
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The extension app's jobs: its row on the Control tab, and ExtHostService bound by StubGlassesExt. */
@RunWith(RobolectricTestRunner::class)
class ExtensionJobsTest : AppTest() {

    /** What the host sends back to the extension app. */
    private class Callback : IGlassesHostCallback.Stub() {
        /**
         * CopyOnWriteArrayList lets callbacks append while the test thread reads the lists in
         * idleUntil conditions and assertions.
         */
        val results = CopyOnWriteArrayList<CommandResult>()
        val notices = CopyOnWriteArrayList<Notice>()
        /**
         * Only command results and notices are recorded; the other callbacks are accepted and
         * ignored.
         */
        override fun onDeviceFactsChanged(value: DeviceFacts?) {}
        override fun onCommandResult(value: CommandResult) { results += value }
        override fun onTransferStateChanged(value: TransferState?) {}
        override fun onNotice(value: Notice) { notices += value }
        override fun onPhotoResult(value: PhotoResult?) {}
    }

    private fun bindHost(): IGlassesHost {
        // Builds the service through its lifecycle, so onCreate has run before onBind hands out
        // the binder.
        val service = Robolectric.buildService(ExtHostService::class.java).create().get()
        // Within one process asInterface returns the service's local binder object, so host calls
        // run directly on the test thread.
        return IGlassesHost.Stub.asInterface(service.onBind(Intent(Contract.HOST_SERVICE_ACTION)))
    }

    /**
     * Binds and attaches with the default extension info, failing the test unless attach answers
     * OK.
     */
    private fun attached(callback: Callback = Callback()): IGlassesHost = bindHost().also {
        assertEquals(ErrorCode.OK.code, it.attach(ContractDefaults.extProtocolInfo(), StubGlassesExt(), callback).code)
    }

    /** The extension package as the system's installer leaves it. */
    private fun installExtPackage(versionCode: Long, signer: ByteArray? = null) {
        // Installs the package enabled, with versionName built from versionCode (12 gives
        // "1.0.12"); signingInfo is set only when a signer is passed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = ExtPackage.PACKAGE; versionName = "1.0.$versionCode"; longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = ExtPackage.PACKAGE; enabled = true }
            signer?.let { s -> signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(s))) } }
        })
    }

    /**
     * Pops the next Intent passed to startActivity, or null when none is pending.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun installEnableOpenAndUninstallFromTheControlTab() {
        // 600 KB, more than one 512 KB range, so the download needs a second range request.
        val apk = ByteArray(600 * 1024) { (it * 31 + it / 7).toByte() } // two 512 KB ranges
        // A release whose file no longer matches its SHA-256 is downloaded but not installed.
        server.state.publishRelease("app", "1.0.11", "CUSO4_EXT.apk", apk.copyOf(), channel = "EXT").bytes[0]++
        val view = launch().openTab<ControlFragment>(4).requireView()
        // Drains every pending Intent so later nextStarted calls see only those the row starts.
        while (nextStarted() != null) Unit // the launch's own permission request
        val state = view.findViewById<TextView>(R.id.tvExtState)
        val button = view.findViewById<Button>(R.id.btnExtAction)
        fun shows(res: Int) = state.text.toString() == view.context.getString(res) // the app's own language
        // Waits until the row says not installed and its button is enabled.
        idleUntil("install offered") { shows(R.string.ext_state_not_installed) && button.isEnabled }
        button.performClick()
        idleUntil("hash refused") { shows(R.string.ext_state_failed) }
        // The first byte is the bumped one, so the tampered file was fully downloaded before the
        // hash check refused it, and no installer Intent followed.
        assertEquals((apk[0] + 1).toByte(), File(app.cacheDir, "ext/CUSO4_EXT.apk").readBytes()[0]) // it was downloaded
        assertNull(nextStarted())

        // A matching release; clicking the state text makes the row check again.
        server.state.publishRelease("app", "1.0.12", "CUSO4_EXT.apk", apk, channel = "EXT")
        state.performClick()
        idleUntil("refreshed") { shows(R.string.ext_state_not_installed) }
        button.performClick()
        idleUntil("handed to the installer") { shows(R.string.ext_state_wait_install) }
        assertArrayEquals(apk, File(app.cacheDir, "ext/CUSO4_EXT.apk").readBytes())
        // ACTION_VIEW with the package-archive MIME type and a FileProvider content URI under ext/
        // hands the cached APK to the system installer.
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.fenranix.cuso4__v1.fileprovider/ext/CUSO4_EXT.apk", install.dataString)

        // The installer finishes: the row offers to enable it, which starts the extension.
        installExtPackage(12)
        // After PACKAGE_ADDED for the extension's package, the row sees it installed and offers
        // enable.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${ExtPackage.PACKAGE}")))
        idleUntil("enable offered") { button.text == view.context.getString(R.string.ext_btn_enable) }
        button.performClick()
        // Enable starts an activity with ENABLE_ACTION; the row shows enabling until the extension
        // attaches.
        assertEquals(ExtPackage.ENABLE_ACTION, nextStarted()!!.action)
        idle()
        assertTrue(shows(R.string.ext_state_enabling))

        // The started extension binds and attaches: the row shows it connected and opens it.
        attached()
        idleUntil("connected") { shows(R.string.ext_state_connected) }
        button.performClick()
        // Once connected, a click starts an Intent aimed at the extension's package.
        assertEquals(ExtPackage.PACKAGE, nextStarted()!!.`package`)

        // A long click asks the system to uninstall via ACTION_DELETE with a package: URI, and the
        // row moves to uninstalling.
        button.performLongClick()
        val delete = nextStarted()!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:${ExtPackage.PACKAGE}", delete.dataString)
        idle()
        assertTrue(shows(R.string.ext_state_uninstalling))
    }

    @Test
    fun extensionBindsAndNegotiatesAndAForeignCallerIsRefused() {
        val host = bindHost()
        val ext = StubGlassesExt()
        // No callback is handed out before attach.
        assertNull(host.extCallback)
        val result = host.attach(ContractDefaults.extProtocolInfo(), ext, Callback())
        assertEquals(ErrorCode.OK.code, result.code)
        // The host states versionCode 383, the same value ExtHostRulesTest passes as the host's.
        assertEquals(383, result.hostInfo.versionCode)
        assertEquals(0, result.missingCaps)
        // attach gives ExtVoiceBridge the very extension object passed in.
        assertSame(ext, ExtVoiceBridge.ext)
        // The extension's events come back through the callback the host hands it.
        host.extCallback!!.onVoiceEvent(3, null, 0, 2, 1, true, null)
        // The voice event marks the engine ready in ExtVoiceBridge at once, while extManager's
        // connected status changes only after idle runs pending work.
        assertTrue(ExtVoiceBridge.currentStatus().engineReady)
        idle()
        assertTrue(app.extManager.status.value!!.connected)
        // detach marks the extension disconnected and withdraws the callback it was given.
        host.detach(ext)
        idle()
        assertFalse(app.extManager.status.value!!.connected)
        assertNull(host.extCallback)

        // Another app under the extension's package name, signed with a certificate not pinned.
        val uid = 10_777
        // A signer whose digest is not pinned, under the extension's own package name.
        installExtPackage(12, ByteArray(32) { 7 })
        shadowOf(app.packageManager).setPackagesForUid(uid, ExtPackage.PACKAGE)
        // Host calls now appear to come from uid 10777, which maps to the extension's package;
        // finally resets the calling uid so later tests are unaffected.
        ShadowBinder.setCallingUid(uid)
        try {
            // Both attach and executeCommand check the caller and refuse with INVALID_ARGUMENT,
            // and the refused attach leaves no callback behind.
            assertEquals(ErrorCode.INVALID_ARGUMENT.code, host.attach(ContractDefaults.extProtocolInfo(), StubGlassesExt(), Callback()).code)
            assertEquals(ErrorCode.INVALID_ARGUMENT.code, host.executeCommand(CommandRequest().apply { requestId = 9; kind = 2 }, null).rejectCode)
        } finally {
            ShadowBinder.reset()
        }
        assertNull(host.extCallback)
    }

    @Test
    fun commandReachesTheDeviceAndARepeatedRequestIdIsRefused() {
        // connectDevice supplies the device whose brightness and rotation these tests read.
        connectDevice()
        val callback = Callback()
        val host = attached(callback)
        val command = CommandRequest().apply { requestId = 7; kind = 1; arg0 = 40 }
        // accepted only means the command was taken; its result arrives later through the
        // callback, after the device shows brightness 40.
        assertTrue(host.executeCommand(command, null).accepted)
        idleUntil("brightness set") { device.brightness == 40 }
        assertEquals(listOf(7 to ErrorCode.OK.code), callback.results.map { it.requestId to it.code })

        // apply changes the same object, so requestId stays 7; it is refused as DUPLICATE_REQUEST,
        // brightness stays 40 and no second result arrives.
        val again = host.executeCommand(command.apply { arg0 = 60 }, null)
        assertFalse(again.accepted)
        assertEquals(ErrorCode.DUPLICATE_REQUEST.code, again.rejectCode)
        idle()
        assertEquals(40, device.brightness)
        assertEquals(1, callback.results.size)

        // "up" steps from the value just set
        assertTrue(host.executeCommand(CommandRequest().apply { requestId = 8; kind = 2 }, null).accepted)
        // Kind 2 raises brightness by one step, 40 to 50.
        idleUntil("one step up") { device.brightness == 50 }

        // a request refused as not ready keeps its id for the retry (the queue port lives with MainActivity)
        val generate = CommandRequest().apply { requestId = 9; kind = 9 }
        // Kind 9 is refused as NOT_READY before MainActivity is launched, yet requestId 9 is not
        // spent, so the same request is accepted afterwards.
        assertEquals(ErrorCode.NOT_READY.code, host.executeCommand(generate, null).rejectCode)
        launch()
        assertTrue(host.executeCommand(generate, null).accepted)
    }

    @Test
    fun voiceIntentRunsAsACommandAndAnUnmappableOneAnswersNotReady() {
        connectDevice()
        val callback = Callback()
        val host = attached(callback)
        // Intent 6 with an angle slot asks for a rotation.
        fun rotate(id: Int, degrees: Int) = VoiceIntent().apply {
            requestId = id; intent = 6; slots = VoiceSlots().apply { angle = degrees }
        }
        host.deliverVoiceIntent(rotate(21, 90))
        // 90 degrees becomes rotation 1 on the device.
        idleUntil("rotated") { device.rotation == 1 }
        host.deliverVoiceIntent(rotate(22, 45))
        // The host answers each voice intent through onCommandResult: OK for 90 degrees, NOT_READY
        // for 45, in delivery order.
        assertEquals(
            listOf(21 to ErrorCode.OK.code, 22 to ErrorCode.NOT_READY.code),
            callback.results.map { it.requestId to it.code },
        )
    }

    @Test
    fun handedOffPhotoLandsInTheQueue() {
        launch() // the queue port lives with MainActivity
        val callback = Callback()
        val host = attached(callback)
        // A real 64 by 48 PNG encoded with ImageIO, matching the MIME type, size, width and height
        // declared in the handoff.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val shot = File(app.cacheDir, "shot.png").apply { writeBytes(png) }
        host.openPhotoHandoff(PhotoHandoff().apply {
            // The host gets the photo through this read-only descriptor, not through the file
            // path.
            fd = ParcelFileDescriptor.open(shot, ParcelFileDescriptor.MODE_READ_ONLY)
            mime = "image/png"; sizeBytes = png.size.toLong(); width = 64; height = 48
        })
        // The answer is a notice rather than a PhotoResult: one PHOTO_ADDED notice, one queued
        // item and a byte-identical copy under filesDir/glasses whose name starts with photo_ext_.
        idleUntil("photo answered") { callback.notices.isNotEmpty() }
        assertEquals(NoticeCode.PHOTO_ADDED.code, callback.notices.single().code)
        assertEquals(1, app.glassesQueuePort!!.queueSize())
        assertArrayEquals(png, File(app.filesDir, "glasses").listFiles()!!.single { it.name.startsWith("photo_ext_") }.readBytes())
    }

    @Test
    fun extensionReadsDeviceFactsAndTheLatestCu() {
        connectDevice()
        val host = attached()
        // No .cu has been recorded yet, so nothing is present.
        assertFalse(host.latestCu.present)
        // A .cu generated for the glasses, recorded as the glasses session records it.
        val cu = File(app.filesDir, "latest.cu").apply { writeBytes(ByteArray(1234) { 1 }) }
        // onGenerated records the file, so the facts and latestCu below report it, 1234 bytes
        // long.
        app.glassesLatestCu.onGenerated(cu, CuSource.GLASSES_SINGLE)

        // The facts carry the connected device's MAC and name and the generated .cu.
        val facts = host.requestDeviceFacts()
        assertTrue(facts.connected)
        assertEquals(device.mac, facts.currentMac)
        assertEquals(device.name, facts.currentName)
        assertTrue(facts.generated)
        assertEquals(1234L, facts.latestCu.sizeBytes)
        val latest = host.latestCu
        assertTrue(latest.present && latest.valid)
        assertEquals("latest.cu", latest.displayName)
        // The path is empty, so the extension gets the name and size but no file path.
        assertEquals("", latest.path)
    }
}
