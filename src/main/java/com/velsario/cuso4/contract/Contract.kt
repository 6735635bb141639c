package com.velsario.cuso4.contract

/**
 * Single source of truth for the CUSO4 ext <-> AI app contract.
 *
 * Unit: milliseconds ([Long]) for every value whose name ends with _MS.
 */
object Contract {

    // --- packages, actions, permission --------------------------------------

    const val HOST_PACKAGE = "com.velsario.cuso4_linker"

    const val EXT_PACKAGE = "com.velsario.cuso4_ext"

    /** Action of the ext service. */
    const val EXT_SERVICE_ACTION = "com.velsario.cuso4_ext.action.EXT_SERVICE"

    /** Action of the ext setup screen. */
    const val EXT_SETUP_ACTION = "com.velsario.cuso4_ext.action.SETUP"

    /** Action of the host service. */
    const val HOST_SERVICE_ACTION = "com.velsario.cuso4_linker.action.EXT_HOST"

    /** Permission that must be granted to bind the host service. */
    const val HOST_PERMISSION = "com.velsario.cuso4_linker.permission.BIND_EXT_HOST"

    // --- versions ------------------------------------------------------------

    /** Minimum accepted ext versionCode. */
    const val MIN_EXT_VERSION_CODE = 10

    /** 0 means "no upper bound": no maximum versionCode is enforced. */
    const val MAX_EXT_VERSION_CODE = 0

    /**
     * Both sides must state exactly this value; there is no accepted range.
     */
    const val PROTOCOL_VERSION = 2

    // --- app roles and capability bits --------------------------------------

    const val ROLE_HOST = 1
    /**
     * negotiate needs host.role == ROLE_HOST and ext.role == ROLE_EXT, so swapping the two
     * arguments fails as INVALID_ARGUMENT.
     */
    const val ROLE_EXT = 2

    /** Caps owned by the ext role (low byte). */
    const val EXT_ALL = 0x007F

    /**
     * Bits 0..6 together make EXT_ALL, 0x007F.
     */
    const val EXT_SCREEN = 1 shl 0
    const val EXT_PHOTO = 1 shl 1
    const val EXT_KWS = 1 shl 2
    const val EXT_ASR = 1 shl 3
    const val EXT_NLU = 1 shl 4
    const val EXT_SLEEP = 1 shl 5
    const val EXT_KEEPALIVE = 1 shl 6

    /** Caps owned by the host role (high byte). */
    const val HOST_ALL = 0x3F00

    /**
     * Bits 8..13 together make HOST_ALL, 0x3F00. KNOWN_CAPS, 0x3F7F, is the union of both masks,
     * and bit 7 belongs to neither role.
     */
    const val HOST_COMMANDS = 1 shl 8
    const val HOST_DISPATCH = 1 shl 9
    const val HOST_LATEST_CU = 1 shl 10
    const val HOST_GROUP = 1 shl 11
    const val HOST_MULTI_QUEUE = 1 shl 12
    const val HOST_SINGLE_GEN = 1 shl 13

    /** All bits defined by either role. */
    const val KNOWN_CAPS = 0x3F7F

    /** When negotiating, the host must have all of these, otherwise
     * [ErrorCode.CAPABILITY_MISSING]. */
    const val REQUIRED_HOST_CAPS = HOST_COMMANDS or HOST_LATEST_CU

    /** When negotiating, the ext must have all of these, otherwise
     * [ErrorCode.CAPABILITY_MISSING]. */
    const val REQUIRED_EXT_CAPS = EXT_SCREEN or EXT_PHOTO or EXT_NLU

