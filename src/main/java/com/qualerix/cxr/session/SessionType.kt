package com.qualerix.cxr.session

/**
 * 会话类型：眼镜上显示自定义视图，或运行眼镜端应用。
 */
enum class SessionType { CUSTOM_VIEW, CUSTOM_APP }
