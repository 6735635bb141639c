/*
 * Turns a downloaded APK file into a content uri through FileProvider and starts the system
 * installer on it. It returns false if the file is missing or empty, if no uri can be made or if
 * the activity cannot start. True only means the install screen was launched.
 */
package com.fenranix.cuso4__v1.extension

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** 下载好的 EXT APK → FileProvider content uri → ACTION_VIEW 安装 intent。 */
internal object ExtInstaller {
    private const val MIME_APK = "application/vnd.android.package-archive"

    fun install(app: Application, apk: File): Boolean {
        if (!apk.exists() || apk.length() <= 0) return false
        // A FileProvider must be registered under this authority, or getUriForFile throws and
        // install returns false.
        val authority = "${app.packageName}.fileprovider"
        val uri = runCatching { FileProvider.getUriForFile(app, authority, apk) }.getOrNull() ?: return false
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME_APK)
            // Needed because the activity is started from an Application context rather than an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content uri without file access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return runCatching { app.startActivity(intent); true }.getOrDefault(false)
    }
}