    /**
     * Pure negotiation over two [ProtocolInfo] snapshots.
     *
     * Checks run in this order: missing snapshots or wrong roles
     * ([ErrorCode.INVALID_ARGUMENT]), protocol version, ext version range,
     * required caps. The version range comes from the host's declared
     * min/max peer versionCode; an explicit [minExtVersionCode] /
     * [maxExtVersionCode] overrides that bound (`null` = use the declared
     * value, max 0 = unbounded).
     *
     * Returns an error [Negotiation] when a check fails, or [ErrorCode.OK]
     * with the negotiated caps: the host's host-role bits plus the ext's
     * ext-role bits.
     */
    @JvmStatic
    fun negotiate(
        host: ProtocolInfo?,
        ext: ProtocolInfo?,
        minExtVersionCode: Int? = null,
        maxExtVersionCode: Int? = null
    ): Negotiation {
        if (host == null || ext == null) {
            // This comes before every other check, and every early failure carries zero caps.
            return Negotiation(ErrorCode.INVALID_ARGUMENT, 0, 0)
        }
        // Roles must be swapped: host can't talk to host, ext can't talk to ext.
        if (host.role != ROLE_HOST || ext.role != ROLE_EXT) {
            return Negotiation(ErrorCode.INVALID_ARGUMENT, 0, 0)
        }

        // PROTOCOL_MISMATCH: both sides must state this build's PROTOCOL_VERSION.
        val protocolMismatch = host.protocolVersion != PROTOCOL_VERSION ||
            ext.protocolVersion != PROTOCOL_VERSION
        if (protocolMismatch) {
            return Negotiation(ErrorCode.PROTOCOL_MISMATCH, 0, 0)
        }

        // A null override falls back to the host's declared bound. For example, with host min 10
        // and ext versionCode 9, the result is EXT_TOO_OLD.
        val effectiveMin = minExtVersionCode ?: host.minPeerVersionCode
        val effectiveMax = maxExtVersionCode ?: host.maxPeerVersionCode
        val extTooOld = ext.versionCode < effectiveMin
        // A max of 0 or less means no upper bound.
        val extTooNew = effectiveMax > 0 && ext.versionCode > effectiveMax
        // Too-old is tested first, so when min exceeds max and both checks fail, EXT_TOO_OLD wins.
        if (extTooOld) return Negotiation(ErrorCode.EXT_TOO_OLD, 0, 0)
        if (extTooNew) return Negotiation(ErrorCode.EXT_TOO_NEW, 0, 0)

        // Each side contributes only its own role's bits. For example, host caps 0x0513 give
        // 0x0500.
        val negotiatedCaps = (host.caps and HOST_ALL) or (ext.caps and EXT_ALL)
        // For example, ext caps 0x03 leave missing 0x10, which is EXT_NLU.
        val missingFromExt = REQUIRED_EXT_CAPS and ext.caps.inv()
        val missingFromHost = REQUIRED_HOST_CAPS and host.caps.inv()
        val missing = missingFromExt or missingFromHost
        if (missing != 0) {
            // Unlike the earlier failures, this one still fills in negotiatedCaps, and missing
            // carries the absent bits.
            return Negotiation(ErrorCode.CAPABILITY_MISSING, negotiatedCaps, missing)
        }
        return Negotiation(ErrorCode.OK, negotiatedCaps, 0)
    }

    /** Whether the capability bit(s) [cap] are all present in [caps]. */
    @JvmStatic
    fun hasCap(caps: Int, cap: Int): Boolean = (caps and cap) == cap

    /** Bits of [required] that [available] does not have. */
    @JvmStatic
    fun missingCaps(available: Int, required: Int): Int = required and available.inv()

    /** The caps a peer of [role] must declare; 0 for an unknown role. */
    @JvmStatic
    fun requiredCapsFor(role: Int): Int = when (role) {
        // 0x0100 or 0x0400 = 0x0500.
        ROLE_HOST -> REQUIRED_HOST_CAPS
        // 0x01 or 0x02 or 0x10 = 0x13.
        ROLE_EXT -> REQUIRED_EXT_CAPS
        else -> 0
    }

    // --- queue modes ---------------------------------------------------------

    /** Single generation. */
    const val GENERATE_SINGLE = 0

    /** Multi generation. */
    const val GENERATE_MULTI = 1

    // --- capture modes -------------------------------------------------------

    const val CAPTURE_MODE_SINGLE = 0

    /**
     * isValidCaptureMode accepts only 0 and 1.
     */
    const val CAPTURE_MODE_MULTI = 1

    /** Whether [mode] is one of the CAPTURE_MODE_* values. */
    @JvmStatic
    fun isValidCaptureMode(mode: Int): Boolean =
        mode == CAPTURE_MODE_SINGLE || mode == CAPTURE_MODE_MULTI

    /** Glasses-side single CU source. */
    const val CU_SOURCE_GLASSES_SINGLE = 0

    /** Phone-side queue source. */
    const val CU_SOURCE_PHONE_QUEUE = 1

    /** Fallback scan source. */
    const val CU_SOURCE_FALLBACK_SCAN = 2

    // --- listening states ----------------------------------------------------

    /** All wake/ASR activity is off. */
    const val LISTEN_OFF = 0

    /** Keyword-spotting mode waiting for a wake word. */
    const val LISTEN_KWS = 1

    /** Active voice recognition after a wake event. */
    const val LISTEN_ASR = 2

    /** A command is being executed. */
    const val LISTEN_EXECUTING = 3

