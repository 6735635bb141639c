package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.util.TextTimeline.Direction
import com.fenranix.cuso4__v1.util.TextTimeline.Mode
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
import kotlin.math.abs

/** The Text tab's page and scroll rules, as its planning and generation apply them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextModesTest {

    private val outDir = File(RuntimeEnvironment.getApplication().cacheDir, "text").apply { mkdirs() }

    @Test
    fun pageModeKeepsToOneScreenAndTypingToItsBudget() {
        val long = "The quick brown fox jumps over the lazy dog. ".repeat(5)
        TextRenderer(TextSpec(text = long, fontSizePx = 60)).use { r ->
            // Auto-fit: the largest size that wraps into 240 px; one size up overflows.
            val fit = TextTimeline.fitPage(long, r.measurer())
            assertTrue(fit.fits)
            assertTrue(fit.heightPx <= 240)
            assertTrue(r.measurer().measure(long, fit.fontSizePx + 1).heightPx > 240)
        }
        val tooTall = runBlocking { generateTextCuFile(TextSpec(text = long, fontSizePx = 60), outDir, GenTier.TIER_8M) }
        assertFalse(tooTall.success)
        assertTrue(tooTall.error!!, tooTall.error!!.contains("240px"))

        // Typing shows one more character a frame: 63 raw frames fill the 8M tier, a 64th is refused.
        val budget = TextTimeline.frameBudget(GenTier.TIER_8M, perFrameBytesOf(TextFormat.RAW_565))
        assertEquals(63, budget.maxFrames)
        val typing = TextSpec(text = "A".repeat(64), typing = true, format = TextFormat.RAW_565)
        val over = runBlocking { generateTextCuFile(typing, outDir, GenTier.TIER_8M) }
        assertFalse(over.success)
        assertTrue(over.error!!, over.error!!.contains("63") && over.error!!.contains("64"))
        assertEquals(emptyList<File>(), outDir.listFiles().orEmpty().toList())
    }

    private fun scroll(text: String, speed: Int, format: TextFormat = TextFormat.V3_COMPRESSED): Pair<Int, TextTimeline.ScrollPlan> {
        val spec = TextSpec(text = text, mode = Mode.SCROLL, fontSizePx = 48, speedPxPerSec = speed,
            direction = Direction.RIGHT, format = format)
        // probe = false takes the default compressed floor, as the tab does before its probe ends.
        return TextRenderer(spec).use { r -> r.scrollExtentPx() to planScroll(r, spec, GenTier.TIER_8M, probe = false).plan }
    }

    @Test
    fun scrollFramesFollowTheTextWidthAndSpeed() {
        val (width, slow) = scroll("HELLO", 40)
        val (_, fast) = scroll("HELLO", 80)
        val (longWidth, long) = scroll("HELLO HELLO HELLO", 40)
        // At 20 fps each frame moves speed / 20 px, so the frames cover the text's width once.
        assertEquals(width, slow.travelPx)
        assertEquals(50L, slow.delayMs)
        assertEquals((width + 1) / 2, slow.frames)
        assertEquals((width + 2) / 4, fast.frames)
        assertEquals((longWidth + 1) / 2, long.frames)
        assertTrue(longWidth > 2 * width)
        assertEquals(listOf<TextTimeline.Note>(), slow.notes)

        // Raw frames fill the 8M tier at 63: fewer, slower frames keep the speed's duration.
        val (_, capped) = scroll("HELLO HELLO HELLO", 40, TextFormat.RAW_565)
        assertEquals(63, capped.frames)
        assertEquals(listOf(TextTimeline.Note.FPS_LOWERED), capped.notes)
        assertTrue(abs(capped.totalMs - longWidth * 1000L / 40) < 63)
    }
}
