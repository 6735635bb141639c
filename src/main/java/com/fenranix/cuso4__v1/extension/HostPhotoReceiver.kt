/*
 * Turns photo handoffs from an extension into saved files queued on the glasses queue port, or
 * into failure notices. receive rejects a null handoff at once on the caller's thread and
 * otherwise passes the work to one daemon worker thread, so process calls run one at a time in
 * arrival order. process checks the declared metadata, reads the descriptor into memory and closes
 * it, and checks again against the real byte count and decoded bounds. It then writes the bytes
 * under filesDir/glasses and appends the file through the app's queue port. Results reach feedback
 * from the worker thread or from the port's append callback.
 */
package com.fenranix.cuso4__v1.extension

import android.graphics.BitmapFactory
import android.os.ParcelFileDescriptor
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.glasses.GlassesAppendResult
import com.fenranix.cuso4__v1.glasses.GlassesAppendReject
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.Notice
import com.velsario.cuso4.contract.NoticeCode
import com.velsario.cuso4.contract.PhotoHandoff
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors

/**
 * Receives raw photos handed off by an extension.
 *
 * - Validate bounds, then check the decoded image bounds via BitmapFactory.
 * - Persist into `filesDir/glasses`.
 * - Append to the queue through the [com.fenranix.cuso4__v1.glasses.GlassesQueuePort].
 * - Results are reported via [feedback].
 */
class HostPhotoReceiver(
    private val app: CUSO4Application,
    private val feedback: (Notice) -> Unit,
) {
    /**
     * Having a single worker means a slow read or write holds back later handoffs instead of
     * running beside them.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "ext-photo").apply { isDaemon = true } }

    fun receive(handoff: PhotoHandoff?) {
        if (handoff == null) {
            feedback(notice(NoticeCode.PHOTO_BAD))
            return
        }
        // The worker takes over the descriptor and closes it on every path through process.
        io.execute { process(handoff) }
    }

    private fun process(handoff: PhotoHandoff) {
        // The sender's declared size, MIME and dimensions are checked before any bytes are read.
        val reject = HostPhotoPolicy.validate(handoff.sizeBytes, handoff.mime, handoff.width, handoff.height)
        if (reject != null) {
            feedback(notice(NoticeCode.PHOTO_BAD))
            closeQuietly(handoff.fd)
            return
        }

        // Any exception while reading becomes null, and the descriptor is closed either way.
        val bytes = runCatching { readAll(handoff.fd) }.getOrNull()
        closeQuietly(handoff.fd)
        // readAll returns at most 4194305 bytes, so a size above 4194304 means the source held
        // more than the cap.
        if (bytes == null || bytes.isEmpty() || bytes.size > 4194304) {
            feedback(notice(NoticeCode.PHOTO_BAD))
            return
        }

        // With inJustDecodeBounds set, only the header is parsed and no pixels are allocated. The
        // output width and height stay non-positive when the bytes cannot be decoded.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            feedback(notice(NoticeCode.PHOTO_BAD))
            return
        }
        // This check runs again on the measured length and decoded dimensions, because the
        // declared values may not match the content. The MIME value is still the declared one.
        if (HostPhotoPolicy.validate(bytes.size.toLong(), handoff.mime, opts.outWidth, opts.outHeight) != null) {
            feedback(notice(NoticeCode.PHOTO_BAD))
            return
        }

        val dir = File(app.filesDir, "glasses").apply { if (!exists()) mkdirs() }
        val dest = File(dir, "photo_ext_${System.currentTimeMillis()}.webp")
        if (runCatching { dest.writeBytes(bytes) }.isFailure) {
            feedback(notice(NoticeCode.PHOTO_BAD))
            return
        }

        val port = app.glassesQueuePort
        // The file written above is deleted, so no unqueued file stays in the directory.
        if (port == null) {
            dest.delete()
            feedback(notice(NoticeCode.QUEUE_PORT_UNAVAILABLE))
            return
        }

        val appended = runCatching {
            port.appendPhoto(dest, 1000L) { result -> result.handleAppend() }
        }
        if (appended.isFailure) {
            feedback(notice(NoticeCode.PHOTO_BAD))
        }
    }

    /**
     * Maps each append outcome to a notice. A success passes the queue index on to notice().
     */
    private fun GlassesAppendResult.handleAppend() {
        when (val r = this) {
            is GlassesAppendResult.Ok -> feedback(notice(NoticeCode.PHOTO_ADDED, r.index))
            is GlassesAppendResult.Rejected -> feedback(
                when (r.reason) {
                    GlassesAppendReject.FULL -> notice(NoticeCode.QUEUE_FULL)
                    GlassesAppendReject.OTHER_MATERIAL -> notice(NoticeCode.OTHER_MATERIAL)
                    GlassesAppendReject.IMPORTED -> notice(NoticeCode.IMPORTED_READ_ONLY)
                    GlassesAppendReject.IMAGE_FAILED -> notice(NoticeCode.PHOTO_BAD)
                },
            )
        }
    }

    /**
     * Reads until the buffer is full or the stream ends. Returns null if no bytes arrive.
     */
    private fun readAll(fd: ParcelFileDescriptor?): ByteArray? {
        if (fd == null) return null
        // One byte over the limit so oversized input can be detected.
        val out = ByteArray(4194305)
        var filled = 0
        FileInputStream(fd.fileDescriptor).use { input ->
            while (filled < out.size) {
                val n = input.read(out, filled, out.size - filled)
                if (n <= 0) break
                filled += n
            }
        }
        // Trims the buffer to the bytes actually read. For example, a 1000-byte file gives a
        // 1000-byte array.
        return if (filled <= 0) null else out.copyOf(filled)
    }

    private fun closeQuietly(fd: ParcelFileDescriptor?) {
        runCatching { fd?.close() }
    }

    /**
     * The index is shifted by one. A PHOTO_ADDED at index 2 reports 3, and codes sent without an
     * index report 1.
     */
    private fun notice(code: NoticeCode, index: Int = 0) = ContractDefaults.notice(code, index + 1)
}
