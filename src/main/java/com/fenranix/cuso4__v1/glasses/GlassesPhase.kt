package com.fenranix.cuso4__v1.glasses

/**
 * 眼镜模块会话相位。
 *
 * 路径：IDLE --AuthSucceeded--> STARTING --ConnectAccepted--> STARTING
 *      --SessionStarted--> STARTED --SessionPaused--> PAUSED
 *      --SessionResumed--> STARTED --SessionTerminating--> TERMINATING
 *      --SessionClosed--> IDLE。STARTING 下 ConnectFailed/SessionClosed
 *      也都回 IDLE。
 */
enum class GlassesPhase { IDLE, STARTING, STARTED, PAUSED, TERMINATING }
