package com.fenranix.cuso4__v1.ui.device

/** 设备信息状态机 */
enum class PairedState { S1, S2, S3, S4, S5, S6 }
