/*
 * Holds the latest captured photo and the crop made from it under one lock. Each replacement or
 * clear tries to delete the file it drops, so at most one source and one crop stay tracked.
 */
package com.fenranix.cuso4__v1.glasses

import java.io.File

class GlassesSinglePhotoStore(
    private val delete: (File) -> Boolean = { file -> !file.exists() || file.delete() },
) {
    private var source: File? = null
    private var crop: File? = null

    @Synchronized
    fun replace(photo: File): File? {
        val old = source
        val oldCrop = crop
        source = photo
        crop = null
        deleteQuietly(old, keep = photo)
        deleteQuietly(oldCrop, keep = photo)
        return old
    }

    @Synchronized
    fun current(): File? = source?.takeIf { file -> file.isFile && file.length() > 0L }

    @Synchronized
    fun hasPhoto(): Boolean = current() != null

    @Synchronized
    fun attachCrop(file: File) {
        val old = crop
        crop = file
        deleteQuietly(old, keep = file)
    }

    @Synchronized
    fun crop(): File? = crop

    @Synchronized
    fun markGenerated() {
        val file = crop
        crop = null
        deleteQuietly(file)
    }

    @Synchronized
    fun consume() {
        val staleSource = source
        val staleCrop = crop
        source = null
        crop = null
        deleteQuietly(staleSource)
        deleteQuietly(staleCrop)
    }

    fun discard() = consume()

    fun reset() = consume()

    private fun deleteQuietly(file: File?, keep: File? = null) {
        if (file == null) return
        // Comparing absolute paths stops a re-supplied file from being deleted.
        if (keep != null && file.absolutePath == keep.absolutePath) return
        // Delete failures and exceptions are ignored.
        runCatching { delete(file) }
    }
}
