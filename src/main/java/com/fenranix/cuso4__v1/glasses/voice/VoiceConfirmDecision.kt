package com.fenranix.cuso4__v1.glasses.voice

/** 敏感指令确认决策。 */
enum class VoiceConfirmDecision { CONFIRM, CANCEL, NONE }
