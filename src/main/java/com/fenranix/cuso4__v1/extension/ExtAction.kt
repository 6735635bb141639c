package com.fenranix.cuso4__v1.extension

/** 扩展行可点击/可显示的动作（由 [ExtStatus] 状态机推导，单一真源）。 */
enum class ExtAction { CHECKING, DOWNLOADING, WAITING_INSTALL, ENABLING, UNINSTALLING, UPDATE, INSTALL, ENABLE, OPEN, UNAVAILABLE }
