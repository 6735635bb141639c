package com.qualerix.cxr.session

/**
 * 会话错误码：code 供日志与诊断显示（NAME(code)），message 为默认描述。
 */
enum class SessionErrorCode(val code: Int, val message: String) {
    OK(0, "成功"),
    INTERNAL_ERROR(1, "内部错误"),
    INVALID_ARGUMENT(2, "参数无效"),
    OPERATION_CANCELLED(3, "操作已取消"),
    OPERATION_IN_PROGRESS(4, "操作进行中"),
    DATA_NOT_READY(5, "数据未就绪"),

    CONNECT_FAILED(100, "连接失败"),
    LINK_TIMEOUT(101, "连接超时"),
    LINK_LOST(102, "连接已断开"),
    LINK_NOT_READY(103, "连接未就绪"),
    BT_NOT_CONNECTED(104, "眼镜蓝牙未连接"),

    NOT_AUTHENTICATED(200, "未授权"),
    TOKEN_EXPIRED(201, "授权已过期"),

    SESSION_ALREADY_EXISTS(300, "会话已存在"),
    SESSION_NOT_STARTED(301, "会话未启动"),
    SESSION_PAUSED(302, "会话已暂停"),
    SESSION_TERMINATING(303, "会话正在终止"),
    SCENE_OPEN_FAILED(304, "眼镜场景打开失败"),
    RESOURCE_PREPARE_FAILED(305, "资源准备失败"),

    GLASSES_APP_NOT_FOUND(400, "眼镜应用未安装"),
    GLASSES_APP_INSTALL_FAILED(401, "眼镜应用安装失败"),
    GLASSES_CAMERA_ERROR(402, "眼镜相机错误"),
    GLASSES_MEMORY_PRESSURE(403, "眼镜内存不足"),
    GLASSES_SIGNAL_TIMEOUT(404, "眼镜信号超时"),

    QUALERIX_APP_NOT_INSTALLED(500, "手机侧 AI App 未安装"),
    QUALERIX_APP_VERSION_LOW(501, "手机侧 AI App 版本过低"),
}
