package com.fenranix.cuso4__v1.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The firmware image that an OTA update sends is read from an Intel HEX file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class IntelHexTest {

    private fun record(type: Int, address: Int, data: ByteArray): String {
        val bytes = byteArrayOf(data.size.toByte(), (address shr 8).toByte(), address.toByte(), type.toByte()) + data
        val sum = bytes.sumOf { it.toInt() and 0xFF }
        return ":" + (bytes + (-sum).toByte()).joinToString("") { "%02X".format(it) }
    }

    private fun hexFile(vararg lines: String): File {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        return File(dir, "fw.hex").apply { writeText(lines.joinToString("\n") + "\n:00000001FF\n") }
    }

    @Test
    fun imageStartsAtTheAppBaseWithGapsZeroFilled() {
        val file = hexFile(
            record(0, 0x4000, byteArrayOf(1, 2, 3, 4)),
            record(0, 0x4008, byteArrayOf(9)),
        )
        val ok = IntelHex.parseFile(file) as IntelHex.Result.Ok
        assertEquals(0x4000, ok.image.baseAddress)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 0, 0, 0, 0, 9), ok.image.bytes)
        assertEquals(2, ok.recordCount)
    }

    @Test
    fun wrongBaseBadChecksumAndOversizeAreRefused() {
        val wrongBase = IntelHex.parseFile(hexFile(record(0, 0x0000, byteArrayOf(1))))
        assertTrue(wrongBase is IntelHex.Result.Fail)

        val good = record(0, 0x4000, byteArrayOf(1))
        val badSum = good.dropLast(2) + "00"
        assertTrue(IntelHex.parseFile(hexFile(badSum)) is IntelHex.Result.Fail)

        // a segment record moves the next data 256 KB past the base: over the OTA staging area
        val tooLarge = IntelHex.parseFile(hexFile(
            good,
            record(2, 0, byteArrayOf(0x50, 0x00)),
            record(0, 0x0000, byteArrayOf(1)),
        ))
        assertTrue(tooLarge is IntelHex.Result.Fail)
    }
}
