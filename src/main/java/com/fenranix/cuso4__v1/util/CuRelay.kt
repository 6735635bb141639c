package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.ApiException
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.BlobApi
import com.fenranix.cuso4__v1.net.ServerClient
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Client-side driver for the blob relay ([BlobApi] wire).
 *
 * Two flows: a push uploads a local file as a blob and yields its committed
 * session; a pull downloads a blob's bytes to a destination file.
 */
object CuRelay {
    /** Buffer size for streaming reads while hashing a file. */
    const val IO_BUFFER_BYTES = 256 shl 10 // 256 KiB

    private const val HTTP_NOT_FOUND = 404
    private const val HTTP_RANGE_NOT_SATISFIABLE = 416

    /** A relay transfer was cancelled part-way; [sentBytes] is what was uploaded before the cancel. */
    class Cancelled(val sentBytes: Long, val totalBytes: Long) : RelayError("relay cancelled")

    /** The downloaded bytes' sha256 did not match the expected digest. */
    class ChecksumMismatch(
        val expected: String,
        val actual: String,
    ) : RelayError("sha256 mismatch")

    /** The blob is gone (expired or destroyed). */
    class Expired(val blobId: String) : RelayError("blob expired or destroyed")

    /** Base of the relay's own failures. */
    sealed class RelayError(message: String) : Exception(message)

    /**
     * Upload [file] to the server blob relay via the chunked flow (init → part
     * (by index) → commit) and return the committed [BlobApi.BlobSession].
     * Parts the session already reports as uploaded are skipped. Hashes [file]
     * locally first (needed to `init`).
     *
     * [onProgress]`(sentBytes, totalBytes)` and [isCancelled] are optional; a
     * cancel before commit throws [Cancelled]. Throws [IllegalArgumentException]
     * if [file] is not a regular file.
     */
    suspend fun upload(
        client: ServerClient,
        file: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): BlobApi.BlobSession {
        require(file.isFile) { "relay source is not a file" }
        val total = file.length()
        val digest = sha256Hex(file)
        // Hashing a large file can take a while, so cancellation is checked again before the
        // session is opened.
        if (isCancelled()) throw Cancelled(0, total)
        val session = BlobApi.init(client, sha256 = digest, size = total)
        val partSize = session.partSize
        val partCount = session.partCount(total)
        // On a resumed session this starts at the bytes already on the server, so progress never
        // begins below them.
        var sent = session.uploadedBytes(total)
        if (sent > 0) onProgress(sent, total)
        // Upload every part not already uploaded straight from the file, one part in memory at a time.
        RandomAccessFile(file, "r").use { raf ->
            for (index in 0 until partCount) {
                if (session.isUploaded(index)) continue
                if (isCancelled()) throw Cancelled(sent, total)
                // Widening to Long before multiplying keeps offsets past 2 GiB from overflowing
                // Int.
                val offset = index.toLong() * partSize
                // partLength gives the true size of each part, so the last part may be shorter
                // than partSize.
                val buffer = ByteArray(session.partLength(total, index).toInt())
                raf.seek(offset)
                raf.readFully(buffer)
                BlobApi.putPart(client, session.blobId, index, buffer)
                sent += buffer.size
                onProgress(sent, total)
            }
        }
        // After commit the blob is final, so this is the last point where a cancel can still stop
        // it.
        if (isCancelled()) throw Cancelled(sent, total)
        BlobApi.commit(client, session.blobId)
        return session
    }

    /** Unknown total passed to [onProgress] for a not-yet-known download size. */
    const val UNKNOWN_TOTAL = -1L

