package com.qualerix.sprite.aiapp.externalapp.auth

/**
 * 眼镜权限；permission 为发给伴侣应用授权 provider / 授权页的权限名。
 */
enum class GlassPermission(val permission: String) {
    CAMERA("camera"),
    MICROPHONE("microphone"),
    MEDIA("media"),
    DEVICE_MANAGE("device_manage"),
}
