package com.fenranix.cuso4__v1.ui.fragment

import android.content.Context
import android.net.Uri
import com.fenranix.cuso4__v1.R
import java.io.File
import java.io.FileOutputStream

/**
 * 把用户选中的 uri 拷贝至目标文件，返回 null 表示成功，异常则返回错误描述
 *
 * 抛出的 Exception 均被捕获并转为返回值
 *
 * @param appContext 用于打开 uri 与读取字符串资源
 * @param target 目标文件
 * @return 失败原因
 */
internal fun copyUriToTargetFailure(
    appContext: Context,
    uri: Uri,
    target: File
): String? =
    try {
        val input =
            appContext.contentResolver.openInputStream(uri)
                ?: return appContext.getString(R.string.dev_preview_open_failed)
        // use closes both streams even if copyTo fails, so a failure can leave the target partly
        // written.
        input.use { inStream ->
            FileOutputStream(target).use { out -> inStream.copyTo(out) }
        }
        null
    } catch (e: Exception) {
        // A message-less exception falls back to its class name, so a failure never returns null.
        e.message ?: e.javaClass.simpleName
    }
