package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

import com.fenranix.cuso4__v1.util.VideoSource

/** 加载视频帧缩略图。 */
suspend fun loadThumbnail(
    app: Application,
    uri: Uri,
    size: Int,
    known: VideoSource.VideoInfo?
): Bitmap? = VideoSource.thumbnail(app, uri, size, known)
