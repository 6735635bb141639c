/*
 * Works through the Queue tab, tab 1 through TabTest, from its picker buttons and editable
 * RecyclerView rows to the .cu file it makes. Each file is checked by decoding it again with
 * CuDecoder. Input arrives as answers to the picker intents, and Robolectric's media shadows are
 * primed with a track and a frame for the video test. Generation and transfer are stepped one
 * main-looper task at a time, so a test can act while they run. Settings the tab saves are read
 * back by a fresh activity and by PreferenceHelper.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.ble.BLEConstants.GenTier
import com.fenranix.cuso4__v1.ble.FileTransferManager.TransferState
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuDecoder
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.GenerationPulse
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The Queue tab's jobs, from its buttons and rows to the file made, sent, imported or exported. */
@RunWith(RobolectricTestRunner::class)
class QueueTabTest : TabTest(1) {

    /** A 1×1 GIF with one frame per delay (in 1/100 s), red and blue in turn. */
    private fun gif(vararg delaysCs: Int): ByteArray {
        // A fixed header is followed by one block per frame. Blocks differ only in their delay
        // byte and their pixel byte, and the pixel byte alternates by frame index.
        val head = "GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0, -1, 0, 0, 0, 0, -1)
        val frames = delaysCs.mapIndexed { i, delay ->
            val pixel = if (i % 2 == 0) 0x44 else 0x4C
            // delay.toByte() keeps only the low byte, so delays are meant to fit in 0 to 255
            // hundredths. The tests pass 10 to 50.
            byteArrayOf(0x21, 0xF9.toByte(), 4, 0, delay.toByte(), 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, pixel.toByte(), 1, 0)
        }
        // Folds the frame blocks onto the header and closes with one end byte.
        return frames.fold(head) { acc, f -> acc + f } + byteArrayOf(0x3B)
    }

    private fun addPictures(vararg colors: Int) {
        click(R.id.btnAddImage)
        answer(*colors.mapIndexed { i, c -> file("p$i.png", png(c)) }.toTypedArray())
        // Waits for both the item count and the end of processing, so the next step sees a settled
        // queue.
        idleUntil("pictures in the queue") { queue.size == colors.size && vm.isProcessing.value == false }
    }

    private val rv get() = v<RecyclerView>(R.id.rvImageQueue)
    /**
     * Only rows the RecyclerView has laid out have a holder; for any other position the !! throws.
     */
    private fun row(i: Int): View = rv.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Waits for any generation result, then fails with the result's own error text unless it
     * succeeded.
     */
    private fun generated(): File {
        idleUntil("the .cu") { vm.generationResult.value != null }
        val result = vm.generationResult.value!!
        assertTrue(result.error, result.success)
        return result.file!!
    }

    /**
     * Decodes every frame of the file and returns the 16-bit value at its centre pixel.
     */
    private fun centreColours(file: File): List<Int> =
        (CuDecoder.open(file) as CuDecoder.OpenResult.Ok).decoder.use { d ->
            List(d.info.frameCount) { i ->
                val frame = ByteArray(BLEConstants.CU_FRAME_BYTES).also { d.renderFrame(i, it) }
                // Row 120, column 120 of a 240-pixel-wide frame at two bytes per pixel: (120 × 240
                // + 120) × 2 = 57840.
                val o = (120 * 240 + 120) * 2
                ((frame[o].toInt() and 0xFF) shl 8) or (frame[o + 1].toInt() and 0xFF)
            }
        }

    /**
     * Depth-first search for the first EditText under root. It finds the unified-delay dialog's
     * input, which the test reaches without an id.
     */
    private fun editText(root: View): EditText? = when (root) {
        is EditText -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { editText(root.getChildAt(it)) }
        else -> null
    }

