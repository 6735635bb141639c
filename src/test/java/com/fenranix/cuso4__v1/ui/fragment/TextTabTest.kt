package com.fenranix.cuso4__v1.ui.fragment

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.ImmersiveMode
import com.fenranix.cuso4__v1.util.CuDecoder
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.TextTimeline
import com.fenranix.cuso4__v1.util.VideoTimeline
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Text tab's jobs: text to a previewed .cu, the immersive quick send, and the presets. */
@RunWith(RobolectricTestRunner::class)
class TextTabTest : TabTest(2) {

    /** Does [change] and waits for the new plan's estimate, measured (no longer "updating"). */
    private fun replan(change: () -> Unit) {
        val before = text(R.id.tvTextEstimate)
        change()
        idleUntil("the preview") {
            text(R.id.tvTextEstimate).let { it.isNotEmpty() && it != before } &&
                text(R.id.tvTextPreviewHint).let { it.isNotEmpty() && it != str(R.string.text_preview_updating) }
        }
    }

    private fun type(text: String) = replan { v<EditText>(R.id.etTextContent).setText(text) }

    private fun lit(): Int {
        val shown = (v<ImageView>(R.id.imageTextPreview).drawable as BitmapDrawable).bitmap
        return IntArray(240 * 240).also { shown.getPixels(it, 0, 240, 0, 0, 240, 240) }.count { it != Color.BLACK }
    }

    @Test
    fun textIsPreviewedLiveAndBecomesTheCuThePreviewPromised() {
        type("HI")
        assertTrue(lit() > 0)
        replan { click(R.id.btnModeScroll) }
        val estimate = text(R.id.tvTextEstimate)

        click(R.id.btnAddTextToQueue)
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals(TextTimeline.Mode.SCROLL, queue.single().text!!.mode)
        page = activity.openTab<ImageQueueFragment>(1).requireView()
        click(R.id.btnGenerateCu)
        idleUntil("the .cu") { vm.generationResult.value != null }
        val made = vm.generationResult.value!!
        (CuDecoder.open(made.file!!) as CuDecoder.OpenResult.Ok).decoder.use { d ->
            // frames the same as the one before are kept as one record with their time added
            assertTrue(d.info.frameCount in 2..made.shownFrames)
            val promised = str(R.string.text_estimate_scroll_short_fmt, made.shownFrames,
                VideoTimeline.formatPlayback(d.info.totalDurationMs))
            assertEquals(promised, estimate)
        }
    }

    @Test
    fun typingPastTheTiersFramesIsNotedAndRefused() {
        DeveloperMode.setEnabled(true)
        click(R.id.switchTyping)
        val long = "AB".repeat(1000)
        type(long)
        // the plan's note (4 arguments: the string leaves the advice out) and the refusal's (3)
        val planned = text(R.id.tvTextNote).lines().first { "2000" in it }
        assertFalse(planned, '%' in planned)
        click(R.id.btnAddTextToQueue)
        assertEquals(planned, text(R.id.tvTextNote))
        assertEquals(emptyList<Any>(), queue)
    }

    @Test
    fun immersiveQuickSendMakesAndSendsTheTextAtOnce() {
        connectDevice()
        idleUntil("the device's storage") { app.bleClient.lastStorageReply != null }
        type("HI")
        click(R.id.switchImmersive)
        assertTrue(ImmersiveMode.enabled)
        assertEquals(str(R.string.text_send_now), text(R.id.btnAddTextToQueue))

        click(R.id.btnAddTextToQueue)
        idleUntil("sent") { device.receivedFile() != null }
        val cu = vm.generationResult.value!!.file!!
        assertArrayEquals(cu.readBytes(), device.receivedFile())
        assertEquals(1, (CuDecoder.open(cu) as CuDecoder.OpenResult.Ok).decoder.use { it.info.frameCount })
        // the immersive session, its erase and its header
        val commands = device.frames().map { it[0].toInt() }
        assertTrue(commands.toString(), commands.containsAll(listOf(0x39, 0x3C, 0x3B)))
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewPager).currentItem)

        // an add refused for its text leaves the queue as it was
        val queued = queue
        v<EditText>(R.id.etTextContent).setText("")
        click(R.id.btnAddTextToQueue)
        assertEquals(str(R.string.text_note_empty), text(R.id.tvTextNote))
        assertEquals(queued, queue)
    }

    @Test
    fun presetsAreSavedReusedAndDeleted() {
        v<EditText>(R.id.etTextContent).setText("Hello")
        click(R.id.btnSavePreset)
        assertEquals(str(R.string.text_preset_saved), text(R.id.tvPresetHint))
        assertEquals(listOf("Hello"), PreferenceHelper(app).loadTextPresets())
        val chip = v<LinearLayout>(R.id.layoutPresets).getChildAt(0)

        v<EditText>(R.id.etTextContent).setText("other")
        chip.performClick()
        assertEquals("Hello", text(R.id.etTextContent))

        chip.performLongClick()
        assertEquals(0, v<LinearLayout>(R.id.layoutPresets).childCount)
        assertEquals(str(R.string.text_preset_deleted), text(R.id.tvPresetHint))
        assertEquals(emptyList<String>(), PreferenceHelper(app).loadTextPresets())
    }
}