    // --- paused reasons -----------------------------------------------------

    const val PAUSED_REASON_NONE = 0
    const val PAUSED_REASON_AI_ASSIST = 1
    const val PAUSED_REASON_BT_DISCONNECTED = 2

    // --- device state codes -------------------------------------------------

    const val DEVICE_STATE_MIN = 1
    /**
     * The range is inclusive, so 0 and 7 are invalid.
     */
    const val DEVICE_STATE_MAX = 6

    /** Whether [state] is within [DEVICE_STATE_MIN]..[DEVICE_STATE_MAX]. */
    @JvmStatic
    fun isValidDeviceState(state: Int): Boolean = state in DEVICE_STATE_MIN..DEVICE_STATE_MAX

    // --- playback states ----------------------------------------------------

    const val PLAY_UNKNOWN = 0
    const val PLAY_IDLE = 1
    const val PLAY_PLAYING = 2
    const val PLAY_PAUSED = 3

    // --- charging states ----------------------------------------------------

    const val CHARGING_OFF = 0
    const val CHARGING_ON = 1
    /**
     * This is the same -1 as UNKNOWN_VALUE.
     */
    const val CHARGING_UNKNOWN = -1

    // --- blocker codes ------------------------------------------------------

    const val BLOCKER_NONE = 0
    const val BLOCKER_AI_APP_MISSING = 1
    const val BLOCKER_AI_APP_OUTDATED = 2
    const val BLOCKER_BT_PERMISSION = 3
    const val BLOCKER_BT_OFF = 4
    const val BLOCKER_AUTH_DENIED = 5
    const val BLOCKER_AI_APP_NOT_CONNECTED = 6
    const val BLOCKER_LINK_LOST = 7
    const val BLOCKER_MODEL_NOT_READY = 8
    const val BLOCKER_MODEL_FAILED = 9
    const val BLOCKER_PERMISSION_NOTIFICATION = 10
    const val BLOCKER_PERMISSION_BATTERY = 11
    const val BLOCKER_HOST_LOST = 12
    const val BLOCKER_PROTOCOL = 13
    const val BLOCKER_INTERNAL = 14

    // --- intent enum ---------------------------------------------------------

    const val INTENT_BRIGHTNESS_SET = 1
    const val INTENT_BRIGHTNESS_UP = 2
    const val INTENT_BRIGHTNESS_DOWN = 3
    const val INTENT_BACKLIGHT_ON = 4
    const val INTENT_BACKLIGHT_OFF = 5
    const val INTENT_ROTATION_SET = 6
    const val INTENT_PAUSE = 7
    const val INTENT_RESUME = 8
    const val INTENT_SWITCH_DEVICE = 9
    /**
     * TAKE_PHOTO, SLEEP and WAKE are the only intents isLocalIntent treats as local.
     */
    const val INTENT_TAKE_PHOTO = 10
    const val INTENT_GENERATE = 11
    const val INTENT_SEND_LATEST = 12
    const val INTENT_SLEEP = 13
    const val INTENT_WAKE = 14
    const val INTENT_STATUS = 15
    /**
     * This is the top of isValidIntent's range, so it counts as a valid intent.
     */
    const val INTENT_UNKNOWN = 16

    // --- command enum --------------------------------------------------------

    const val COMMAND_SET_BRIGHTNESS = 1
    const val COMMAND_BRIGHTNESS_UP = 2
    const val COMMAND_BRIGHTNESS_DOWN = 3
    const val COMMAND_SET_BACKLIGHT = 4
    const val COMMAND_SET_ROTATION = 5
    const val COMMAND_PAUSE = 6
    const val COMMAND_RESUME = 7
    const val COMMAND_SWITCH_DEVICE = 8
    const val COMMAND_GENERATE = 9
    /**
     * isValidCommand's range ends here. A kind past it is rejected there and gets the hardware
     * timeout from commandTimeoutMs.
     */
    const val COMMAND_SEND_LATEST = 10

    /** An intent is local when it is photo, sleep or wake. */
    @JvmStatic
    fun isLocalIntent(intent: Int): Boolean =
        intent == INTENT_TAKE_PHOTO || intent == INTENT_SLEEP || intent == INTENT_WAKE

    /** Whether [intent] is within the defined value space. */
    @JvmStatic
    fun isValidIntent(intent: Int): Boolean = intent in INTENT_BRIGHTNESS_SET..INTENT_UNKNOWN

    /** Whether [kind] is within the defined value space. */
    @JvmStatic
    fun isValidCommand(kind: Int): Boolean = kind in COMMAND_SET_BRIGHTNESS..COMMAND_SEND_LATEST

