/*
 * Downloads a blob through CuRelay into a .cu file under destDir and returns that file's absolute
 * path, passing progress on to onProgress.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.ServerClient
import java.io.File

class CuRelayDownloader(
    private val client: ServerClient,
    private val onProgress: (downloaded: Long, total: Long?) -> Unit = { _, _ -> }
) : CuDownloader {

    override suspend fun download(blobId: String, destDir: String): String {
        val destDirFile = File(destDir)
        if (!destDirFile.exists()) destDirFile.mkdirs()
        // Only the first 32 characters of blobId go into the name, so ids that share that prefix
        // write to the same file.
        val file = File(destDirFile, "${PREFIX}${blobId.take(32)}.cu")

        // A negative total reaches onProgress as null.
        CuRelay.download(client, blobId, null, file) { downloaded, total ->
            onProgress(downloaded, total?.takeIf { it >= 0 })
        }
        return file.absolutePath
    }

    companion object {
        const val PREFIX = "relay_"
    }
}
