package com.fenranix.cuso4__v1.glasses

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.ui.device.PairedState
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode
import java.io.Closeable
import kotlin.collections.ArrayDeque

// Screen history and navigation, device switching, capture mode, debug fixtures and
// the release path.
// Members used here and declared in other parts of this class:
//   private val mainHandler: Handler
//   fun captureMode(): GlassesCaptureMode
//   fun connect(activity: Activity): GlassesStart
//   private fun stopVoiceAndAudio()
//   private fun resetSleep()
//   private fun advanceSleep(event: SleepEvent)
//   private fun restoreBrightnessIfDimmed()
//   private fun showVoiceStatus(res: Int, ttlMs: Long, vararg args: Any?)
//   private fun interruptSleepForNotice()
//   fun currentScreen(): GlassesScreen
//   private fun handleAuthOutcome(outcome: GlassesAuthOutcome)
//   private fun runProbe(stage: String)
//   private fun publish()
//   private fun block(newBlocker: GlassesBlocker, notice: GlassesNotice)
//   private fun notice(res: Int, devDetail: String? = null, vararg args: Any?)
//   private fun snapshotFacts(): GlassesFacts
//   private fun snapshotSummary(): GlassesDeviceSummary
//   private fun renderNow(full: Boolean)
//   private fun scheduleDump()
//   private fun stopGenerationObserver()
//   private fun stopRenderTick()
//   private fun post(block: () -> Unit)
//   private fun writeReport(stage: String, detail: String? = null)
internal class GlassesSessionController internal constructor(
  private val auth: GlassesAuthPort,
  private val diag: GlassesDiag,
  private val renderer: GlassesScreenRenderer,
  private val input: GlassesInputRouter,
  private val photos: GlassesPhotoSource,
  private val aggregator: GlassesStatusAggregator?,
  private val prefs: GlassesPrefs,
  private val actions: GlassesDeviceActions?,
  private val voice: GlassesVoicePort?,
  private val sessionIo: GlassesSessionIo?,
  private val nowMs: () -> Long,
  val status: LiveData<GlassesStatus>,
  private var sleep: SleepState,
  // The paired-device directory: rows and current-device lookup for the
  // Devices/Switch screens.
  private val directory: GlassesDeviceDirectory,
  private val wakeReducer: GlassesInputReducer,
  private val wakeTimer: Runnable,
  private val singlePhoto: GlassesSinglePhotoStore,
  private val autoGenPending: GlassesAutoGenPending,
) {
  private var autoCaptureOnStart = false
  private var autoNoticeScreen = false
  private var bgHintShown = false
  private var blocker: GlassesBlocker? = null
  private var closeReason: CloseReason? = null
  private var debugFacts: GlassesFacts? = null
  private var debugFileStatus: GlassesFileStatus? = null
  private var debugModeOverride: GlassesCaptureMode? = null
  private var debugSummary: GlassesDeviceSummary? = null
  private var debugSwitchAllowed: Boolean? = null
  private var lastError: SessionErrorCode? = null
  private var lastNotice: GlassesNotice? = null
  private var lastPausedReason: PausedReason? = null
  private var lastUserInputMs = 0L
  private var manualScreen: GlassesScreen? = null
  private var noticeReturnScreen: GlassesScreen? = null
  private var noticeUntilMs = 0L
  private var pendingDump = false
  private var probeScheduled = false
  private var session: CxrSession? = null
  private var singleRunId = 0
  private var switchEntryCount = 0

  private val _notice = MutableLiveData<GlassesNotice>()
  val notice: LiveData<GlassesNotice> = _notice

  /**
   * Volatile, so a read of the phase from another thread sees the latest write.
   */
  @Volatile
  private var phase: GlassesPhase = GlassesPhase.IDLE
  private var sinceMs: Long = nowMs()

  // Back history for manually opened screens; null entries return to the auto screen.
  private val screenHistory = ArrayDeque<GlassesScreen?>()
  private var noticeScreenTtlMs = 3000L
  private var lastAutoGenAction = "-"

  /**
   * Pushes a screen. The current screen joins the back history and the frame
   * renders immediately.
   */
  private fun pushScreen(next: GlassesScreen) {
    // An open notice page never stacks other screens on top of it.
    if (autoNoticeScreen) return
    // The pushed entry is the previous manual screen, null when auto was showing, so popping back
    // restores it exactly.
    screenHistory.addLast(manualScreen)
    manualScreen = next
    // a screen opened counts as user input
    lastUserInputMs = nowMs()
    diag.log("SCREEN", "push ${next.id} depth=${screenHistory.size}")
    renderNow(full = true)
  }

  /**
   * Pops one screen. An open notice page is closed instead; empty history returns
   * to the auto screen. Returns whether anything changed (a bare pop from auto is
   * a no-op).
   */
  private fun popScreen(): Boolean {
    if (autoNoticeScreen) {
      closeNoticeScreen()
      return true
    }
    // The history may hold null (the auto screen). When the history is empty but a manual screen
    // is open, popping returns to auto. Only auto with empty history reports no change.
    val override = when {
      screenHistory.isNotEmpty() -> screenHistory.removeLast()
      manualScreen != null -> null
      else -> return false
    }
    manualScreen = override
    lastUserInputMs = nowMs()
    diag.log("SCREEN", "pop -> ${override?.id ?: "auto"} depth=${screenHistory.size}")
    renderNow(full = true)
    return true
  }

  /**
   * Closes an open notice page, restoring the screen it covered, or — for a
   * sleep-interrupt notice — sending the user back to sleep.
   */
  private fun closeNoticeScreen() {
    // A sleep-interrupt notice hands control back to the sleep state machine. The notice flags and
    // return screen are left as they are.
    if (sleep.phase == SleepPhase.NOTICE_INTERRUPT) {
      advanceSleep(SleepEvent.NoticeDismissed)
      diag.log("SCREEN", "sleep notice closed -> sleep=${sleep.phase}")
      return
    }
    autoNoticeScreen = false
    manualScreen = noticeReturnScreen
    noticeReturnScreen = null
    // Restore the default 3-second lifetime for the next notice page.
    noticeScreenTtlMs = 3000L
    // explicit dismissal counts as user input
    lastUserInputMs = nowMs()
    diag.log("SCREEN", "notice closed -> ${manualScreen?.id ?: "auto"}")
    renderNow(full = true)
  }

  /**
   * Opens the device switch screen. Each entry moves the highlight one row further
   * past the current device; with no current device it starts at the first row.
   */
  private fun openSwitchScreen() {
    // Developer mode changes which rows are listed, so the row set can differ between modes.
    val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled)
    if (rows.isEmpty()) {
      notice(R.string.glasses_line_no_paired, "switch: no paired rows")
      return
    }
    // The counter only grows here; an accepted switch and release reset it to 0.
    switchEntryCount++
    val current = directory.currentIndex(rows)
    // Each entry steps the highlight one row further past the current device. With 3 rows and
    // current index 1, the first entry gives (1+1)%3 = 2, the second 0, the third 1 (back on the
    // current device).
    val highlight = if (current < 0) 0 else (current + switchEntryCount) % rows.size
    pushScreen(GlassesScreen.Switch(highlight = highlight))
  }

  /**
   * Advances the Devices screen to its next page with wraparound; any other
   * screen is left untouched.
   */
  private fun nextDevicesPage(screen: GlassesScreen?) {
    // Only the Devices screen has pages; any other screen is left as is.
    if (screen !is GlassesScreen.Devices) return
    val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled)
    // Page 0 is requested only to read pageCount, which does not depend on the page asked for.
    val pageCount = directory.page(rows, page = 0).pageCount
    // A single page or none stays on page 0. Otherwise the page wraps: with 3 pages, page index 2
    // advances to 0.
    val next = if (pageCount <= 1) 0 else (screen.normalizedPage() + 1) % pageCount
    manualScreen = screen.copy(page = next)
    lastUserInputMs = nowMs()
    diag.log("SCREEN", "devices page=${next + 1}/$pageCount")
    renderNow(full = true)
  }

  /**
   * Sends the pause toggle. The confirmation notice is the only feedback; the
   * play state is never set optimistically here.
   */
  private fun togglePauseResume() {
    val facts = snapshotFacts()
    if (!facts.connected) {
      notice(R.string.glasses_notice_not_connected, "pause: no device")
      return
    }
    // Any state other than PAUSED, including playing or unknown, sends a pause.
    val pausing = facts.playState != GlassesPlayState.PAUSED
    // A missing actions port counts as a failed send.
    val sent = actions?.pauseResume(pause = pausing) ?: false
    diag.log("ACTION", "pauseResume pause=$pausing sent=$sent play=${facts.playState}")
    if (!sent) {
      notice(R.string.glasses_notice_action_failed, "pauseResume write failed")
      return
    }
    notice(if (pausing) R.string.glasses_notice_pause_sent else R.string.glasses_notice_resume_sent)
  }

  /**
   * Confirms the device switch on the highlighted row and, on a refused or
   * no-op pick, surfaces the matching notice.
   */
  private fun confirmSwitchDevice() {
    // Does nothing unless the Switch screen is showing.
    val switch = currentScreen() as? GlassesScreen.Switch ?: return
    val rows = directory.rows(snapshotSummary(), DeveloperMode.isEnabled)
    if (rows.isEmpty()) {
      notice(R.string.glasses_line_no_paired, "switch: no rows")
      return
    }
    // Clamp in case the row list shrank since the highlight was set. The list is non-empty here,
    // so rows.size - 1 is at least 0.
    val row = rows[switch.normalizedHighlight().coerceIn(0, rows.size - 1)]
    val current = snapshotSummary()
    // A row counts as current if it reports connected, or if its MAC matches the connected
    // device's MAC regardless of letter case.
    if (row.connected || (current.connected && row.mac.equals(current.currentMac, ignoreCase = true))) {
      notice(R.string.glasses_notice_already_current, "switch: already ${row.mac}")
      return
    }
    // The debug override wins; otherwise the prefs toggle gates switching.
    if (!(debugSwitchAllowed ?: prefs.allowGlassesSwitch)) {
      notice(R.string.glasses_notice_switch_off, "switch disabled by prefs")
      return
    }
    val accepted = actions?.switchDevice(row.mac) ?: false
    diag.log("ACTION", "switchDevice mac=${row.mac} accepted=$accepted")
    if (accepted) {
      // After a switch the next Switch screen starts again one row past the new current device.
      switchEntryCount = 0
      notice(R.string.glasses_notice_switching)
      renderNow(full = true)
    } else {
      notice(R.string.glasses_notice_switch_failed, "switch rejected")
    }
  }

  /**
   * Toggles capture mode between single and multi and announces the new mode.
   */
  private fun toggleCaptureMode() {
    val next = when (captureMode()) {
      GlassesCaptureMode.SINGLE -> GlassesCaptureMode.MULTI
      GlassesCaptureMode.MULTI -> GlassesCaptureMode.SINGLE
    }
    applyCaptureMode(next, announce = true)
    // the mode flip counts as user input
    lastUserInputMs = nowMs()
    diag.log("ACTION", "capture mode=${next.id}")
  }

  private fun applyCaptureMode(mode: GlassesCaptureMode, announce: Boolean) {
    prefs.setCaptureMode(mode)
    // The new mode also overwrites any debug override, so a forced debug mode does not hide the
    // toggle.
    debugModeOverride = mode
    // a mode flip cancels any armed auto generation
    autoGenPending.clear()
    if (announce) {
      notice(if (mode == GlassesCaptureMode.MULTI) R.string.glasses_notice_mode_multi
        else R.string.glasses_notice_mode_single)
    }
    renderNow(full = true)
  }

  /**
   * Maps the generation-coordinator owner enum onto the source enum.
   */
  private fun sourceOf(owner: GenerationController.Owner): CuSource = when (owner) {
    GenerationController.Owner.PHONE_QUEUE -> CuSource.PHONE_QUEUE
    GenerationController.Owner.GLASSES_SINGLE -> CuSource.GLASSES_SINGLE
  }

  /**
   * Requests a screen dump: rendered and dumped now when started, otherwise
   * queued until the session starts.
   */
  fun requestScreenDump() {
    pendingDump = true
    // pendingDump stays set in both branches, so a dump requested before Started is still pending
    // once the session starts.
    if (phase == GlassesPhase.STARTED) {
      renderNow(full = true)
      scheduleDump()
    } else {
      diag.log("DUMP", "queued until Started (phase=$phase)")
    }
  }

  // --- debug fixtures -------------------------------------------------------
  // These overrides touch only runtime render state (facts / summary / mode /
  // screen); fixtures are never written to disk.

  /**
   * Loads the fixed device fixture: three devices, the middle one current, a
   * non-100% battery, all intentionally faked.
   */
  internal fun applyDebugScene() {
    val fixtureDevices = listOf(
      GlassesPairedDevice(1, "AA:BB:CC:00:00:42", "CUSO4_00000042", factoryId = 42L, state = PairedState.S2, connected = false),
      GlassesPairedDevice(2, "AA:BB:CC:00:00:18", "CUSO4_00000018", factoryId = 18L, state = PairedState.S3, connected = true),
      GlassesPairedDevice(3, "AA:BB:CC:00:00:07", "CUSO4_00000007", factoryId = 7L, state = PairedState.S1, connected = false),
    )
    // The fixture summary marks the middle device (index 1) as current and connected, matching its
    // connected flag.
    debugSummary = GlassesDeviceSummary(
      totalCount = fixtureDevices.size,
      currentName = "CUSO4_00000018",
      currentMac = fixtureDevices[1].mac,
      currentConnected = true,
      devices = fixtureDevices,
    )
    debugFacts = GlassesFacts(
      connected = true,
      displayName = "CUSO4_00000018",
      battery = 87,
      charging = false,
      cellularConnected = false,
      playState = GlassesPlayState.PLAYING,
      queuedCount = 60,
      batteryTempC = 41.2f,
    )
    // Only device facts and summary are faked; file status still comes from the real source unless
    // it is overridden separately.
    diag.log("DEV", "P1 device fixture applied (3 devices, 1 connected; file facts stay real)")
    renderNow(full = true)
  }

  /** Overrides the file status shown on screen; null returns to the real status. */
  internal fun setDebugFileStatus(status: GlassesFileStatus?) {
    debugFileStatus = status
    diag.log("DEV", "file status override=${status?.id ?: "auto"}")
    renderNow(full = true)
  }

  /**
   * Shows a fixture notice screen for the given kind.
   */
  internal fun showDebugNotice(kind: GlassesDebugNotice) {
    val text = GlassesText.of(kind.textRes)
    lastNotice = GlassesNotice(kind.textRes)
    // The fixture notice expires 3000 ms after it is shown.
    noticeUntilMs = nowMs() + 3000L
    // a debug notice is a presented notice too: end sleep like production would
    interruptSleepForNotice()
    // a fixture summon supersedes any open notice page
    autoNoticeScreen = false
    noticeReturnScreen = null
    manualScreen = GlassesScreen.Notice(text)
    diag.log("DEV", "P1 notice screen=${kind.id}")
    renderNow(full = true)
  }

  /**
   * Injects a screen-worthy notice through the regular notice path, which also
   * interrupts sleep.
   */
  internal fun debugInjectScreenWorthyNotice() {
    diag.log("DEV", "inject screen-worthy notice (sleep interrupt path)")
    notice(R.string.glasses_notice_generated_ready)
  }

  /**
   * Injects a voice status through the same `showVoiceStatus` the voice pipeline
   * uses. Unknown or null kinds are ignored.
   */
  internal fun debugInjectVoiceStatus(kind: String?) {
    val res: Int
    val ttlMs: Long
    // Input is trimmed and lowercased first, so " OK " matches "ok". Null or unlisted kinds return
    // before anything is logged.
    when (kind?.trim()?.lowercase()) {
      "listening", "recognizing" -> { res = GlassesVoiceFeedback.recognizingRes(); ttlMs = 11000L }
      "failed", "fail", "error" -> { res = GlassesVoiceFeedback.failureRes(); ttlMs = 3000L }
      "success", "ok", "done" -> { res = GlassesVoiceFeedback.successRes(true); ttlMs = 3000L }
      "pending", "heard" -> { res = GlassesVoiceFeedback.successRes(false); ttlMs = 3000L }
      else -> return
    }
    diag.log("DEV", "inject voice status=${kind?.trim()?.lowercase()}")
    showVoiceStatus(res, ttlMs)
  }

  /**
   * Writes the P5b report, logs the current voice pipeline counters when a voice
   * port exists, then writes the voice report.
   */
  internal fun debugWriteP5bReport() {
    diag.log("DEV", "write P5b report")
    writeReport(stage = "p5b")
    voice?.status()?.let {
      diag.log(
        "VOICE",
        "report enabled=${it.enabled} state=${it.state} bytes=${it.audioBytes} frames=${it.frames} " +
          "wake=${it.kwsHits} cmd=${it.commands} timeout=${it.timeouts} textLen=${it.lastTextLen} ready=${it.engineReady}",
      )
    }
    writeReport(stage = "p5b_voice")
  }

  /** Force the effective capture mode for P1 verification; clears the override on release. */
  internal fun setCaptureModeForDebug(mode: GlassesCaptureMode) {
    debugModeOverride = mode
    diag.log("DEV", "P1 capture mode=${mode.id}")
    renderNow(full = true)
  }

  /**
   * Runs one manual probe; outside the started phase it shows the not-ready
   * notice instead.
   */
  fun probeNow() {
    if (phase != GlassesPhase.STARTED) {
      diag.log("PROBE", "probeNow ignored: phase=$phase")
      notice(R.string.glasses_not_ready, "phase=${phase.name}")
      return
    }
    runProbe("manual")
  }

  // --- activity / permission plumbing --------------------------------------

  /**
   * Consumes an `onActivityResult` if the auth port recognizes it. Returns
   * true when the activity should stop handling it.
   */
  fun onActivityResult(resultCode: Int, data: Intent?): Boolean {
    // A null parse means the result is not an auth result; returning false lets the activity
    // handle it.
    val outcome = auth.parse(resultCode, data) ?: return false
    // The outcome is handled on a later post, so onActivityResult returns before any state
    // changes.
    post { handleAuthOutcome(outcome) }
    return true
  }

  /**
   * Consumes a permissions-dialog result for our Bluetooth request. A grant
   * re-enters `connect`; a denial blocks with NeedBtPermission.
   */
  fun onPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
    // Results for any other request code belong to someone else and are ignored.
    if (requestCode != 27649) return
    // An empty result array counts as a denial, as does any single denied permission.
    val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    if (allGranted) {
      diag.log("PERM", "bluetooth permissions granted; retry connect")
      connect(activity)
    } else {
      diag.log("PERM", "bluetooth permissions denied")
      block(GlassesBlocker.NeedBtPermission,
        GlassesNotice(R.string.glasses_need_bluetooth))
    }
  }

  // --- lifecycle relays from the owner --------------------------------------

  /** The activity is in the foreground: re-render when the session is started. */
  fun onAppForeground() {
    diag.log("APP", "foreground (phase=$phase)")
    if (phase == GlassesPhase.STARTED) renderNow(full = true)
  }

  /** The activity left the foreground; logged only. */
  fun onAppBackground() {
    diag.log("APP", "background (phase=$phase)")
  }

  /** Logs a memory-trim signal. */
  fun onTrimMemory(level: Int) {
    diag.log("APP", "onTrimMemory level=$level")
  }

  /** The owner has shown the notice; do not repeat it on the next foreground init. */
  fun onNoticeShown() {
    // Clears only when a value is present. postValue applies asynchronously, so observers see null
    // on a later main-thread pass.
    if (_notice.value != null) _notice.postValue(null)
  }

  /**
   * Tears down the controller-owned session: stops voice and timers, resets the
   * screen and debug state, detaches input/renderer/photo source, closes the SDK
   * session and drops the token.
   */
  fun release() {
    diag.log("SESSION", "release")
    stopVoiceAndAudio()
    // restore the display brightness if it was dimmed
    restoreBrightnessIfDimmed()
    // release the voice port if it holds closeable resources
    (voice as? Closeable)?.runCatching { close() }
    // detach session I/O before the session closes
    sessionIo?.detach()
    resetSleep()
    bgHintShown = false
    autoCaptureOnStart = false
    probeScheduled = false
    pendingDump = false
    debugFacts = null
    debugSummary = null
    debugModeOverride = null
    debugFileStatus = null
    // Screen state returns to auto with empty history, so the next session starts on the auto
    // screen.
    manualScreen = null
    screenHistory.clear()
    switchEntryCount = 0
    debugSwitchAllowed = null
    wakeReducer.reset()
    autoGenPending.clear()
    lastAutoGenAction = "-"
    singleRunId = 0
    singlePhoto.reset()
    lastNotice = null
    autoNoticeScreen = false
    noticeReturnScreen = null
    // Cancel any pending wake timer so it cannot fire after release.
    mainHandler.removeCallbacks(wakeTimer)
    stopRenderTick()
    aggregator?.stop()
    stopGenerationObserver()
    // Drop the device-facts push sink before the session closes so a late
    // reading after release cannot write into an open controller.
    GlassesDeviceFacts.setListener(null)
    photos.detach()
    input.detach()
    renderer.detach()
    // Null the field before closing, so the controller holds no session even if close throws.
    // runCatching swallows that failure.
    val closing = session
    session = null
    runCatching { closing?.close() }
    auth.clearToken("release")
    // Reset to IDLE and restart the phase clock only after all teardown, then publish the
    // resulting status once.
    phase = GlassesPhase.IDLE
    blocker = null
    closeReason = null
    lastError = null
    lastPausedReason = null
    sinceMs = nowMs()
    publish()
  }
}
