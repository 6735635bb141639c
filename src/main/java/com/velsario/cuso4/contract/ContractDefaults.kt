/*
 * Builds ready-filled instances of the contract's mutable data objects, each by calling a
 * no-argument constructor and then setting every field inside apply. hostProtocolInfo and
 * extProtocolInfo both go through protocolInfo, so every ProtocolInfo built here carries
 * Contract.PROTOCOL_VERSION. Some builders nest others: emptyDeviceFacts calls emptyCuMeta,
 * voiceIntent calls emptyVoiceSlots, and sessionConfig calls settings. Each call creates new
 * objects, so a caller can change a result without affecting later results. @JvmStatic lets Java
 * code call these as plain static methods on ContractDefaults.
 */
package com.velsario.cuso4.contract

import kotlin.jvm.JvmStatic

object ContractDefaults {
    /**
     * protocolVersion is not a parameter and always comes from Contract.PROTOCOL_VERSION. The peer
     * version range defaults to 0 and 0 when a caller leaves it out.
     */
    @JvmStatic
    fun protocolInfo(
        role: Int, versionCode: Int, versionName: String?,
        caps: Int, packageName: String?, minPeerVersionCode: Int = 0, maxPeerVersionCode: Int = 0,
    ): ProtocolInfo =
        ProtocolInfo().apply {
            this.protocolVersion = Contract.PROTOCOL_VERSION
            this.role = role
            this.versionCode = versionCode
            this.versionName = versionName
            this.caps = caps
            this.packageName = packageName
            this.minPeerVersionCode = minPeerVersionCode
            this.maxPeerVersionCode = maxPeerVersionCode
        }

    /**
     * Fills in the host role and package, and sets the peer range to the Contract MIN and MAX ext
     * version codes. The host info therefore states which ext version codes it accepts.
     */
    @JvmStatic
    fun hostProtocolInfo(
        versionCode: Int = 0, versionName: String? = "host",
        caps: Int = Contract.REQUIRED_HOST_CAPS,
        minExtVersionCode: Int = Contract.MIN_EXT_VERSION_CODE, maxExtVersionCode: Int = Contract.MAX_EXT_VERSION_CODE,
    ): ProtocolInfo =
        protocolInfo(Contract.ROLE_HOST, versionCode, versionName, caps, Contract.HOST_PACKAGE, minExtVersionCode, maxExtVersionCode)

    /**
     * No peer bounds are passed, so an ext info always has minPeerVersionCode and
     * maxPeerVersionCode equal to 0.
     */
    @JvmStatic
    fun extProtocolInfo(
        versionCode: Int = 10, versionName: String? = "ext",
        caps: Int = Contract.REQUIRED_EXT_CAPS,
    ): ProtocolInfo =
        protocolInfo(Contract.ROLE_EXT, versionCode, versionName, caps, Contract.EXT_PACKAGE)

    /**
     * sleepIdleMs and noticeDisplayMs are in milliseconds, so 10_000 means 10 seconds.
     * sessionConfig uses this as its default settings.
     */
    @JvmStatic
    fun settings(): GlassesSettings =
        GlassesSettings().apply {
            settingsVersion = 0; autoGen = true; autoSend = true; autoSleep = true
            listenEnabled = true; allowGlassesSwitch = false; captureMode = 0
            glassesBrightness = 50; devMode = false
            minBatteryPercent = 10; sleepIdleMs = 10_000; noticeDisplayMs = 10_000
        }

    /**
     * The identity fields mac, name and sn start as null, and batteryPercent -1 lies outside
     * 0..100.
     */
    @JvmStatic
    fun deviceRow(index: Int = 1): DeviceRow =
        DeviceRow().apply {
            this.index = index; mac = null; name = null; sn = null
            state = 1; connected = false; batteryPercent = -1
            groupManaged = false; remoteExecuting = false
        }

    @JvmStatic
    fun emptyCuMeta(): CuMeta =
        CuMeta().apply {
            present = false; displayName = null; path = ""; sizeBytes = 0L; updatedAtMs = 0L
            records = 0; durationMs = 0L; valid = false; source = 0; generator = null
            errorCode = ErrorCode.OK.code
        }

    /**
     * temperatureC is NaN, so every numeric comparison with it is false until a reading is stored.
     * latestCu gets its own emptyCuMeta, and devices is an empty array, not null.
     */
    @JvmStatic
    fun emptyDeviceFacts(): DeviceFacts =
        DeviceFacts().apply {
            seq = 0L; generatedAtMs = 0L
            connected = false; currentName = null; currentMac = null
            batteryPercent = -1; charging = -1
            lowBattery = 0; temperatureC = Float.NaN
            playState = 0; brightnessPercent = -1
            generating = false; generatePercent = 0; generated = false
            transferring = false; transferPercent = 0; sent = false
            latestFileAgeSec = -1; latestCu = emptyCuMeta()
            queueSize = 0; queueCapacity = 0; queueBlocked = false; queuePortAvailable = false
            groupManagedCount = 0; devices = emptyArray<DeviceRow>()
        }

    @JvmStatic
    fun emptyVoiceSlots(): VoiceSlots =
        VoiceSlots().apply {
            number = -1; deviceKind = -1
            deviceIndex = -1; deviceName = null
            targetKind = -1; angle = -1; count = -1
            explicitDevice = false; explicitTarget = false
        }

