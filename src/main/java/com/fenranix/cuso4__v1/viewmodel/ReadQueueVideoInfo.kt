package com.fenranix.cuso4__v1.viewmodel

import android.app.Application

import com.fenranix.cuso4__v1.util.VideoSource

/** 读取队列中视频项的信息。 */
suspend fun readQueueVideoInfo(
    model: ImageQueueViewModel,
    video: ImageQueueViewModel.QueueItem
): VideoSource.VideoInfo? = VideoSource.readInfo(model.getApplication<Application>(), video.uri)
