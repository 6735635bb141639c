package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.IImageCallback
import com.qualerix.cxr.session.SessionErrorCode
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deliberate-capture path: one photo on demand via `CxrSession.takePhoto` → `IImageCallback`.
 *
 *  - Bytes are saved to disk, verified, and only THEN reported. Success means a decodable file
 *    exists — not "callback fired".
 *  - Zero bytes are reported as [GlassesPhotoFailure.Decode], never as a blank success.
 *  - A watchdog fails the request if no callback arrives within [TIMEOUT_MS].
 */
class GlassesPhotoSource(
    private val context: Context,
    private val diag: GlassesDiag,
) : IImageCallback {

    /**
     * onPhoto always runs on the main thread. onFailure can run on the thread that called capture,
     * on the SDK callback thread, or on the main thread (timeout and save errors).
     */
    var onPhoto: ((GlassesPhoto) -> Unit)? = null
    var onFailure: ((GlassesPhotoFailure) -> Unit)? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** True only after [arm]. takePhoto is refused otherwise. */
    private var armed = false

    /** At most one request in flight at a time. */
    private val pending = AtomicBoolean(false)

    /**
     * Cleared by detach before the callback is removed. capture then treats a null session like
     * NotArmed.
     */
    private var session: CxrSession? = null

    @Volatile
    private var startedAtMs = 0L

    /** App-private, not in the gallery (MediaStore) and not visible over USB-MTP. */
    private val photoDir: File by lazy { File(context.filesDir, "glasses").apply { mkdirs() } }

    /**
     * A single instance, so removeCallbacks(watchdog) matches the runnable posted in capture.
     */
    private val watchdog = Runnable { onTimeout() }

    // region Lifecycle

    fun attach(session: CxrSession) {
        this.session = session
        session.addImageCallback(this)
        diag.log("PHOTO", "image callback registered")
    }

    fun detach() {
        val s = session
        session = null
        // Removal failures are ignored; the session may already be torn down.
        runCatching { s?.removeImageCallback(this) }
        // Releases any in-flight request without calling onFailure.
        cancel("detach")
        armed = false
        diag.log("PHOTO", "image callback removed")
    }

    // endregion
    // region Arming

    fun arm() {
        armed = true
        diag.log("PHOTO", "armed")
    }

    fun disarm() {
        armed = false
    }

    // endregion
    // region Capture

    /**
     * @return false if the capture could not be started (error already delivered via [onFailure]);
     *         true if a frame was requested and a callback or timeout WILL follow.
     */
    fun capture(width: Int = 640, height: Int = 480, quality: Int = 80): Boolean {
        if (!armed) {
            diag.log("PHOTO", "capture ignored: not armed")
            onFailure?.invoke(GlassesPhotoFailure.NotArmed)
            return false
        }
        // The armed check comes before this claim, so a NotArmed refusal never touches the slot.
        // Once claimed, every failing return below must release it.
        if (!pending.compareAndSet(false, true)) {
            diag.log("PHOTO", "capture ignored: busy")
            onFailure?.invoke(GlassesPhotoFailure.Busy)
            return false
        }
        val s = session
        if (s == null) {
            pending.set(false)
            onFailure?.invoke(GlassesPhotoFailure.NotArmed)
            return false
        }

        // The return inside getOrElse leaves capture itself, not just the lambda.
        val result = runCatching { s.takePhoto(width, height, quality) }
            .getOrElse {
                diag.log("PHOTO", "takePhoto threw: ${it.javaClass.simpleName}")
                pending.set(false)
                onFailure?.invoke(GlassesPhotoFailure.Sdk(null))
                return false
            }

        if (!result.isSuccess) {
            pending.set(false)
            diag.log("PHOTO", "takePhoto rejected: ${result.code.name}(${result.code.code})")
            onFailure?.invoke(GlassesPhotoFailure.Sdk(result.code))
            return false
        }

        // Only a request the SDK accepted gets a start time and a watchdog.
        startedAtMs = System.currentTimeMillis()
        mainHandler.postDelayed(watchdog, TIMEOUT_MS)
        diag.log("PHOTO", "takePhoto sent ${width}x$height q=$quality")
        return true
    }

    // endregion
    // region IImageCallback

    override fun onImageReceived(data: ByteArray) {
        // The first of onImageReceived, onImageError, onTimeout and cancel to win this
        // compareAndSet completes the request. The others become no-ops.
        if (!pending.compareAndSet(true, false)) {
            // A callback we did not ask for.
            diag.log("PHOTO", "unexpected image ignored (no pending request)")
            return
        }
        mainHandler.removeCallbacks(watchdog)

        // The slot is already released here, so an empty frame fails without touching the disk.
        if (data.isEmpty()) {
            diag.log("PHOTO", "empty image bytes")
            onFailure?.invoke(GlassesPhotoFailure.Decode)
            return
        }

        val elapsed = System.currentTimeMillis() - startedAtMs
        diag.log("PHOTO", "image received ${data.size} bytes in ${elapsed}ms")

        // Save, verify and hash off the callback thread.
        Thread(
            {
                // Any throw from mkdirs, the write, the decode check or hashing is reported as Io.
                runCatching {
                    if (!photoDir.exists() && !photoDir.mkdirs()) {
                        throw IllegalStateException("mkdirs failed")
                    }
                    // Always named .webp whatever the byte format, because pruneOldPhotos only
                    // matches that suffix.
                    val file = File(photoDir, "photo_${System.currentTimeMillis()}.webp")
                    file.writeBytes(data)

                    // Verify the bytes decode before reporting success.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Reads only the header and allocates no pixels. If decoding fails, outWidth
                    // and outHeight stay non-positive.
                    BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                        // Removed so an undecodable file is never left behind or reported.
                        file.delete()
                        throw IllegalStateException("decode bounds failed")
                    }

                    // elapsed is passed positionally, so it must stay in this parameter position.
                    val photo = GlassesPhoto(
                        file = file,
                        bytes = data.size,
                        width = opts.outWidth,
                        height = opts.outHeight,
                        elapsed,
                        sha256 = sha256(data),
                    )
                    // Runs after the new file is written, so the newest photo counts among the
                    // kept ones.
                    pruneOldPhotos(keep = MAX_KEPT_PHOTOS)
                    photo
                }.onSuccess { photo ->
                    lastPhotoFile = photo.file
                    diag.log(
                        "PHOTO",
                        "saved ${photo.file.name} ${photo.bytes}B ${photo.width}x${photo.height} " +
                            "sha256=${photo.sha256.take(16)}…",
                    )
                    // Posted so the success callback runs on the main thread, not the save thread.
                    mainHandler.post { onPhoto?.invoke(photo) }
                }.onFailure { e ->
                    diag.log("PHOTO", "save failed: ${e.javaClass.simpleName}")
                    mainHandler.post { onFailure?.invoke(GlassesPhotoFailure.Io(e)) }
                }
            },
            "glasses-photo-save",
        ).start()
    }

    override fun onImageError(
        errorCode: SessionErrorCode,
        v1ErrorCode: Int,
        v1ErrorMessage: String?,
    ) {
        // An error that arrives after a timeout, success or cancel is dropped here.
        if (!pending.compareAndSet(true, false)) {
            diag.log("PHOTO", "late image error ignored")
            return
        }
        mainHandler.removeCallbacks(watchdog)
        diag.log("PHOTO", "onImageError code=${errorCode.name}(${errorCode.code}) v1=$v1ErrorCode")
        onFailure?.invoke(GlassesPhotoFailure.Sdk(errorCode))
    }

    // endregion
    // region Internals

    /** Release a pending request without delivering failure (used on teardown). */
    fun cancel(reason: String) {
        // The watchdog is removed even when nothing was pending.
        val wasPending = pending.compareAndSet(true, false)
        mainHandler.removeCallbacks(watchdog)
        if (wasPending) diag.log("PHOTO", "cancelled: $reason")
    }

    @Volatile
    private var lastPhotoFile: File? = null

    /** Most recently saved photo file, or null. */
    fun lastPhoto(): File? = lastPhotoFile

    fun isBusy(): Boolean = pending.get()
    // endregion
    // region Low-level diagnostic probe

    @Volatile
    private var lastProbe: GlassesLowLevelProbe.Report? = null
    internal fun lastProbeReport(): GlassesLowLevelProbe.Report? = lastProbe

    /** Run the low-level diagnostic probe on the attached session; null when not attached. */
    internal fun probeLowLevel(): GlassesLowLevelProbe.Report? {
        val s = session ?: return null
        val report = GlassesLowLevelProbe(diag).run(s)
        lastProbe = report
        diag.log("PROBE", report.summary())
        return report
    }

    // endregion

    private fun onTimeout() {
        // A watchdog that outlives its request finds the slot free and does nothing.
        if (pending.compareAndSet(true, false)) {
            diag.log("PHOTO", "watchdog timeout after ${TIMEOUT_MS}ms")
            onFailure?.invoke(GlassesPhotoFailure.Timeout)
        }
    }

    /** Retention cap: keeps only the newest [keep] WebP files. */
    private fun pruneOldPhotos(keep: Int) {
        // Errors are ignored. listFiles returns null when photoDir is not a directory. Ordering is
        // by lastModified, newest first; with keep = 5, a sixth file is deleted.
        runCatching {
            photoDir.listFiles { f -> f.isFile && f.name.endsWith(".webp") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(keep)
                ?.forEach { it.delete() }
        }
    }

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, negative bytes included, giving 64
        // characters for SHA-256.
        return digest.joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * 10 s between an accepted takePhoto and the Timeout failure.
         */
        const val TIMEOUT_MS = 10_000L

        /** Max photos retained on disk. */
        const val MAX_KEPT_PHOTOS = 5
    }
}
