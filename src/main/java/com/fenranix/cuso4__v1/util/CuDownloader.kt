/*
 * Suspending contract that stores the content for blobId under destDir and returns a String,
 * declaring API, checksum, expiry, I/O and missing-algorithm exceptions.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.ApiException
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** 下载抽象: 把 blobId 对应的内容落到本地目录 destDir, 怎么拿由实现决定. */
interface CuDownloader {
    @Throws(
        ApiException::class,
        CuRelay.ChecksumMismatch::class,
        CuRelay.Expired::class,
        IOException::class,
        NoSuchAlgorithmException::class
    )
    suspend fun download(blobId: String, destDir: String): String
}