    /**
     * How long to wait for a command of [kind] to complete, in ms.
     * Unknown kinds get the hardware timeout.
     */
    @JvmStatic
    fun commandTimeoutMs(kind: Int): Long = when (kind) {
        // All hardware-style commands share the 5 s timeout, and so does any unknown kind.
        COMMAND_SET_BRIGHTNESS,
        COMMAND_BRIGHTNESS_UP,
        COMMAND_BRIGHTNESS_DOWN,
        COMMAND_SET_BACKLIGHT,
        COMMAND_SET_ROTATION,
        COMMAND_PAUSE,
        COMMAND_RESUME -> TIMEOUT_COMMAND_HW_MS
        COMMAND_SWITCH_DEVICE -> TIMEOUT_COMMAND_SWITCH_MS
        // 600,000 ms is 10 minutes.
        COMMAND_GENERATE -> TIMEOUT_COMMAND_GENERATE_MS
        // 1,500,000 ms is 25 minutes, the longest timeout here.
        COMMAND_SEND_LATEST -> TIMEOUT_COMMAND_SEND_MS
        else -> TIMEOUT_COMMAND_HW_MS
    }

    // --- voice events --------------------------------------------------------

    const val VOICE_EVENT_WAKE = 0
    const val VOICE_EVENT_COMMAND = 1
    const val VOICE_EVENT_FAILED = 2
    const val VOICE_EVENT_STATUS = 3

    // --- body sizes (bytes) and identifier rules ----------------------------

    /** Maximum photo payload. */
    const val MAX_PHOTO_BYTES = 4 * 1024 * 1024L
    const val MAX_PHOTO_DIMENSION = 4000

    /** Maximum length of a text argument or NLU raw text. */
    const val MAX_TEXT_ARG = 64
    const val MAX_RAW_TEXT = 64

    /** Maximum size of the facts JSON. */
    const val MAX_FACTS_BYTES = 4096

    /** Number of recent request ids remembered. */
    const val REQUEST_ID_HISTORY = 64

    const val MAX_PENDING_REQUESTS = 64

    // --- hard budgets --------------------------------------------------------

    const val MIN_PHOTO_INTERVAL_MS = 1200L
    const val MAX_COMMANDS_PER_SECOND = 5

    // --- capacity ------------------------------------------------------------

    const val MAX_QUEUE_ITEMS = 4096

    /** Maximum number of devices. */
    const val MAX_DEVICES = 32

    // --- close reasons and transfer states ----------------------------------

    const val CLOSE_USER_DISABLE = 1
    const val CLOSE_HOST_EXIT = 2
    const val CLOSE_PROTOCOL = 3
    const val CLOSE_LOW_STORAGE = 4
    const val CLOSE_UPDATE = 5

    const val TRANSFER_IDLE = 0
    const val TRANSFER_PREPARING = 1
    const val TRANSFER_TRANSFERRING = 2
    const val TRANSFER_DONE = 3
    const val TRANSFER_FAILED = 4

    /**
     * This equals CHARGING_UNKNOWN, so an unknown value can't be told apart from an unknown
     * charging state.
     */
    const val UNKNOWN_VALUE = -1

    // --- timeouts and intervals, milliseconds -------------------------------

    const val TIMEOUT_PING_MS = 2_000L
    const val TIMEOUT_ACCEPT_MS = 2_000L
    const val TIMEOUT_FACTS_MS = 2_000L
    const val TIMEOUT_ATTACH_MS = 3_000L
    const val TIMEOUT_DETACH_MS = 1_000L
    const val TIMEOUT_COMMAND_HW_MS = 5_000L
    const val TIMEOUT_COMMAND_SWITCH_MS = 15_000L
    const val TIMEOUT_COMMAND_GENERATE_MS = 600_000L
    const val TIMEOUT_COMMAND_SEND_MS = 1_500_000L

    /**
     * The watchdog interval equals the heartbeat timeout, 15 s.
     */
    const val HEARTBEAT_TIMEOUT_MS = 15_000L
    const val WATCHDOG_INTERVAL_MS = 15_000L

    // --- setup ---------------------------------------------------------------

    /** Extra carrying one of the SETUP_MODE_* integers. */
    const val EXTRA_SETUP_MODE = "setup_mode"

    /**
     * Setup modes start at 1, so 0 is not one of them.
     */
    const val SETUP_MODE_AUTH = 1

    const val SETUP_MODE_PERMISSIONS = 2

    const val SETUP_MODE_STATUS = 3
}