    /** Clicks [id], then runs the main looper one message at a time (as they fall due) until [done]. */
    private fun clickThenStepUntil(id: Int, done: () -> Boolean) {
        // Unlike idle(), this runs one due task at a time, so the loop can stop as soon as done()
        // holds, while the work is still under way. When nothing is due it sleeps 1 ms. After 10 s
        // it throws with the log text as its message.
        v<View>(id).performClick()
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError(text(R.id.tvLog))
            if (main.isIdle) Thread.sleep(1) else main.runOneTask()
        }
    }

    @Test
    fun addedPicturesFillTheQueueWithTheirOneSecondDelays() {
        click(R.id.btnAddImage)
        // Two pictures answer the picker in one go.
        val picker = answer(file("a.png", png(Color.RED, 320)), file("b.png", png(Color.BLUE)))
        // The picker must be an open-document intent that allows several files.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        idleUntil("two pictures") { queue.size == 2 }

        assertEquals(listOf("image", "image"), queue.map { it.type })
        assertEquals(listOf(1000L, 1000L), queue.map { it.delayMs })
        assertEquals("1000", row(1).findViewById<EditText>(R.id.etDelayMs).text.toString())
        assertEquals(str(R.string.queue_count, 2), text(R.id.tvQueueCount))
    }

    @Test
    fun aGifReplacesTheQueueAndItsFrameDelaysPaceIt() {
        DeveloperMode.setEnabled(true)
        addPictures(Color.RED)
        click(R.id.btnAddGif)
        // The GIF picker filters to image/gif. The answer holds two frames of 20 and 50 hundredths
        // of a second.
        assertEquals(listOf("image/gif"), answer(file("a.gif", gif(20, 50))).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        idleUntil("the GIF's timing") { text(R.id.tvSpeedNote).isNotEmpty() }

        // The GIF replaced the earlier picture rather than being added beside it.
        assertEquals(listOf("gif"), queue.map { it.type })
        assertEquals(View.VISIBLE, v<View>(R.id.layoutSpeedRow).visibility)
        // two frames, 0.2 s + 0.5 s, at the speed kept in the settings
        assertEquals(msg(R.string.speed_note_info, 2, 0.7, 1.0f), text(R.id.tvSpeedNote))

        click(R.id.btnGenerateCu)
        val cu = generated()
        // The decoded centre values alternate with the GIF's frames, and the records keep delays
        // of 200 and 500 ms.
        assertEquals(listOf(0xF800, 0x001F), centreColours(cu))
        (CuDecoder.open(cu) as CuDecoder.OpenResult.Ok).decoder.use { d ->
            assertEquals(listOf(200L, 500L), d.info.records.map { it.delayMs })
        }
    }

    @Test
    fun aVideoIsAddedTrimmedFromItsRowAndFittedToTheTier() {
        // Robolectric decodes no video: its extractor gives the track registered here (no sample
        // times: every sample reads 0 µs) and its retriever the frames registered here.
        val clip = file("clip.mp4", ByteArray(64))
        // A duration of 300_000_000 µs makes the clip 300 s long, so the trim end starts at
        // 300_000 ms.
        val format = MediaFormat.createVideoFormat("video/avc", 240, 240)
            .apply { setLong(MediaFormat.KEY_DURATION, 300_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, clip, null), format, ByteArray(64))
        val green = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // One green frame is registered at time 0, which is where every sample reads.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, clip), 0, 240, 240, green)

        addPictures(Color.RED)
        click(R.id.btnAddVideo)
        assertEquals(listOf("video/*"), answer(clip).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // Waits until the probe has measured the clip; the video has replaced the picture as the
        // only item.
        idleUntil("the video's size measured") { queue.singleOrNull()?.probe?.measured == true }
        assertEquals("video", queue[0].type)
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.layoutTrim).visibility)

        // From 1 s on, the 5 minutes come as 100 ms frames: more than the 8M tier holds.
        row(0).findViewById<EditText>(R.id.etTrimStart).apply { setText("1") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(1_000L to 300_000L, queue[0].let { it.trimStartMs to it.trimEndMs })
        // Suggest appears once the trimmed span is too long for the tier.
        assertEquals(View.VISIBLE, v<View>(R.id.btnSuggest).visibility)

        click(R.id.btnSuggest)
        // Suggest pulls the end inside the tier's limit. The log states the seconds kept: an end
        // of 101_000 ms would give (101_000 − 1_000) / 1000 = 100.
        val end = queue[0].trimEndMs
        assertTrue("$end", end in 100_000L until 300_000L)
        assertEquals(msg(R.string.video_trimmed_fmt, ((end - 1_000L) / 1000).toInt()), text(R.id.tvLog))
        assertEquals(View.GONE, v<View>(R.id.btnSuggest).visibility)
    }

    @Test
    fun theQueueIsEditedFromItsRowsAndButtons() {
        addPictures(Color.RED, Color.GREEN, Color.BLUE)
        // Deleting the middle of three rows leaves two.
        row(1).findViewById<View>(R.id.btnDelete).performClick()
        idle()
        assertEquals(2, queue.size)

        fun setDelay(text: String) {
            row(0).findViewById<EditText>(R.id.etDelayMs).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
            idle()
        }
        // a change back to the delay the row was bound with counts too
        setDelay("2500")
        setDelay("1000")
        assertEquals(listOf(1000L, 1000L), queue.map { it.delayMs })
        setDelay("2500")
        assertEquals(listOf(2500L, 1000L), queue.map { it.delayMs })

        // a drag of the first row onto the second, as the list's touch helper reports it
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // The helper's callback is read from its mCallback field by reflection. onMove followed by
        // clearView plays one drag and drop.
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        val held = rv.findViewHolderForAdapterPosition(0)!!
        drag.onMove(rv, held, rv.findViewHolderForAdapterPosition(1)!!)
        drag.clearView(rv, held)
        idle()
        // After the move the two rows have swapped, so 2500 is now second.
        assertEquals(listOf(1000L, 2500L), queue.map { it.delayMs })

        click(R.id.btnUnifiedDelay)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's input is found by walking its decor view.
        editText(dialog.window!!.decorView)!!.setText("300")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(300L, 300L), queue.map { it.delayMs })
        assertEquals("300", row(0).findViewById<EditText>(R.id.etDelayMs).text.toString())

        click(R.id.btnClearAll)
        // Clear all empties the queue, logs queue_cleared and leaves the adapter with no items.
        assertEquals(emptyList<Any>(), queue)
        assertEquals(msg(R.string.queue_cleared), text(R.id.tvLog))
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun tierCompressionAndSpeedChoicesOutliveARestart() {
        // Choices made before the restart: the 32M tier, the compression switch flipped, and a
        // speed from the slider.
        click(R.id.btnTier32M)
        v<SwitchCompat>(R.id.switchImageCompress).performClick()
        click(R.id.btnAddGif)
        answer(file("a.gif", gif(10, 10, 10)))
        idle()
        val slider = v<Slider>(R.id.sliderSpeed)
        // A tap at 90% of the slider must give more than 100%. The value is stored as the GIF
        // item's speedPct.
        tap(slider, 0.9f)
        val speed = slider.value.toInt()
        assertTrue("$speed", speed > 100)
        assertEquals(listOf(speed), queue.map { it.speedPct })
        assertEquals(str(R.string.speed_value_format, speed / 100f), v<View>(R.id.layoutSpeedRow).findViewById<TextView>(R.id.tvSpeedValue).text.toString())

        // a new screen with a new view model reads them back from the settings
        activity = launch()
        page = activity.openTab<ImageQueueFragment>(1).requireView()
        assertEquals(R.id.btnTier32M, v<MaterialButtonToggleGroup>(R.id.toggleGenTier).checkedButtonId)
        assertTrue(v<SwitchCompat>(R.id.switchImageCompress).isChecked)
        assertEquals(speed.toFloat(), v<Slider>(R.id.sliderSpeed).value)
        // The same choices are read straight from the settings, not only from the widgets.
        val prefs = PreferenceHelper(app)
        assertEquals(GenTier.TIER_32M, prefs.getGenTier())
        assertTrue(prefs.getImageCompress())
    }

    @Test
    fun generatingTheQueueGivesACuOfItsFramesAndCancelGivesNone() {
        // With an empty queue, Generate only logs queue_empty.
        click(R.id.btnGenerateCu)
        assertEquals(msg(R.string.queue_empty), text(R.id.tvLog))

        addPictures(Color.RED, Color.BLUE, Color.RED, Color.BLUE)
        // Steps until the cancel button shows, so the cancel lands while generation is running.
        clickThenStepUntil(R.id.btnGenerateCu) { v<View>(R.id.btnCancelGenerate).visibility == View.VISIBLE }
        click(R.id.btnCancelGenerate)
        assertEquals(msg(R.string.gen_cancelled), text(R.id.tvLog))
        assertFalse(vm.isGenerating.value!!)

        click(R.id.btnGenerateCu)
        val cu = generated()
        // The four pictures decode back in order: red, blue, red, blue.
        assertEquals(listOf(0xF800, 0x001F, 0xF800, 0x001F), centreColours(cu))
        assertEquals(msg(R.string.cu_generate_ok), text(R.id.tvLog))
        assertTrue(v<View>(R.id.btnSendCu).isEnabled)
        // only the finished run's file is left
        assertEquals(listOf(cu), app.generatedCandidatesNewestFirst())
    }

    @Test
    fun theCuGoesToTheDeviceOverBleAndCancelStopsIt() {
        connectDevice()
        // Waits until the client holds a storage reply from the device before anything is sent.
        idleUntil("the device's storage") { app.bleClient.lastStorageReply != null }
        addPictures(Color.RED)
        click(R.id.btnGenerateCu)
        val cu = generated()

        // stopped while the blocks go out
        clickThenStepUntil(R.id.btnSendCu) { vm.transferState.value == TransferState.SENDING_DATA }
        click(R.id.btnCancelTransfer)
        idleUntil("cancelled") { vm.transferState.value == TransferState.IDLE }
        assertEquals(View.GONE, v<View>(R.id.cardTransfer).visibility)
        // A frame starting 0x02 with 0x04 at index 5 reached the device, and the device kept no
        // file.
        assertTrue(device.frames().any { it[0] == 0x02.toByte() && it[5] == 0x04.toByte() })
        assertNull(device.receivedFile())

        click(R.id.btnSendCu)
        idleUntil("sent") { vm.transferState.value == TransferState.COMPLETED }
        // The second send completes, and the device holds exactly the generated file's bytes.
        assertArrayEquals(cu.readBytes(), device.receivedFile())
        assertEquals(str(R.string.transfer_complete), text(R.id.tvTransferState))
    }

    /**
     * Makes a real two-frame .cu of 400 ms per frame in a "picked" folder apart from the generated
     * output. Returns its file URI for answering a picker.
     */
    private fun cuFile(): Uri {
        val frames = listOf(Color.RED, Color.GREEN).mapIndexed { i, c ->
            CuFileGenerator.FrameInfo(file("f$i.png", png(c)), "f$i", 400)
        }
        val made = runBlocking { CuFileGenerator.generateFromUris(app, frames, File(app.cacheDir, "picked"), GenTier.TIER_8M) }
        return Uri.fromFile(made.file!!)
    }

    @Test
    fun anImportedCuBecomesTheQueuesFileAndOtherFilesAreRefused() {
        click(R.id.btnImportCu)
        // A PNG under a .cu name is refused for its content, and the queue stays empty.
        answer(file("photo.cu", png(Color.RED)))
        idleUntil("refused") { text(R.id.tvLog).isNotEmpty() }
        assertEquals(msg(R.string.cu_import_bad_format), text(R.id.tvLog))
        assertEquals(emptyList<Any>(), queue)

        val cu = cuFile()
        click(R.id.btnImportCu)
        answer(cu)
        idleUntil("imported") { vm.isImportedMode.value == true }
        assertEquals(msg(R.string.cu_import_ok), text(R.id.tvLog))
        assertEquals(listOf("imported"), queue.map { it.type })
        // The imported row cannot be deleted, while Send is enabled.
        assertFalse(row(0).findViewById<View>(R.id.btnDelete).isEnabled)
        assertTrue(v<View>(R.id.btnSendCu).isEnabled)
        // The result's file holds the same bytes as the picked file.
        assertArrayEquals(File(cu.path!!).readBytes(), vm.generationResult.value!!.file!!.readBytes())
    }

    @Test
    fun exportWritesTheCuWhereTheUserChose() {
        val cu = cuFile()
        click(R.id.btnImportCu)
        answer(cu)
        idleUntil("imported") { vm.isImportedMode.value == true }

        click(R.id.btnExportCu)
        val written = File(app.filesDir, "out.cu")
        // The save picker is answered with a file in filesDir. Its suggested title must be the
        // export_filename pattern filled with 8 digits, an underscore and 6 digits, then .cu.
        val picker = answer(Uri.fromFile(written))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val title = picker.getStringExtra(Intent.EXTRA_TITLE)!!
        assertTrue(title, title.matches(Regex(str(R.string.export_filename, "\\d{8}_\\d{6}") + "\\.cu")))
        idleUntil("exported") { text(R.id.tvLog) == msg(R.string.export_ok) }
        // The written file is byte for byte the imported one.
        assertArrayEquals(File(cu.path!!).readBytes(), written.readBytes())
    }

    @Test
    fun aStalledGenerationFailsWithTheWatchdogsReason() {
        // Work that suspends until it is cancelled, so it never reports progress or completes.
        GenerationController.start(app, "stalled", work = object : GenerationController.Work {
            override suspend fun run(onProgress: (Int) -> Unit): CuFileGenerator.CuGenerationResult = awaitCancellation()
        })
        idleUntil("running") { vm.isGenerating.value == true }
        // no pulse for 46 s, as the watchdog reads its clock
        GenerationPulse.clock = { System.currentTimeMillis() + 46_000 }
        try {
            idleUntil("the watchdog's failure") { text(R.id.tvLog) == msg(R.string.cu_generate_failed) }
        } finally {
            GenerationPulse.clock = { System.currentTimeMillis() }
        }
        assertFalse(vm.isGenerating.value!!)
        val detail = text(R.id.tvDevDetail)
        // The detail line must begin with the dev_gen_failed_fmt text for an empty argument and
        // contain the quoted stage label.
        assertTrue(detail, detail.startsWith(msg(R.string.dev_gen_failed_fmt, "")) && "「准备」" in detail)
    }
}
