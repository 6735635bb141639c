/*
 * Tests the BLE client and file transfer against a DisplayDevice, on a plain Application so that
 * no app start-up runs. Before each test, @Before sends ACK, NACK and erase-done frames to the
 * transfer manager, scans, and connects to the first device found. Each test then sends a file or
 * queries, polls the main looper until the transfer or reply settles, and checks the frames the
 * device recorded. It ends with replies that are too short for their parsers.
 */
package com.fenranix.cuso4__v1.ble

import android.os.Looper
import com.fenranix.cuso4__v1.ble.FileTransferManager.TransferState
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ble.DisplayDevice

/** The app's BLE client and file transfer, connected to the display device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class BleDeviceTest {

    /**
     * JUnit makes a new instance for each test, so each gets its own device, client and transfer
     * manager.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val device = DisplayDevice(app).install()
    private val ble = BLEClient(app)
    private val transfer = FileTransferManager(ble)

    /**
     * Polls up to 3000 times with 5 ms sleeps, so about 15 s plus the time spent idling, then
     * fails.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /**
     * The second item of the parsed pair is the frame's payload; the !! fails the test if the
     * frame is null or does not parse.
     */
    private fun payload(frame: ByteArray?) = ProtocolHelper.parseFrame(frame!!)!!.second

    @Before
    fun scanAndConnect() {
        // as CUSO4Application joins them: ACK, NACK and erase-done go to the transfer
        ble.frameHandler = BLEClient.FrameHandler { cmd, data ->
            if (cmd.toInt() in listOf(0x04, 0x05, 0x2C)) transfer.processFrame(cmd, data)
        }
        ble.startScan()
        device.advertise()
        idleUntil("scan") { ble.scannedDevices.value.orEmpty().isNotEmpty() }
        var ready: Boolean? = null
        // Unconfined starts connect on this thread until its first suspension, and the loop below
        // drives the main looper until it resumes and sets ready.
        CoroutineScope(Dispatchers.Unconfined).launch { ready = ble.connect(ble.scannedDevices.value!![0].device) }
        idleUntil("connect") { ready != null }
        assertTrue(ready!!)
    }

    /**
     * A normal send erases first and waits for erase-done before starting. An OTA send goes
     * straight to startOtaTransfer. Either way, the function returns whichever final state,
     * COMPLETED or ERROR, is reached first.
     */
    private fun send(bytes: ByteArray, ota: Boolean = false): TransferState? {
        val file = File(app.cacheDir, "send.bin").apply { writeBytes(bytes) }
        if (ota) {
            transfer.startOtaTransfer(file.path, 0x0103)
        } else {
            transfer.startEraseSequence()
            idleUntil("erase") { transfer.eraseCompleted.value == true }
            transfer.startNormalTransfer(file.path)
        }
        idleUntil("transfer") { transfer.transferState.value in setOf(TransferState.COMPLETED, TransferState.ERROR) }
        return transfer.transferState.value
    }

    /**
     * Frames with command 0x02 are the data blocks; each one's sequence number is read as a u16
     * from offset 1.
     */
    private fun dataSeqs() = device.frames().filter { it[0] == 0x02.toByte() }.map { DisplayDevice.u16(it, 1) }

    @Test
    fun fileGoesOutAsHeaderAndNumberedBlocksWithCrc() {
        // 238 * 40 + 17 = 9537 bytes makes 40 full 238-byte blocks and a 17-byte last block, so
        // the sequence numbers run from 0 to 40.
        val bytes = Random(1).nextBytes(238 * 40 + 17)
        assertEquals(TransferState.COMPLETED, send(bytes))
        assertArrayEquals(bytes, device.receivedFile())

        val header = payload(device.frames().single { it[0] == 0x01.toByte() })
        // ByteBuffer reads big-endian, so the first 4 payload bytes are the file size, followed by
        // the 16-byte MD5 at offsets 4 through 19.
        assertEquals(bytes.size, ByteBuffer.wrap(header).int)
        assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest(bytes), header.copyOfRange(4, 20))
        val blocks = device.frames().filter { it[0] == 0x02.toByte() }
        assertEquals((0..40).toList(), dataSeqs())
        blocks.forEachIndexed { i, f ->
            val chunk = bytes.copyOfRange(i * 238, minOf(bytes.size, i * 238 + 238))
            val p = payload(f)
            // Each payload is the chunk plus a 2-byte CRC, so the last block carries 17 + 2 = 19
            // bytes.
            assertEquals(chunk.size + 2, p.size)
            assertArrayEquals(chunk, p.copyOf(chunk.size))
            assertEquals(ProtocolHelper.calcCrc16(chunk), ByteBuffer.wrap(p, chunk.size, 2).short)
            // flags: ACK requested, and FIN on the last block
            assertEquals(if (i == 40) 0x03 else 0x02, f[5].toInt())
        }
    }

    @Test
    fun nackedBlockIsResentFromTheAcknowledgedOffset() {
        // 9520 bytes is exactly 40 blocks, numbered 0 to 39, with no short tail.
        val bytes = Random(2).nextBytes(238 * 40)
        device.garbleBlock(25)
        assertEquals(TransferState.COMPLETED, send(bytes))
        assertArrayEquals(bytes, device.receivedFile())
        val seqs = dataSeqs()
        // Block 25 appears at least twice. Everything from its last send onward is 25 through 39,
        // so sending resumed from the NACKed block and not just that one block.
        val resent = seqs.lastIndexOf(25)
        assertTrue(seqs.indexOf(25) < resent)
        assertEquals((25 until 40).toList(), seqs.subList(resent, seqs.size))
    }

    @Test
    fun firmwareUpdateIsRefusedUnderHalfBattery() {
        val image = Random(3).nextBytes(238 * 5)
        // At 40% the OTA ends in ERROR and no firmware is stored; at 80% the same image then
        // completes on the same connection.
        device.batteryPercent = 40
        assertEquals(TransferState.ERROR, send(image, ota = true))
        assertEquals(FileTransferManager.batteryNackReason(FileTransferManager.DataMode.OTA), transfer.failureReason.value)
        assertNull(device.receivedFirmware())

        device.batteryPercent = 80
        assertEquals(TransferState.COMPLETED, send(image, ota = true))
        assertArrayEquals(image, device.receivedFirmware())
    }

    @Test
    fun repliesAreParsedAndShortOnesRefused() {
        // what the app asks once the link is ready, and the Control tab's battery and stats buttons
        ble.write(ProtocolHelper.makeQueryStatus())
        ble.write(ProtocolHelper.makeQueryFwVersion())
        ble.queryStorageArea()
        ble.queryDeviceInfo()
        ble.write(ProtocolHelper.makeGetBattery())
        ble.queryStats()
        // Only the stats and device info results are awaited; the assertions below also expect the
        // earlier replies to have arrived by then.
        idleUntil("replies") { ble.statsReply.value != null && ble.deviceInfo.value != null }

        // 7_340_032 and 8_388_608 are 7 MiB and 8 MiB.
        val storage = ProtocolHelper.StorageReply(7_340_032, 8_388_608, BLEConstants.GenTier.TIER_8M)
        assertEquals(storage, ble.lastStorageReply)
        assertEquals(ProtocolHelper.DeviceInfo(20_240_001, 0, 1, true, true, 8_388_608), ble.deviceInfo.value)
        assertEquals(ProtocolHelper.StatsReply(50, 50, 0, 0, 0, 0), ble.statsReply.value)
        val battery = ProtocolHelper.parseBatteryReply(payload(ble.batteryReply.value))
        assertEquals(80, battery.percentage)
        assertEquals(25.3f, battery.temperature, 0.001f)
        val status = payload(ble.statusReply.value)
        assertEquals(1, ProtocolHelper.parseStatusReply(status)!!.status)
        assertEquals(ProtocolHelper.StatusFlags(backlightOn = true), ProtocolHelper.parseStatusFlags(status))
        assertEquals(ProtocolHelper.FwVersionReply(1, 2, 0), ProtocolHelper.parseFwVersionReply(payload(ble.fwVersionReply.value)))

        // After these three short notifications, the storage reply keeps its last good value,
        // while device info and stats are cleared to null.
        device.notify(0x2E, ByteArray(9))
        device.notify(0x33, ByteArray(15))
        device.notify(0x30, ByteArray(11))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(storage, ble.lastStorageReply)
        assertNull(ble.deviceInfo.value)
        assertNull(ble.statsReply.value)
        // A status payload of 3 bytes is too short, so the parser returns null.
        assertNull(ProtocolHelper.parseStatusReply(ByteArray(3)))
        // a frame whose length runs past its bytes is dropped before any parser sees it
        assertNull(ProtocolHelper.parseFrame(byteArrayOf(0x25, 0, 0, 0, 6, 0, 80)))
    }
}
