/*
 * Stand-in for the CUSO4 display device (the BLE peripheral), for runs under Robolectric. It is not
 * the device's firmware: it is a plain peripheral on Robolectric's Bluetooth shadows that lets the
 * app's BLE code run. It advertises as CUSO4_<sn> with the pairing-mode service data, offers GATT
 * service FFE0 (FFE1 write, FFE2 notify with CCCD 2902), bonds, and answers each frame the app
 * writes: ACK/NACK with offsets for file and OTA blocks (CRC16 per block, MD5/CRC32 of the whole),
 * erase-done, battery, status, firmware version, storage, stats, device info, pairing query/forget,
 * reset and signal boost. It keeps every frame and the file bytes it received.
 *
 * Use: DisplayDevice(app).install() before the app builds its BLEClient (the client takes the
 * scanner once); advertise() while the app scans; then the app connects as it would to the real
 * device. Replies reach the app's own BluetoothGattCallback on the main looper, so a test idles the
 * main looper; only the pairing reply (0x13) is delivered at once, because its caller blocks on it.
 * receivedFile() / receivedFirmware() give what a transfer wrote; frames() every frame written.
 */
package standin.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

class DisplayDevice(
    private val context: Context,
    val mac: String = "C0:50:04:00:00:01",
    val sn: Long = 20_240_001L,
    /** 8 MiB flash (tier code 1) or 32 MiB (tier code 2). */
    val flash32M: Boolean = false,
) {
    // State a test may set; the replies are built from it.
    @Volatile var pairingMode = true
    @Volatile var batteryPercent = 80
    @Volatile var charging = false
    /** °C × 10. */
    @Volatile var temperatureTenths = 253
    @Volatile var firmware = intArrayOf(1, 2, 0)

    // Settings the app wrote.
    @Volatile var brightness = 100; private set
    @Volatile var backlightOn = true; private set
    @Volatile var rotation = 0; private set
    @Volatile var paused = false; private set
    @Volatile var signalBoost = false; private set
    @Volatile var bondCount = 0; private set
    @Volatile var resets = 0; private set

    val name: String get() = "CUSO4_%08d".format(sn)
    val device: BluetoothDevice get() = adapter.getRemoteDevice(mac)

    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val frames = CopyOnWriteArrayList<ByteArray>()
    private val garbled = HashSet<Int>()
    private var link: Link? = null
    private var rx: Reception? = null
    private var lastFile: ByteArray? = null
    private var lastFirmware: ByteArray? = null
    private var filesShown = 0
    private var bytesWritten = 0L

    /** Turns the phone's Bluetooth on and makes this device reachable at [mac]. */
    fun install(): DisplayDevice {
        shadowOf(adapter).setEnabled(true)
        val shadow = shadowOf(device)
        shadow.setName(name)
        // createBond() succeeds; the bond broadcast follows once the link is up
        shadow.setCreatedBond(true)
        shadow.setGattConnectionInterceptor { gatt -> attach(gatt) }
        return this
    }

    /** One advertisement to every scan the app has running. */
    fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        val nameBytes = name.toByteArray()
        val ad = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(5, 0x16, 0xE0.toByte(), 0xFF.toByte(), 1, if (pairingMode) 1 else 0)
        val result = ScanResult(device, ScanRecord.parseFromBytes(ad), -48, SystemClock.elapsedRealtimeNanos())
        main.post {
            shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /** Every frame written to FFE1, in order (a write holding two frames counts as two). */
    fun frames(): List<ByteArray> = frames.toList()

    /** Bytes of the last .cu transfer that completed with a matching MD5, or null. */
    fun receivedFile(): ByteArray? = synchronized(lock) { lastFile }

    /** Bytes of the last firmware image that completed with a matching CRC32, or null. */
    fun receivedFirmware(): ByteArray? = synchronized(lock) { lastFirmware }

    /** The next data block with this sequence number arrives with one bit flipped, as over a bad link. */
    fun garbleBlock(seq: Int) = synchronized(lock) { garbled.add(seq and 0xFFFF) }

    /** An unsolicited report (0x2A error counters, 0x31 event …), or any frame a test wants delivered. */
    fun notify(cmd: Int, payload: ByteArray) = send(frame(cmd, payload))

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notify = BluetoothGattCharacteristic(
            NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
        )
        val cccd = BluetoothGattDescriptor(
            CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        )
        notify.addDescriptor(cccd)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val l = Link(gatt, shadow.gattCallback, notify, cccd)
        shadow.setGattCallback(l)
        synchronized(lock) { link = l }
        // the link comes up a moment later, as over the air
        main.post { shadow.notifyConnection(mac) }
    }

    /** Sits between the shadow GATT and the app's callback: sees each write, forwards the rest. */
    private inner class Link(
        val gatt: BluetoothGatt,
        val app: BluetoothGattCallback,
        val notify: BluetoothGattCharacteristic,
        val cccd: BluetoothGattDescriptor,
    ) : BluetoothGattCallback() {
        fun subscribed(): Boolean {
            val s = shadowOf(gatt)
            return s.isConnected && !s.isClosed &&
                cccd.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // a dropped link is reported a moment later, as over the air (the shadow reports it
            // inside disconnect()), and not at all once the app has closed the GATT
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                main.post { if (!shadowOf(g).isClosed) app.onConnectionStateChange(g, status, newState) }
                return
            }
            val bondedBefore = device.bondState == BluetoothDevice.BOND_BONDED
            app.onConnectionStateChange(g, status, newState)
            // the app asked for a bond while the link came up: confirm it as the system would
            if (newState == BluetoothProfile.STATE_CONNECTED && !bondedBefore &&
                device.bondState == BluetoothDevice.BOND_BONDED
            ) {
                bondCount++
                main.post {
                    context.sendBroadcast(
                        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                    )
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyUpdate(g, tx, rx, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid == WRITE) c.value?.let { receive(it) }
            app.onCharacteristicWrite(g, c, status)
        }
    }

    private fun send(frame: ByteArray) {
        val l = synchronized(lock) { link } ?: return
        main.post { if (l.subscribed()) l.app.onCharacteristicChanged(l.gatt, l.notify, frame) }
    }

    private fun sendNow(frame: ByteArray) {
        val l = synchronized(lock) { link } ?: return
        if (l.subscribed()) l.app.onCharacteristicChanged(l.gatt, l.notify, frame)
    }

    /** One write may hold several frames back to back. */
    private fun receive(data: ByteArray) {
        var i = 0
        while (i + 6 <= data.size) {
            val len = u16(data, i + 3)
            if (i + 6 + len > data.size) return
            frames.add(data.copyOfRange(i, i + 6 + len))
            handle(data[i].toInt() and 0xFF, u16(data, i + 1), data[i + 5].toInt(), data.copyOfRange(i + 6, i + 6 + len))
            i += 6 + len
        }
    }

    private fun handle(cmd: Int, seq: Int, flags: Int, p: ByteArray) {
        when (cmd) {
            0x01, 0x3B -> header(p, ota = false)
            0x10 -> header(p, ota = true)
            0x02, 0x11 -> if (flags and 0x04 != 0) synchronized(lock) { rx = null } else block(seq, p)
            0x12 -> pairing(p.firstOrNull()?.toInt() ?: 0)
            0x20, 0x3C -> erase()
            0x21 -> brightness = p[0].toInt()
            0x22 -> send(frame(0x25, battery()))
            0x23 -> { paused = p[0].toInt() == 0; send(frame(0x27, status())) }
            0x24 -> backlightOn = p[0].toInt() == 1
            0x26 -> send(frame(0x27, status()))
            0x28 -> send(frame(0x29, ByteArray(3) { firmware[it].toByte() }))
            0x2B -> rotation = p[0].toInt() and 0x03
            0x2D -> send(frame(0x2E, storage()))
            0x2F -> send(frame(0x30, stats()))
            0x32 -> send(frame(0x33, deviceInfo()))
            0x37 -> { resets++; send(frame(0x38, ByteArray(0))) }
            // 0x39 enters or leaves the immersive session: nothing to answer
            0x3D -> signalBoost = !signalBoost // the state is not in the frame: the device toggles
            0x3E -> send(frame(0x3F, byteArrayOf(if (signalBoost) 1 else 0)))
        }
    }

    /** What one file or firmware transfer has received so far. */
    private class Reception(val ota: Boolean, val size: Int, val check: ByteArray, val version: Int = 0) {
        val bytes = ByteArrayOutputStream()
        var nextSeq = 0
    }

    private fun userAreaBytes(): Long = if (flash32M) 32_505_856L else 7_340_032L

    private fun header(p: ByteArray, ota: Boolean) {
        val b = ByteBuffer.wrap(p)
        val size = b.int
        if (!ota) {
            val md5 = ByteArray(16).also { b.get(it) }
            synchronized(lock) { rx = if (size > userAreaBytes()) null else Reception(false, size, md5) }
            if (size > userAreaBytes()) send(nack(3, 0))
            return
        }
        val version = b.short.toInt() and 0xFFFF
        val crc = ByteBuffer.allocate(4).putInt(b.int).array()
        val refusal = when {
            batteryPercent < 50 -> 4
            version < ((firmware[0] shl 8) or firmware[1]) -> 5
            else -> 0
        }
        synchronized(lock) { rx = if (refusal == 0) Reception(true, size, crc, version) else null }
        if (refusal != 0) send(nack(refusal, 0))
    }

    private fun block(seq: Int, p: ByteArray) {
        if (p.size < 2) return
        val reply = synchronized(lock) {
            val r = rx ?: return
            // blocks are taken in order only; others are dropped and come again after a NACK or timeout
            if (seq != (r.nextSeq and 0xFFFF)) return
            val chunk = p.copyOf(p.size - 2)
            if (garbled.remove(seq)) chunk[0] = (chunk[0].toInt() xor 1).toByte()
            if (crc16(chunk) != u16(p, p.size - 2)) return@synchronized nack(1, seq)
            r.bytes.write(chunk)
            r.nextSeq++
            bytesWritten += chunk.size
            val got = r.bytes.size()
            if (got < r.size) return@synchronized ack(seq, got)
            rx = null
            val bytes = r.bytes.toByteArray()
            val whole = if (r.ota) ByteBuffer.allocate(4).putInt(CRC32().apply { update(bytes) }.value.toInt()).array()
                else MessageDigest.getInstance("MD5").digest(bytes)
            if (got != r.size || !whole.contentEquals(r.check)) return@synchronized nack(6, seq)
            if (r.ota) {
                // the device now runs the image, at the version its header gave
                lastFirmware = bytes
                firmware = intArrayOf(r.version shr 8, r.version and 0xFF, 0)
            } else {
                lastFile = bytes
                filesShown++
            }
            ack(seq, got)
        }
        send(reply)
    }

    private fun erase() {
        synchronized(lock) { rx = null }
        // ACK at once, erase-done a moment later (after the app has taken in the ACK)
        val l = synchronized(lock) { link } ?: return
        main.post {
            if (!l.subscribed()) return@post
            l.app.onCharacteristicChanged(l.gatt, l.notify, ack(0, 0))
            main.post { if (l.subscribed()) l.app.onCharacteristicChanged(l.gatt, l.notify, frame(0x2C, byteArrayOf(0))) }
        }
    }

    private fun pairing(sub: Int) {
        if (sub == 1) {
            bondCount = (bondCount - 1).coerceAtLeast(0)
            pairingMode = true
        }
        sendNow(frame(0x13, byteArrayOf(0, if (pairingMode) 1 else 0, bondCount.toByte())))
    }

    private fun battery(): ByteArray = ByteBuffer.allocate(6)
        .putShort((2_800 + batteryPercent * 14).toShort())
        .put(batteryPercent.toByte())
        .put((if (charging) 1 else 0).toByte())
        .putShort(temperatureTenths.toShort())
        .array()

    private fun status(): ByteArray {
        var f = 0
        if (paused) f = f or 0x01
        if (charging) f = f or 0x02
        if (batteryPercent <= 10) f = f or 0x08
        if (backlightOn) f = f or 0x20
        f = f or (rotation shl 6)
        return byteArrayOf((if (paused) 2 else 1).toByte(), f.toByte())
    }

    private fun flashTotal(): Int = if (flash32M) 33_554_432 else 8_388_608

    private fun storage(): ByteArray = ByteBuffer.allocate(10)
        .putInt(userAreaBytes().toInt()).putInt(flashTotal()).put((if (flash32M) 2 else 1).toByte())
        .array()

    private fun stats(): ByteArray = ByteBuffer.allocate(12)
        .putShort(50).putShort(50).putShort(filesShown.toShort()).putShort(0)
        .putShort((bytesWritten / 1024).toShort()).putShort((bytesWritten / 1024).toShort())
        .array()

    private fun deviceInfo(): ByteArray = ByteBuffer.allocate(16)
        .putInt(sn.toInt()).put((if (flash32M) 1 else 0).toByte()).put((if (flash32M) 2 else 1).toByte())
        .put(1).put(1).putInt(flashTotal())
        .array()

    private fun ack(seq: Int, offset: Int) = frame(0x04, ByteBuffer.allocate(6).putShort(seq.toShort()).putInt(offset).array())

    private fun nack(code: Int, seq: Int) = frame(0x05, byteArrayOf(code.toByte(), (seq shr 8).toByte(), seq.toByte()))

    companion object {
        val SERVICE: UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")
        val WRITE: UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")
        val NOTIFY: UUID = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        /** CMD(1) SEQ(2) LEN(2) FLAGS(1) PAYLOAD, big-endian. */
        fun frame(cmd: Int, payload: ByteArray): ByteArray =
            ByteBuffer.allocate(6 + payload.size).put(cmd.toByte()).putShort(0).putShort(payload.size.toShort())
                .put(0).put(payload).array()

        /** CRC-16/MODBUS. */
        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }

        fun u16(b: ByteArray, at: Int): Int = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
    }
}