    /**
     * Download blob [blobId] to [dest] (overwriting, creating parent dirs), verifying
     * its sha256 against [expectedSha256] (hex, compared case-insensitively; pass
     * null/blank to skip). Returns [dest].
     *
     * [dest] is truncated first; the blob is then fetched chunk by chunk, each request
     * continuing from the bytes already written, until an empty chunk arrives.
     *
     * [onProgress]`(downloadedBytes, totalBytes)` reports cumulative progress; the total
     * is [UNKNOWN_TOTAL] mid-stream and the final size at the end.
     *
     * Failures: [Expired] if the blob is gone; [ChecksumMismatch] if the received bytes
     * do not match [expectedSha256]; other network/business failures propagate as
     * [ApiException]. On any failure [dest] is deleted.
     */
    suspend fun download(
        client: ServerClient,
        blobId: String,
        expectedSha256: String?,
        dest: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File {
        dest.parentFile?.mkdirs()
        // Start fresh by truncating any existing file.
        RandomAccessFile(dest, "rw").use { it.setLength(0) }
        val digest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L
        try {
            while (true) {
                val bytes =
                    try {
                        // The first request sends no offset; later ones resume at the count of
                        // bytes already written.
                        BlobApi.download(client, blobId, rangeFrom = downloaded.takeIf { it > 0 })
                    } catch (ex: ApiException) {
                        // A 404 is tested first, so it becomes Expired even after bytes have
                        // arrived, although isEndOfStream would also count it as an end.
                        when {
                            (ex.failure as? ApiFailure.Http)?.status == HTTP_NOT_FOUND -> throw Expired(blobId)
                            // Once some bytes have arrived, a failure marking the end of the blob ends the download.
                            downloaded > 0 && ex.isEndOfStream() -> break
                            else -> throw ex
                        }
                    }
                if (bytes.isEmpty()) break // an empty read marks the end of the stream
                writeAt(dest, downloaded, bytes)
                digest.update(bytes)
                downloaded += bytes.size
                // A server that keeps streaming past the size cap must not fill storage.
                if (downloaded > MAX_BLOB_BYTES) {
                    // The cap is checked after the write, so dest may briefly hold up to one chunk
                    // past 32 MiB (33,554,432 bytes) before the catch deletes it.
                    throw ApiException(ApiFailure.Malformed("blob exceeds max size while downloading"))
                }
                onProgress(downloaded, UNKNOWN_TOTAL)
            }
            // The expected value is trimmed but otherwise taken as given; comparing 64 hex
            // characters ignores case.
            if (!expectedSha256.isNullOrBlank()) {
                val expected = expectedSha256.trim()
                // The digest is only finished when there is something to compare it with.
                val actual = digest.digest().toHexLowercase()
                if (!actual.equals(expected, ignoreCase = true)) throw ChecksumMismatch(expected, actual)
            }
            // At the end the total equals the bytes received, replacing UNKNOWN_TOTAL.
            onProgress(downloaded, downloaded)
            return dest
        } catch (t: Throwable) {
            // A corrupt or partial blob must never be left behind.
            dest.delete()
            throw t
        }
    }

    /** Upper bound on a downloaded blob — aborts a misbehaving server. */
    private const val MAX_BLOB_BYTES = 32L shl 20

    /** Write [bytes] at [offset] in [dest] (creating/extending the file), leaving earlier bytes intact. */
    private fun writeAt(
        dest: File,
        offset: Long,
        bytes: ByteArray,
    ) {
        // The file is reopened for each chunk, so no handle stays open across suspending network
        // calls.
        RandomAccessFile(dest, "rw").use { raf ->
            raf.seek(offset)
            raf.write(bytes)
        }
    }

    /**
     * True when an [ApiException] from a ranged download means the requested offset is
     * at/past the end of the blob: any 4xx HTTP status (including 416), a non-retryable
     * business code, or a malformed response.
     */
    private fun ApiException.isEndOfStream(): Boolean =
        when (val f = failure) {
            is ApiFailure.Http -> f.status == HTTP_RANGE_NOT_SATISFIABLE || f.status in 400..499
            is ApiFailure.Business -> !ApiCode.isRetryable(f.code)
            is ApiFailure.Malformed -> true
            else -> false
        }

    /** Streamed lowercase-hex SHA-256 of [file] (used as the upload's init digest). */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(IO_BUFFER_BYTES)
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-byte read adds nothing to the hash, so it is skipped and the loop reads
                // again.
                if (read > 0) md.update(buffer, 0, read)
            }
        }
        return md.digest().toHexLowercase()
    }

    private const val HEX_DIGITS = "0123456789abcdef"

    private fun ByteArray.toHexLowercase(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            // Masking with 0xFF drops sign extension: byte -1 becomes 255, which prints as "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX_DIGITS[v ushr 4]).append(HEX_DIGITS[v and 0xF])
        }
        return sb.toString()
    }
}
