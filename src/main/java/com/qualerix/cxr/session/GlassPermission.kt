package com.qualerix.cxr.session

/**
 * 向眼镜伴侣应用申请的权限，一一对应 auth.GlassPermission。
 */
enum class GlassPermission { CAMERA, MICROPHONE, MEDIA, DEVICE_MANAGE }