    /**
     * The default slots argument is evaluated on each call, so each intent gets its own VoiceSlots
     * unless one is passed in. textLen and rawText are always reset to 0 and null, whatever the
     * arguments.
     */
    @JvmStatic
    fun voiceIntent(
        requestId: Int = 1, intent: Int = Contract.INTENT_UNKNOWN,
        slots: VoiceSlots = emptyVoiceSlots(), confidencePercent: Int = 100, createdAtMs: Long = 0L,
    ): VoiceIntent =
        VoiceIntent().apply {
            this.requestId = requestId; this.intent = intent; this.slots = slots
            this.confidencePercent = confidencePercent; textLen = 0; rawText = null; this.createdAtMs = createdAtMs
        }

    /**
     * capturedAtMs, width, height and fd are always set to 0 or null. Only the id, mode, size and
     * mime come from the arguments.
     */
    @JvmStatic
    fun photoHandoff(
        captureId: Int = 1, mode: Int = 0,
        sizeBytes: Long = 0L, mime: String? = "image/jpeg",
    ): PhotoHandoff =
        PhotoHandoff().apply {
            this.captureId = captureId; this.mode = mode; capturedAtMs = 0L; this.sizeBytes = sizeBytes
            width = 0; height = 0; this.mime = mime; fd = null
        }

    @JvmStatic
    fun emptySessionState(): SessionState =
        SessionState().apply {
            phase = 1; blocker = 0; closeReason = 0
            sinceMs = 0L; lastErrorCode = ErrorCode.OK.code
            modelReady = false; voiceReady = false; kwsHits = 0; commands = 0
            listenState = 0; notificationsGranted = false; batteryUnrestricted = false
            serviceRunning = false; captureMode = 0; intervalSec = 0
            extVersionCode = 0; pausedReason = 0
        }

    @JvmStatic
    fun emptyTransferState(): TransferState =
        TransferState().apply {
            phase = 0; percent = 0; sent = false
            errorCode = ErrorCode.OK.code; updatedAtMs = 0L
        }

    /**
     * level is computed from code, which is declared before it: full-screen codes get 2 and all
     * other codes get 0. Only the integer code.code is stored.
     */
    @JvmStatic
    fun notice(
        code: NoticeCode, arg0: Int = 0, arg1: Int = 0,
        textArg: String? = null, ttlMs: Int = 0,
        level: Int = if (code.fullScreen) 2 else 0,
    ): Notice =
        Notice().apply {
            this.code = code.code; this.level = level; this.arg0 = arg0; this.arg1 = arg1
            this.textArg = textArg; this.ttlMs = ttlMs
        }

    @JvmStatic
    fun emptyPhotoResult(captureId: Int = 0): PhotoResult =
        PhotoResult().apply {
            this.captureId = captureId; code = -1
            queueIndex = -1; queueTotal = -1
            extraArg = -1
        }

    /**
     * effective follows code unless it is passed explicitly. For example, commandResult(7,
     * ErrorCode.TIMEOUT) gives code 13, value -1 and effective false.
     */
    @JvmStatic
    fun commandResult(
        requestId: Int, code: ErrorCode = ErrorCode.OK, value: Int = -1,
        effective: Boolean = (code == ErrorCode.OK), extraArg: Int = -1,
    ): CommandResult =
        CommandResult().apply {
            this.requestId = requestId; this.code = code.code; this.value = value; this.effective = effective
            this.extraArg = extraArg
        }

    /**
     * accepted is true only for OK, and rejectCode stays 0 in that case. For example, BUSY gives
     * accepted false and rejectCode 108.
     */
    @JvmStatic
    fun commandAccept(code: ErrorCode = ErrorCode.OK): CommandAccept =
        CommandAccept().apply {
            accepted = (code == ErrorCode.OK)
            rejectCode = if (code != ErrorCode.OK) code.code else 0
        }

    /**
     * The ext version range defaults to the same Contract bounds that hostProtocolInfo uses. The
     * capability masks default to 0.
     */
    @JvmStatic
    fun attachResult(
        code: ErrorCode, hostInfo: ProtocolInfo,
        negotiatedCaps: Int = 0, missingCaps: Int = 0,
        minExtVersionCode: Int = Contract.MIN_EXT_VERSION_CODE, maxExtVersionCode: Int = Contract.MAX_EXT_VERSION_CODE,
        attachedAtMs: Long = 0L,
    ): AttachResult =
        AttachResult().apply {
            this.code = code.code; this.hostInfo = hostInfo
            this.negotiatedCaps = negotiatedCaps; this.missingCaps = missingCaps
            this.minExtVersionCode = minExtVersionCode; this.maxExtVersionCode = maxExtVersionCode
            this.attachedAtMs = attachedAtMs
        }

    /**
     * A fresh settings() object is built for each call that does not pass settings.
     */
    @JvmStatic
    fun sessionConfig(
        sessionId: String? = null, settings: GlassesSettings = settings(),
        hostVersionCode: Int = 0, hostVersionName: String? = null, createdAtMs: Long = 0L,
    ): SessionConfig =
        SessionConfig().apply {
            this.sessionId = sessionId; this.settings = settings
            this.hostVersionCode = hostVersionCode; this.hostVersionName = hostVersionName
            this.createdAtMs = createdAtMs
        }
}
