/*
 * Runs the .cu generators end to end and reads the results back through CuDecoder. Pictures are
 * written as PNGs into the cache dir and passed to CuFileGenerator.generateFromUris.
 * CuFileValidator checks each resulting file before its size, delays and centre pixel colours are
 * decoded, and text goes through generateTextCuFile the same way. The last test checks that a run
 * over the tier's capacity, or one cancelled during progress, returns no file and leaves no .cu in
 * the output dir.
 */
package com.fenranix.cuso4__v1.util

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Pictures and text become .cu files that decode back to what was asked for. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CuGenerationTest {

    private val context = RuntimeEnvironment.getApplication()
    private val outDir = File(context.cacheDir, "gen").apply { mkdirs() }

    private fun picture(name: String, color: Int): CuFileGenerator.FrameInfo {
        // 320x200 differs from the 240x240 frame the decoder reports, so the picture must be
        // fitted to it. The solid colour keeps the centre pixel the same however the fitting is
        // done.
        val bmp = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(context.cacheDir, "$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return CuFileGenerator.FrameInfo(Uri.fromFile(file), name, 0)
    }

    private fun decode(file: File): CuDecoder =
        (CuDecoder.open(file) as CuDecoder.OpenResult.Ok).decoder

    private fun rgb565At(decoder: CuDecoder, index: Int, x: Int, y: Int): Int {
        val frame = ByteArray(BLEConstants.CU_FRAME_BYTES)
        decoder.renderFrame(index, frame)
        // Frames are 240 pixels a row at two bytes a pixel, high byte first, so pixel (120, 120)
        // starts at byte (120*240+120)*2 = 57840. In RGB565 pure red reads 0xF800 and pure blue
        // 0x001F.
        val o = (y * 240 + x) * 2
        return ((frame[o].toInt() and 0xFF) shl 8) or (frame[o + 1].toInt() and 0xFF)
    }

    /**
     * listFiles returns null when the dir can't be listed, hence orEmpty.
     */
    private fun cuFiles() = outDir.listFiles { f -> f.name.endsWith(".cu") }.orEmpty().toList()

    @Test
    fun twoPicturesDecodeToTwoDeviceFramesWithTheirDelays() {
        val frames = listOf(picture("red", Color.RED).copy(delayMs = 300), picture("blue", Color.BLUE).copy(delayMs = 700))
        val result = runBlocking { CuFileGenerator.generateFromUris(context, frames, outDir, GenTier.TIER_8M) }

        assertTrue(result.error, result.success)
        val file = result.file!!
        val check = CuFileValidator.validate(file)
        assertTrue(check.reason, check.valid)
        assertEquals(2, check.recordCount)
        decode(file).use { d ->
            assertEquals(240, d.info.width)
            assertEquals(240, d.info.height)
            assertEquals(listOf(300L, 700L), d.info.records.map { it.delayMs })
            assertEquals(0xF800, rgb565At(d, 0, 120, 120))
            assertEquals(0x001F, rgb565At(d, 1, 120, 120))
        }
    }

    @Test
    fun typedTextGivesOneFramePerCharacterWithItsStay() {
        // The emoji is two UTF-16 chars but counts as one frame, so the three characters give
        // three frames of 200 ms each. Frame 0 and frame 2 must show different text.
        val spec = TextSpec(text = "A😀B", typing = true, stayDelayMs = 200, format = TextFormat.RAW_565)
        val result = runBlocking { generateTextCuFile(spec, outDir, GenTier.TIER_8M) }

        assertTrue(result.error, result.success)
        decode(result.file!!).use { d ->
            assertEquals(listOf(200L, 200L, 200L), d.info.records.map { it.delayMs })
            assertNotEquals(rgb565Frame(d, 0), rgb565Frame(d, 2))
        }
    }

    private fun rgb565Frame(d: CuDecoder, index: Int): List<Byte> =
        ByteArray(BLEConstants.CU_FRAME_BYTES).also { d.renderFrame(index, it) }.toList()

    @Test
    fun overCapacityOrCancelledEndsWithoutAFile() {
        // 85 changing frames exceed the 8M tier even as raw 4:2:0 when compression is not allowed.
        val red = picture("red", Color.RED)
        val blue = picture("blue", Color.BLUE)
        val many = List(85) { if (it % 2 == 0) red else blue }
        val over = runBlocking { CuFileGenerator.generateFromUris(context, many, outDir, GenTier.TIER_8M) }
        assertFalse(over.success)
        assertNull(over.file)
        assertTrue(over.error!!, over.error!!.contains(GenTier.TIER_8M.label))
        // A failed run must leave no partial .cu behind.
        assertEquals(emptyList<File>(), cuFiles())

        // launch on runBlocking's thread starts only once the block yields, so job is assigned
        // before onProgress can read it. The first progress call then cancels the run.
        var job: Job? = null
        runBlocking {
            job = launch {
                CuFileGenerator.generateFromUris(context, listOf(red, blue), outDir, GenTier.TIER_8M,
                    onProgress = { job?.cancel(CancellationException("stop")) })
            }
        }
        // runBlocking returns only after the cancelled child has finished, so the job state and
        // the empty dir are final here.
        assertTrue(job!!.isCancelled)
        assertEquals(emptyList<File>(), cuFiles())
    }
}
