package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.net.Uri

import com.fenranix.cuso4__v1.util.VideoSource

/** 读取视频信息。 */
suspend fun readVideoInfo(
    model: ImageQueueViewModel,
    uri: Uri
): VideoSource.VideoInfo? = VideoSource.readInfo(model.getApplication<Application>(), uri)
