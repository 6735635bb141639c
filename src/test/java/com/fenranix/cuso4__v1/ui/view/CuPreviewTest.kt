/*
 * Builds a three-frame .cu from solid-colour PNGs with CuFileGenerator and opens it with
 * CuDecoder. It then checks, in turn, which frame each playback time maps to, that a rendered
 * frame drawn by CuPlayerView shows its colour, and how FramePacer steps, wraps or stops at the
 * end of the delays. The second test gives CuDecoder.open and CuFileValidator.validate a PNG under
 * a .cu name and a four-byte file, and both checks must refuse with the same reason text.
 */
package com.fenranix.cuso4__v1.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.util.CuDecoder
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.CuFileValidator
import com.fenranix.cuso4__v1.util.FramePacer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The Preview tab's player: seek to a frame, draw it, step on the clock and wrap at the end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CuPreviewTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes a 240x240 PNG of one colour to the cache dir and wraps its file URI, name and delay
     * as a generator input. The flat colour keeps the centre sample free of any scaling or
     * compression detail.
     */
    private fun picture(name: String, color: Int, delayMs: Long): CuFileGenerator.FrameInfo {
        val file = File(context.cacheDir, "$name.png")
        file.outputStream().use {
            Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return CuFileGenerator.FrameInfo(Uri.fromFile(file), name, delayMs)
    }

    @Test
    fun seeksToTheFrameAskedForDrawsItAndWrapsAtTheEnd() {
        val frames = listOf(picture("r", Color.RED, 100), picture("g", Color.GREEN, 300), picture("b", Color.BLUE, 200))
        val result = runBlocking { CuFileGenerator.generateFromUris(context, frames, context.cacheDir, GenTier.TIER_8M) }
        val decoder = (CuDecoder.open(result.file!!) as CuDecoder.OpenResult.Ok).decoder
        // With delays 100, 300 and 200 the frames start at 0, 100 and 400 ms. So 99 is still frame
        // 0 and 399 still frame 1, and 9000, past the 600 ms end, stays on the last frame instead
        // of wrapping.
        decoder.use { d ->
            assertEquals(listOf(0, 0, 1, 1, 2, 2), listOf(0L, 99L, 100L, 399L, 400L, 9_000L).map { d.info.frameIndexAt(it) })

            // Layout gives the view its 240x240 bounds; a view that is never laid out has zero
            // width and height.
            val view = CuPlayerView(context).apply { layout(0, 0, 240, 240) }
            val frame = ByteArray(BLEConstants.CU_FRAME_BYTES)
            // 450 ms falls inside frame 2 (400 to 600 ms), the blue picture, so the centre pixel
            // must be blue.
            d.renderFrame(d.info.frameIndexAt(450), frame)
            view.showFrame(frame)
            val shot = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            assertEquals(Color.BLUE, shot.getPixel(120, 120))

            // Playback at 1x: one slot a frame with its delay; the clock moves past the last one.
            val plan = FramePacer.plan(d.info.records.map { it.delayMs }, 100)
            val delays = LongArray(plan.slots.size) { plan.slots[it].delayMs }
            assertEquals(listOf(100L, 300L, 200L), delays.toList())
            val early = FramePacer.nextSlot(2, 1_000, delays, 999, loop = true, maxLagMs = 120)
            assertFalse(early.moved)
            // At time 1000 the deadline is reached. With loop on, the last slot 2 wraps to slot 0
            // and the next deadline is 1000 plus that slot's 100 ms, giving 1100; one ms earlier
            // nothing moves.
            val wrapped = FramePacer.nextSlot(2, 1_000, delays, 1_000, loop = true, maxLagMs = 120)
            assertTrue(wrapped.moved)
            assertEquals(0, wrapped.slotPos)
            assertEquals(1_100L, wrapped.deadlineMs)
            assertTrue(FramePacer.nextSlot(2, 1_000, delays, 1_000, loop = false, maxLagMs = 120).stopped)
        }
    }

    @Test
    fun aFileThatIsNotACuIsRefusedWithItsReason() {
        val png = File(context.cacheDir, "photo.cu")
        png.outputStream().use {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The content decides, not the .cu name; the cast fails the test if open succeeds.
        val open = CuDecoder.open(png) as CuDecoder.OpenResult.Fail
        assertFalse(open.reasonIsFinal)
        assertTrue(open.reason, open.reason.startsWith("magic 0x89504E47 不是当前 .cu 格式"))
        val check = CuFileValidator.validate(png)
        assertFalse(check.valid)
        assertEquals(open.reason, check.reason)

        val short = File(context.cacheDir, "short.cu").apply { writeBytes(byteArrayOf(0x43, 0x55, 0x5F, 3)) }
        assertEquals("文件过短 (4 B)", (CuDecoder.open(short) as CuDecoder.OpenResult.Fail).reason)
    }
}
