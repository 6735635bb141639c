/*
 * Guards incoming contract objects before they are used. Each validate function takes a possibly
 * null object and checks its fields in a fixed order. It returns ErrorCode.INVALID_ARGUMENT at the
 * first value out of range, or ErrorCode.OK once every check passes, so bad input never causes an
 * exception here. The null check always comes first, so the field reads after it cannot fail on
 * null. validateDeviceFacts calls validateDeviceRow for each device entry, and the small helpers
 * at the end cover command acceptance, brightness clamping and settings-version ordering.
 */
package com.velsario.cuso4.contract

/**
 * `contract/Validators.kt` — 계약 데이터 진입 가드.
 *
 * 각 검증 함수는 범위를 벗어난 값에 [ErrorCode.INVALID_ARGUMENT], 통과 시 [ErrorCode.OK] 를 반환.
 */
object Validators {

    /** 디바이스 목록 최대 개수. */
    const val MAX_DEVICES: Int = Contract.MAX_DEVICES

    /** rawText·textArg 길이 한도. */
    const val MAX_TEXT_ARG: Int = Contract.MAX_TEXT_ARG

    /** CommandRequest 검증 — kind 별 arg0 범위 검사. */
    @JvmStatic
    fun validateCommand(c: CommandRequest?): ErrorCode {
        // requestId must be positive, so 0 and negative ids are rejected before the kind is looked
        // at; the textArg length limit below applies to every kind.
        if (c == null || c.requestId <= 0) return ErrorCode.INVALID_ARGUMENT
        if (!Contract.isValidCommand(c.kind)) return ErrorCode.INVALID_ARGUMENT
        if (c.textArg != null && c.textArg.length > MAX_TEXT_ARG) return ErrorCode.INVALID_ARGUMENT

        // Ranges depend on kind: SET_BRIGHTNESS takes an absolute level from 0 to 100, the UP and
        // DOWN steps take 1 to 50, and the on/off kinds take only 0 or 1. For SWITCH_DEVICE, arg0
        // = 0 with textArg "b" passes, but arg0 = 0 with textArg "  " fails because blank text
        // counts the same as null.
        return when (c.kind) {
            Contract.COMMAND_SET_BRIGHTNESS ->
                if (c.arg0 in 0..100) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            Contract.COMMAND_BRIGHTNESS_UP,
            Contract.COMMAND_BRIGHTNESS_DOWN ->
                if (c.arg0 in 1..50) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            Contract.COMMAND_SET_BACKLIGHT ->
                if (c.arg0 == 0 || c.arg0 == 1) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            Contract.COMMAND_SET_ROTATION ->
                if (c.arg0 == 0 || c.arg0 == 90 || c.arg0 == 180 || c.arg0 == 270) ErrorCode.OK
                else ErrorCode.INVALID_ARGUMENT
            // These kinds have no arg0 rule, so any arg0 value passes.
            Contract.COMMAND_PAUSE, Contract.COMMAND_RESUME, Contract.COMMAND_SEND_LATEST ->
                ErrorCode.OK
            // arg0 가 1 미만이면 textArg 가 비어 있지 않아야 함.
            Contract.COMMAND_SWITCH_DEVICE ->
                if (c.arg0 >= 1 || !c.textArg.isNullOrBlank()) ErrorCode.OK
                else ErrorCode.INVALID_ARGUMENT
            // A kind that Contract.isValidCommand accepts but that has no branch in this when
            // still reaches the final else and is rejected.
            Contract.COMMAND_GENERATE ->
                if (c.arg0 == 0 || c.arg0 == 1) ErrorCode.OK else ErrorCode.INVALID_ARGUMENT
            else -> ErrorCode.INVALID_ARGUMENT
        }
    }

    /** VoiceIntent 검증. */
    @JvmStatic
    fun validateVoiceIntent(v: VoiceIntent?): ErrorCode {
        // The header checks run before the slot checks, and a null slots object is rejected, so
        // the when below can read fields of s directly.
        if (v == null || v.requestId <= 0) return ErrorCode.INVALID_ARGUMENT
        if (!Contract.isValidIntent(v.intent)) return ErrorCode.INVALID_ARGUMENT
        if (v.slots == null) return ErrorCode.INVALID_ARGUMENT
        if (v.confidencePercent !in 0..100) return ErrorCode.INVALID_ARGUMENT
        if (v.textLen < 0) return ErrorCode.INVALID_ARGUMENT
        if (v.rawText != null && v.rawText.length > MAX_TEXT_ARG) return ErrorCode.INVALID_ARGUMENT

        // Slots 범위 — INTENT 별로 의미 다름. 명시 입력만 검사 (-1 = 지정 안 함).
        val s = v.slots
        // A slot value of -1 skips its check: BRIGHTNESS_SET with number -1 passes and with number
        // 101 fails. SWITCH_DEVICE rejects only 0 and negatives other than -1, with no upper bound
        // here, unlike DeviceRow.index.
        when (v.intent) {
            Contract.INTENT_BRIGHTNESS_SET -> if (s.number != -1 && s.number !in 0..100) return ErrorCode.INVALID_ARGUMENT
            Contract.INTENT_BRIGHTNESS_UP,
            Contract.INTENT_BRIGHTNESS_DOWN -> if (s.number != -1 && s.number !in 1..50) return ErrorCode.INVALID_ARGUMENT
            Contract.INTENT_ROTATION_SET -> if (s.angle != -1 && s.angle != 0 && s.angle != 90 && s.angle != 180 && s.angle != 270) return ErrorCode.INVALID_ARGUMENT
            Contract.INTENT_SWITCH_DEVICE -> if (s.deviceIndex != -1 && s.deviceIndex < 1) return ErrorCode.INVALID_ARGUMENT
            Contract.INTENT_GENERATE -> if (s.count != -1 && s.count !in 0..100) return ErrorCode.INVALID_ARGUMENT
            else -> Unit  // 슬롯 검사 없음.
        }
        // Intents without a branch above reach this point with only the header checks applied.
        return ErrorCode.OK
    }

