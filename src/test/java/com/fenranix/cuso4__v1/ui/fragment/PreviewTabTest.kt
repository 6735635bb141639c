/*
 * Checks the Preview tab, tab 3 through TabTest. One test loads a generated .cu file and samples
 * the centre pixel that CuPlayerView draws; the other feeds a file that is not a .cu through the
 * open-file picker. Playback timing is checked by advancing the main looper's clock, so frame
 * delays are tested without real waiting.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.ui.view.CuPlayerView
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.google.android.material.slider.Slider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Preview tab: a .cu played frame by frame, and a file that is not one refused. */
@RunWith(RobolectricTestRunner::class)
class PreviewTabTest : TabTest(3) {

    /**
     * Draws the player into an ARGB bitmap of its own size and returns the centre pixel.
     * Assertions therefore see the drawn result, with rotation and brightness applied.
     */
    private fun shown(): Int {
        val player = v<CuPlayerView>(R.id.playerView)
        val shot = Bitmap.createBitmap(player.width, player.height, Bitmap.Config.ARGB_8888)
        player.draw(Canvas(shot))
        return shot.getPixel(player.width / 2, player.height / 2)
    }

    @Test
    fun theNewestCuPlaysStepsSeeksAndTakesSpeedRotationAndBrightness() {
        // the newest generated file: red 100 ms, green 300 ms, blue 200 ms
        val frames = listOf(Color.RED to 100L, Color.GREEN to 300L, Color.BLUE to 200L).mapIndexed { i, (c, ms) ->
            CuFileGenerator.FrameInfo(file("f$i.png", png(c)), "f$i", ms)
        }
        // Written to the app's cache directory, where the Load latest button is expected to find
        // it.
        runBlocking { CuFileGenerator.generateFromUris(app, frames, app.cacheDir, GenTier.TIER_8M) }
        click(R.id.btnLoadLatest)
        idleUntil("loaded") { text(R.id.tvFileSummary) == str(R.string.preview_file_ok) }
        assertEquals(Color.RED, shown())

        // steps stop at the last and the first frame
        repeat(3) { click(R.id.btnNextFrame) }
        // Three steps from the first of three frames would pass the end; still showing blue means
        // the steps stopped at the last frame.
        assertEquals(Color.BLUE, shown())
        repeat(3) { click(R.id.btnPrevFrame) }
        assertEquals(Color.RED, shown())

        // If the seek bar spans the file's 600 ms, a tap at 95% is 570 ms. That is past red's 100
        // ms and green's end at 400 ms, so blue shows.
        tap(v(R.id.seekBar), 0.95f)
        assertEquals(Color.BLUE, shown())

        // at 2x, without looping: blue after 200 ms of the clock (green at 1x), then it stops
        click(R.id.chipSpeed2)
        click(R.id.switchLoop)
        click(R.id.btnRestart)
        click(R.id.btnPlayPause)
        // At 2x, 230 ms of clock covers 460 ms of the file, past the 400 ms that red and green
        // take, so blue shows. A further 300 ms reaches 1060 ms, past the 600 ms end. With looping
        // off, playback stops and the button reads Play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(230))
        assertEquals(Color.BLUE, shown())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(str(R.string.preview_play), text(R.id.btnPlayPause))

        click(R.id.chipRot90)
        assertEquals(1, v<CuPlayerView>(R.id.playerView).rotationQuarter)
        v<Slider>(R.id.sliderBrightness).value = 50f
        assertEquals("50%", text(R.id.tvBrightnessValue))
        assertEquals(0.5f, v<CuPlayerView>(R.id.playerView).brightness)
        // At 50% brightness, pure blue is drawn dimmed: its blue channel falls between 1 and 200
        // instead of full.
        assertTrue(Color.blue(shown()) in 1..200)
    }

    @Test
    fun aFileThatIsNotACuIsRefusedWithItsMessage() {
        click(R.id.btnOpenFile)
        // A PNG under a .cu name. The extension alone is not enough, so it is refused.
        answer(file("photo.cu", png(Color.RED)))
        idleUntil("refused") { text(R.id.tvFileSummary) == str(R.string.preview_file_bad) }
        assertEquals(str(R.string.preview_load_failed), ShadowToast.getTextOfLatestToast())
        // After the refusal the play button stays disabled and the empty hint stays visible.
        assertFalse(v<View>(R.id.btnPlayPause).isEnabled)
        assertEquals(View.VISIBLE, v<View>(R.id.tvEmptyHint).visibility)
    }
}