    /** DeviceRow 단일 검증. */
    @JvmStatic
    fun validateDeviceRow(d: DeviceRow?): ErrorCode {
        if (d == null) return ErrorCode.INVALID_ARGUMENT
        // Device indices are 1-based, so index 0 fails; batteryPercent -1 is accepted alongside
        // 0..100.
        if (d.index !in 1..MAX_DEVICES) return ErrorCode.INVALID_ARGUMENT
        if (!Contract.isValidDeviceState(d.state)) return ErrorCode.INVALID_ARGUMENT
        if (d.batteryPercent !in -1..100) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** DeviceFacts(Wearable→Phone) 검증 — 디바이스 32 한도 + 각 행 검증. */
    @JvmStatic
    fun validateDeviceFacts(f: DeviceFacts?): ErrorCode {
        if (f == null) return ErrorCode.INVALID_ARGUMENT
        if (f.seq < 0) return ErrorCode.INVALID_ARGUMENT
        if (f.generatedAtMs < 0) return ErrorCode.INVALID_ARGUMENT
        // Here -1 is accepted next to the real range for battery, charging and brightness, while
        // lowBattery, generatePercent and transferPercent have no such extra value.
        if (f.batteryPercent !in -1..100) return ErrorCode.INVALID_ARGUMENT
        if (f.charging !in -1..1) return ErrorCode.INVALID_ARGUMENT
        if (f.lowBattery !in 0..1) return ErrorCode.INVALID_ARGUMENT
        // NaN 은 unknown 으로 허용, 유한 실수는 -40~125 범위 검증.
        if (!f.temperatureC.isNaN() && (f.temperatureC < -40.0f || f.temperatureC > 125.0f)) return ErrorCode.INVALID_ARGUMENT
        if (f.playState !in 0..3) return ErrorCode.INVALID_ARGUMENT
        if (f.brightnessPercent !in -1..100) return ErrorCode.INVALID_ARGUMENT
        if (f.generatePercent !in 0..100) return ErrorCode.INVALID_ARGUMENT
        if (f.transferPercent !in 0..100) return ErrorCode.INVALID_ARGUMENT
        if (f.latestFileAgeSec < -1) return ErrorCode.INVALID_ARGUMENT
        if (f.latestCu == null) return ErrorCode.INVALID_ARGUMENT
        if (f.queueSize !in 0..4096) return ErrorCode.INVALID_ARGUMENT
        if (f.queueCapacity !in 0..4096) return ErrorCode.INVALID_ARGUMENT
        // A capacity of 0 turns off the size comparison: capacity 0 with size 10 passes, and
        // capacity 8 with size 9 fails.
        if (f.queueCapacity > 0 && f.queueSize > f.queueCapacity) return ErrorCode.INVALID_ARGUMENT
        if (f.groupManagedCount < 0) return ErrorCode.INVALID_ARGUMENT
        if (f.devices == null) return ErrorCode.INVALID_ARGUMENT
        // The list size is checked before the per-row loop, and the loop returns the first failing
        // row's code. An empty device list passes.
        if (f.devices.size > MAX_DEVICES) return ErrorCode.INVALID_ARGUMENT
        for (d in f.devices) {
            val rc = validateDeviceRow(d)
            if (rc != ErrorCode.OK) return rc
        }
        return ErrorCode.OK
    }

    /** PhotoHandoff 검증 — fd null 가드 포함. */
    @JvmStatic
    fun validatePhotoHandoff(p: PhotoHandoff?): ErrorCode {
        if (p == null) return ErrorCode.INVALID_ARGUMENT
        if (p.fd == null) return ErrorCode.INVALID_ARGUMENT
        if (p.captureId <= 0) return ErrorCode.INVALID_ARGUMENT
        if (!Contract.isValidCaptureMode(p.mode)) return ErrorCode.INVALID_ARGUMENT
        // 4 * 1024 * 1024 is 4,194,304 bytes and the limit is inclusive; 0 bytes is also allowed.
        if (p.sizeBytes < 0 || p.sizeBytes > 4 * 1024 * 1024) return ErrorCode.INVALID_ARGUMENT
        if (p.width !in 0..4000) return ErrorCode.INVALID_ARGUMENT
        if (p.height !in 0..4000) return ErrorCode.INVALID_ARGUMENT
        // A null or empty mime passes; any other value must begin with "image/", so "text/plain"
        // is rejected.
        if (p.mime != null && p.mime.isNotEmpty() && !p.mime.startsWith("image/")) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** Settings 검증. */
    @JvmStatic
    fun validateSettings(s: GlassesSettings?): ErrorCode {
        if (s == null) return ErrorCode.INVALID_ARGUMENT
        if (s.settingsVersion < 0) return ErrorCode.INVALID_ARGUMENT
        if (s.glassesBrightness !in 0..100) return ErrorCode.INVALID_ARGUMENT
        if (!Contract.isValidCaptureMode(s.captureMode)) return ErrorCode.INVALID_ARGUMENT
        if (s.minBatteryPercent !in 0..100) return ErrorCode.INVALID_ARGUMENT
        // sleepIdleMs: 1초 ~ 10분.
        if (s.sleepIdleMs !in 1000..600_000) return ErrorCode.INVALID_ARGUMENT
        // noticeDisplayMs: 0 ~ 60초.
        if (s.noticeDisplayMs !in 0..60_000) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** ProtocolInfo 검증. */
    @JvmStatic
    fun validateProtocolInfo(p: ProtocolInfo?): ErrorCode {
        if (p == null) return ErrorCode.INVALID_ARGUMENT
        if (p.protocolVersion <= 0) return ErrorCode.INVALID_ARGUMENT
        if (p.role != 1 && p.role != 2) return ErrorCode.INVALID_ARGUMENT
        if (p.versionCode < 0) return ErrorCode.INVALID_ARGUMENT
        if (p.minPeerVersionCode < 0 || p.maxPeerVersionCode < 0) return ErrorCode.INVALID_ARGUMENT
        // max=0 허용. 단 max < min 인데 max>0 → 논리 오류.
        if (p.maxPeerVersionCode > 0 && p.maxPeerVersionCode < p.minPeerVersionCode) return ErrorCode.INVALID_ARGUMENT
        // A packageName that is null, empty or only whitespace is rejected.
        if (p.packageName.isNullOrBlank()) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** SessionState 검증. */
    @JvmStatic
    fun validateSessionState(s: SessionState?): ErrorCode {
        if (s == null) return ErrorCode.INVALID_ARGUMENT
        // The phase must be from 1 to 7, while blocker, listenState and captureMode below each
        // accept 0 as a value.
        if (s.phase !in 1..7) return ErrorCode.INVALID_ARGUMENT  // 0 거부 — 명시 phase 필수
        if (s.blocker !in 0..14) return ErrorCode.INVALID_ARGUMENT
        if (s.listenState !in 0..3) return ErrorCode.INVALID_ARGUMENT
        if (s.captureMode !in 0..1) return ErrorCode.INVALID_ARGUMENT
        // These counters and the interval only need to be non-negative; there are no upper bounds.
        if (s.kwsHits < 0 || s.commands < 0 || s.intervalSec < 0) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** TransferState 검증. */
    @JvmStatic
    fun validateTransferState(t: TransferState?): ErrorCode {
        if (t == null) return ErrorCode.INVALID_ARGUMENT
        // The transfer phase is checked against 0..4 and percent against 0..100; no relation
        // between the two is checked.
        if (t.phase !in 0..4) return ErrorCode.INVALID_ARGUMENT
        if (t.percent !in 0..100) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** Notice 검증 — code enum 외 거부. */
    @JvmStatic
    fun validateNotice(n: Notice?): ErrorCode {
        if (n == null) return ErrorCode.INVALID_ARGUMENT
        // If fromCode returns null, the numeric code is not a NoticeCode and the notice is
        // rejected whatever its other fields hold.
        if (NoticeCode.fromCode(n.code) == null) return ErrorCode.INVALID_ARGUMENT
        if (n.textArg != null && n.textArg.length > MAX_TEXT_ARG) return ErrorCode.INVALID_ARGUMENT
        // ttlMs uses the same 0 to 60,000 ms window as noticeDisplayMs in validateSettings.
        if (n.ttlMs !in 0..60_000) return ErrorCode.INVALID_ARGUMENT
        return ErrorCode.OK
    }

    /** CommandAccept 검증 — null 또는 accepted=false 면 거부. */
    @JvmStatic
    fun isAccepted(a: CommandAccept?): Boolean = a != null && a.accepted

    /** Brightness 0~100 clamp. */
    @JvmStatic
    fun clampBrightness(value: Int): Int = value.coerceIn(0, 100)

    /** settingsVersion 비교 — 수신 버전이 현재보다 클 때만 true. */
    @JvmStatic
    fun isNewerSettings(incomingVersion: Int, currentVersion: Int): Boolean =
        incomingVersion > currentVersion
}
