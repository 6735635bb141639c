/*
 * Runs a glasses session as a state machine in a StateFlow: Starting, then Started or Paused, then
 * Terminating and Idle. The constructor registers link callbacks. connect configures the link,
 * applies the AI wake policy, binds with the token, arms a timeout and stores a pendingAction; the
 * link-connected callback runs it to open a custom view or start, possibly after installing, a
 * glasses app. Bluetooth and AI-assist events toggle Paused, app exit or link loss start a grace
 * timer ending in Idle, and close ends it immediately. Link events may arrive on any thread, so
 * dispatch goes through runOnMainThread.
 */
package com.qualerix.cxr.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.qualerix.cxr.Caps
import com.qualerix.cxr.link.CXRLink
import com.qualerix.cxr.link.callbacks.IAudioStreamCbk
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.callbacks.ICustomCmdCbk
import com.qualerix.cxr.link.callbacks.ICustomViewCbk
import com.qualerix.cxr.link.callbacks.IGlassAppCbk
import com.qualerix.cxr.link.callbacks.IImageStreamCbk
import com.qualerix.cxr.link.utils.CxrDefs
import com.qualerix.cxr.link.utils.GlassInfo
import com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The link client defaults to a CXRLink on the given context; passing another ExternalAppClient
 * replaces every link call this class and its CapabilityBroker make.
 */
class CxrSessionImpl(
    appContext: Context,
    override val config: SessionConfig,
    private val linkClient: ExternalAppClient = CXRLink(appContext)
) : CxrSession {

    companion object {
        private const val TAG = "CxrSessionV1_1"
    }

    /**
     * Set by close or by grace expiry and never cleared. Once it is true, connect throws and most
     * link callbacks drop their event.
     */
    @Volatile
    private var destroyed = false

    /**
     * Rejects a second connect while one is still running on another thread; the finally block in
     * connect clears it on every exit path.
     */
    @Volatile
    private var connecting = false

    /**
     * True from the appIsInstalled query until the install chain starts the app or fails. The
     * chain ignores query and install results while it is false, and abort paths clear it and
     * register InstallTombstoneCallback.
     */
    @Volatile
    private var installInProgress = false

    /**
     * Holds the grace task currently posted to mainHandler, so scheduleGracePeriod can tell it is
     * already armed and can remove it. close sets it to null after clearing the handler.
     */
    private var graceRunnable: Runnable? = null

    /**
     * Told onSessionClosed when close completes on a non-Idle session or when the grace period
     * expires.
     */
    internal var managerRef: CxrSessionManagerImpl? = null

    /**
     * Holds the work to run once the link reports connected. connect sets it at the end,
     * onCXRLConnected(true) runs and clears it, and timeout, failure, disconnect or close drop it.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Latest device report from the link. queryGlassesInfo serves it as the cached value, and
     * onGlassDeviceInfo compares against it to detect screen transitions.
     */
    @Volatile
    private var glassInfo: GlassInfo? = null

    /**
     * Starts in Starting, which is the only state connect accepts, so a session whose connect
     * failed into Idle cannot be connected again.
     */
    private val _stateFlow = MutableStateFlow(SessionState.Starting)
    override val stateFlow: StateFlow<SessionState> = _stateFlow.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reason passed to onSessionClosed when the grace period expires. Link loss sets CHAIN_TORN
     * and other terminations set GLASSES_EXIT; scheduleGracePeriod captures the value at
     * scheduling time.
     */
    private var closeReason: CloseReason = CloseReason.GLASSES_EXIT

    /**
     * Built on first use, which is when connect's stored action starts the app or the install
     * chain delegates to it.
     */
    private val glassAppCallback: IGlassAppCbk by lazy { createGlassAppCallback() }

    /**
     * Copy-on-write lists let callbacks be added or removed from any thread while a dispatch
     * iterates its own snapshot.
     */
    private val lifecycleCallbacks = CopyOnWriteArrayList<ISessionLifecycleCbk>()

    private val audioCallbacks = CopyOnWriteArrayList<IAudioCallback>()

    private val imageCallbacks = CopyOnWriteArrayList<IImageCallback>()

    private val customCmdCallbacks = CopyOnWriteArrayList<ICustomCmdSessionCallback>()

    private val glassesEventListeners = CopyOnWriteArrayList<IGlassesEventListener>()

    /**
     * Defaults to true; connect sets it from aiInterceptMode and passes it to appStart. When
     * false, AI assist start pauses the session; when true, it only raises onAiWake.
     */
    @Volatile
    private var interruptAiWake = true

    /**
     * Posted by connect with a connectTimeoutMs delay and cancelled when the link connects. It
     * acts only if the session is still Starting: it reports LINK_TIMEOUT, moves to Idle with
     * CONNECT_FAILED and disconnects. A session that already failed into Idle is left alone.
     */
    private fun connectTimeout() {
        if (_stateFlow.value == SessionState.Starting && !destroyed) {
            Log.e(
                TAG,
                "connect: 超时 ${config.timeouts.connectTimeoutMs}ms, 服务未连接"
            )
            pendingAction = null
            runOnMainThread {
                lifecycleCallbacks.forEach { it.onConnectResult(false, SessionErrorCode.LINK_TIMEOUT) }
                setState(SessionState.Idle)
                lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
            }
            linkClient.disconnect()
        }
    }

    /**
     * Link callbacks are registered here, before any connect, so the link has them from the moment
     * it binds. Each one checks destroyed, then moves its work onto the main thread.
     */
    init {
        Log.i(TAG, "CxrSessionImpl 初始化, config=$config")
        linkClient.setCXRLinkCbk(object : ICXRLinkCbk {
            override fun onCXRLConnected(connected: Boolean) {
                Log.i(TAG, "v1: onCXRLConnected=$connected, state=${_stateFlow.value}")
                if (destroyed) { Log.d(TAG, "v1:onCXRLConnected: destroyed, ignoring"); return }
                runOnMainThread {
                    if (connected) {
                        // Runs the action stored by connect once, then clears the handler.
                        // Clearing it cancels the pending connect timeout along with any other
                        // message still queued on mainHandler.
                        pendingAction?.invoke()
                        pendingAction = null
                        mainHandler.removeCallbacksAndMessages(null)
                    } else {
                        handleAidlDisconnected()
                    }
                }
            }

            // With interruptAiWake false, an AI assist start pauses a Starting or Started session
            // with reason AI_ASSIST, and sessions already Paused, Terminating or Idle are
            // untouched. With it true, the state does not change and listeners only get onAiWake.
            override fun onGlassAiAssistStart() {
                Log.i(TAG, "v1: onGlassAiAssistStart, interruptAiWake=$interruptAiWake")
                if (destroyed) { Log.d(TAG, "v1:onGlassAiAssistStart: destroyed, ignoring"); return }
                runOnMainThread {
                    if (!interruptAiWake) {
                        if (_stateFlow.value != SessionState.Paused
                            && _stateFlow.value != SessionState.Terminating
                            && _stateFlow.value != SessionState.Idle) {
                            setState(SessionState.Paused)
                            lifecycleCallbacks.forEach { it.onSessionPaused(PausedReason.AI_ASSIST) }
                        }
                    } else {
                        glassesEventListeners.forEach { it.onAiWake() }
                    }
                }
            }

            override fun onGlassAiAssistStop() {
                Log.i(TAG, "v1: onGlassAiAssistStop, interruptAiWake=$interruptAiWake")
                if (destroyed) { Log.d(TAG, "v1:onGlassAiAssistStop: destroyed, ignoring"); return }
                runOnMainThread {
                    // Resumes only when the pause policy is active, the session is Paused and
                    // Bluetooth is up. An AI-assist stop while Bluetooth is still down therefore
                    // leaves a Bluetooth pause in place.
                    if (!interruptAiWake
                        && _stateFlow.value == SessionState.Paused
                        && linkClient.isGlassBtConnected()
                    ) {
                        setState(SessionState.Started)
                        lifecycleCallbacks.forEach { it.onSessionResumed() }
                    }
                }
            }

            override fun onGlassAiInterrupt(interruptWake: Boolean) {
                Log.i(TAG, "v1: onGlassAiInterrupt=$interruptWake")
                if (destroyed) { Log.d(TAG, "v1:onGlassAiInterrupt: destroyed, ignoring"); return }
                runOnMainThread {
                    glassesEventListeners.forEach { it.onAiInterruptChanged(interruptWake) }
                }
            }

            override fun onGlassBtConnected(connected: Boolean) {
                Log.i(TAG, "v1: onGlassBtConnected=$connected, state=${_stateFlow.value}")
                if (destroyed) { Log.d(TAG, "v1:onGlassBtConnected: destroyed, ignoring"); return }
                runOnMainThread {
                    if (connected) {
                        handleBtRecovered()
                    } else {
                        handleBtDisconnected()
                    }
                }
            }

            override fun onGlassDeviceInfo(deviceInfo: GlassInfo) {
                Log.i(TAG, "v1: onGlassDeviceInfo=$deviceInfo")
                if (destroyed) { Log.d(TAG, "v1:onGlassDeviceInfo: destroyed, ignoring"); return }
                // glassInfo is written on the calling thread before the hop, so queryGlassesInfo
                // sees the new value even before listeners are told.
                val prevScreenOn = glassInfo?.screenOn
                val newScreenOn = deviceInfo.screenOn
                glassInfo = deviceInfo
                runOnMainThread {
                    glassesEventListeners.forEach { it.onDeviceInfoChanged(deviceInfo.toGlassesInfo()) }
                    // The first report has no previous value and raises no transition event. After
                    // that, true then false raises onScreenOff and false then true raises
                    // onScreenOn, while equal values raise neither.
                    if (prevScreenOn != null) {
                        if (prevScreenOn && !newScreenOn) {
                            Log.i(TAG, "v1: screenOn transition: on → off")
                            glassesEventListeners.forEach { it.onScreenOff() }
                        } else if (!prevScreenOn && newScreenOn) {
                            Log.i(TAG, "v1: screenOn transition: off → on")
                            glassesEventListeners.forEach { it.onScreenOn() }
                        }
                    }
                }
            }

            override fun onGlassLauncherResume() {
                Log.i(TAG, "v1: onGlassLauncherResumed (state=${_stateFlow.value})")
                if (destroyed) { Log.d(TAG, "v1:onGlassLauncherResumed: destroyed, ignoring"); return }
                runOnMainThread {
                    glassesEventListeners.forEach { it.onLauncherResumed() }
                }
            }

            override fun onGlassWearingStatus(wearing: Boolean) {
                Log.i(TAG, "v1: onWearingStatus=$wearing")
                if (destroyed) { Log.d(TAG, "v1:onGlassWearingStatus: destroyed, ignoring"); return }
                runOnMainThread {
                    glassesEventListeners.forEach { it.onWearingStatusChanged(wearing) }
                }
            }
        })

        // This class registers only the callback matching the session type, so CUSTOM_VIEW
        // sessions get no custom command results from it and CUSTOM_APP sessions get no view
        // events.
        when (config.sessionType) {
            SessionType.CUSTOM_VIEW -> {
                linkClient.setCXRCustomViewCbk(createCustomViewCallback())
            }
            SessionType.CUSTOM_APP -> {
                linkClient.setCXRCustomCmdCbk(createCustomCmdCallback())
            }
            else -> {}
        }
    }

    /**
     * stateProvider reads the live StateFlow value on every call, so the broker's checks follow
     * each transition without being notified.
     */
    private val capabilityBroker = CapabilityBroker(
        config = config,
        linkClient = linkClient,
        stateProvider = { _stateFlow.value },
        logTag = TAG
    )

    /**
     * Receives app events for a CUSTOM_APP session started through appStart. Listener notification
     * and termination are posted separately. The state read that chooses termination happens on
     * the calling thread, and terminateSession checks again on the main thread.
     */
    private fun createGlassAppCallback(): IGlassAppCbk = object : IGlassAppCbk {
        override fun onGlassAppResume(resume: Boolean) {
            Log.i(TAG, "v1: onGlassAppResume=$resume (currentState=${_stateFlow.value})")
            runOnMainThread {
            if (resume) {
                glassesEventListeners.forEach { it.onGlassesAppResumed() }
            } else {
                glassesEventListeners.forEach { it.onGlassesAppPaused() }
            }
            }
            if (!resume) {
                when (_stateFlow.value) {
                    SessionState.Started, SessionState.Paused -> {
                        Log.i(TAG, "onGlassAppResume(false): state=${_stateFlow.value} → Terminating (GLASSES_APP_EXIT)")
                        runOnMainThread { terminateSession(TerminatingReason.GLASSES_APP_EXIT) }
                    }
                    SessionState.Terminating -> {
                        Log.i(TAG, "onGlassAppResume(false): already Terminating, no-op")
                    }
                    else -> {
                        Log.w(TAG, "onGlassAppResume(false): unexpected state=${_stateFlow.value}, no-op")
                    }
                }
            }
        }

        override fun onInstallAppResult(success: Boolean) {
            Log.i(TAG, "v1: onInstallAppResult=$success")
        }

        // Completes a CUSTOM_APP connect. Success reports onConnectResult(true), moves to Started
        // and raises onSessionStarted; failure reports SCENE_OPEN_FAILED and closes with
        // CONNECT_FAILED.
        override fun onOpenAppResult(success: Boolean) {
            Log.i(TAG, "v1: onOpenAppResult=$success → ${if (success) "Started" else "failed"}")
            if (destroyed) { Log.d(TAG, "v1:onOpenAppResult: destroyed, ignoring"); return }
            runOnMainThread {
                if (success) {
                    lifecycleCallbacks.forEach { it.onConnectResult(true, null) }
                    setState(SessionState.Started)
                    lifecycleCallbacks.forEach { it.onSessionStarted() }
                } else {
                    lifecycleCallbacks.forEach { it.onConnectResult(false, SessionErrorCode.SCENE_OPEN_FAILED) }
                    setState(SessionState.Idle)
                    lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
                }
            }
        }

        override fun onQueryAppResult(installed: Boolean) {
            Log.i(TAG, "v1: onQueryAppResult=$installed")
        }

        override fun onStopAppResult(success: Boolean) {
            Log.i(TAG, "v1: onStopAppResult=$success")
        }

        override fun onUnInstallAppResult(success: Boolean) {
            Log.i(TAG, "v1: onUnInstallAppResult=$success")
        }
    }

    /**
     * Drives install-then-start for CUSTOM_APP. The query result either starts the app, fails with
     * GLASSES_APP_NOT_FOUND when no APK path is configured, or uploads the APK with this same
     * object as callback. The install result then returns to onInstallAppResult, where success
     * starts the app and failure ends with GLASSES_APP_INSTALL_FAILED. Resume, open and stop
     * results are forwarded to glassAppCallback.
     */
    private fun createInstallChainCallback(activityName: String): IGlassAppCbk {
        // A null path becomes empty, which counts as blank below.
        val apkPath = config.glassesApkPath ?: ""
        return object : IGlassAppCbk {
            override fun onGlassAppResume(resume: Boolean) {
                glassAppCallback.onGlassAppResume(resume)
            }

            override fun onInstallAppResult(success: Boolean) {
                Log.i(TAG, "v1: onInstallAppResult=$success (install chain)")
                // Results that arrive after an abort or close has cleared installInProgress are
                // ignored.
                if (destroyed || !installInProgress) {
                    Log.w(TAG, "v1:onInstallAppResult: destroyed=$destroyed installInProgress=$installInProgress, ignoring")
                    return
                }
                runOnMainThread {
                    installInProgress = false
                    if (success) {
                        Log.i(TAG, "APK 安装成功，启动 App")
                        linkClient.appStart(activityName, interruptAiWake, glassAppCallback)
                    } else {
                        Log.e(TAG, "APK 安装失败")
                        failConnect(SessionErrorCode.GLASSES_APP_INSTALL_FAILED)
                    }
                }
            }

            override fun onOpenAppResult(success: Boolean) {
                glassAppCallback.onOpenAppResult(success)
            }

            override fun onQueryAppResult(installed: Boolean) {
                Log.i(TAG, "v1: onQueryAppResult=$installed (install chain)")
                if (destroyed || !installInProgress) {
                    Log.w(TAG, "v1:onQueryAppResult: destroyed=$destroyed installInProgress=$installInProgress, ignoring")
                    return
                }
                runOnMainThread {
                    if (installed) {
                        Log.i(TAG, "APK 已安装，跳过上传，直接启动 App")
                        // Cleared before starting the app so any further query or install result
                        // is ignored.
                        installInProgress = false
                        linkClient.appStart(activityName, interruptAiWake, glassAppCallback)
                    } else if (apkPath.isBlank()) {
                        Log.e(TAG, "APK 未安装且 glassesApkPath 为空")
                        failConnect(SessionErrorCode.GLASSES_APP_NOT_FOUND)
                    } else {
                        Log.i(TAG, "APK 未安装，开始上传安装: $apkPath")
                        linkClient.appUploadAndInstall(apkPath, this)
                    }
                }
            }

            override fun onStopAppResult(success: Boolean) {
                glassAppCallback.onStopAppResult(success)
            }

            override fun onUnInstallAppResult(success: Boolean) { }
        }
    }

    /**
     * Shared failure path for the install chain: it reports the code, moves to Idle with
     * CONNECT_FAILED and disconnects. It leaves destroyed false, so it is a no-op only after close
     * or grace expiry.
     */
    private fun failConnect(code: SessionErrorCode) {
        if (destroyed) {
            Log.w(TAG, "failConnect: already destroyed, ignoring ($code)")
            return
        }
        installInProgress = false
        pendingAction = null
        runOnMainThread {
            lifecycleCallbacks.forEach { it.onConnectResult(false, code) }
            setState(SessionState.Idle)
            lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
        }
        linkClient.disconnect()
    }

    /**
     * Reacts to loss of the service binding. Idle and Terminating ignore it. Starting becomes a
     * CONNECT_FAILED connect result and Idle, aborting any install. Started or Paused enter
     * Terminating with LINK_CHAIN_TORN and start the grace timer, which will close with
     * CHAIN_TORN.
     */
    private fun handleAidlDisconnected() {
        val current = _stateFlow.value
        if (current == SessionState.Idle || current == SessionState.Terminating) {
            Log.d(TAG, "handleAidlDisconnected: state=$current, ignoring")
            return
        }
        Log.w(TAG, "handleAidlDisconnected: AIDL base collapsed, CHAIN_TORN (was $current)")
        pendingAction = null
        // Cancels the connect timeout and anything else queued on mainHandler before either branch
        // reports.
        mainHandler.removeCallbacksAndMessages(null)
        if (current == SessionState.Starting) {
            if (installInProgress) {
                Log.w(TAG, "abortPendingInstall: cancelling in-progress install")
                installInProgress = false
                pendingAction = null
                // Replaces the install chain as the link's glass-app callback with an
                // InstallTombstoneCallback.
                linkClient.setCXRGlassAppCbk(InstallTombstoneCallback())
            }
            lifecycleCallbacks.forEach {
                it.onConnectResult(false, SessionErrorCode.CONNECT_FAILED)
            }
            setState(SessionState.Idle)
            lifecycleCallbacks.forEach {
                it.onSessionClosed(CloseReason.CONNECT_FAILED)
            }
        } else {
            closeReason = CloseReason.CHAIN_TORN
            setState(SessionState.Terminating)
            lifecycleCallbacks.forEach {
                it.onSessionTerminating(
                    TerminatingReason.LINK_CHAIN_TORN,
                    config.terminatingGracePeriodMs
                )
            }
            scheduleGracePeriod()
        }
    }

    /**
     * Bluetooth loss pauses a Started session. It fails a Starting one with BT_NOT_CONNECTED,
     * aborting any install and disconnecting the link. Paused, Terminating and Idle ignore it.
     */
    private fun handleBtDisconnected() {
        when (_stateFlow.value) {
            SessionState.Started -> {
                Log.i(TAG, "BT 断开 → Paused")
                setState(SessionState.Paused)
                lifecycleCallbacks.forEach { it.onSessionPaused(PausedReason.BT_DISCONNECTED) }
            }
            SessionState.Starting -> {
                pendingAction = null
                if (installInProgress) {
                    Log.w(TAG, "abortPendingInstall: cancelling in-progress install")
                    installInProgress = false
                    pendingAction = null
                    linkClient.setCXRGlassAppCbk(InstallTombstoneCallback())
                }
                lifecycleCallbacks.forEach {
                    it.onConnectResult(false, SessionErrorCode.BT_NOT_CONNECTED)
                }
                setState(SessionState.Idle)
                lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
                linkClient.disconnect()
            }
            SessionState.Paused -> {
                Log.d(TAG, "BT 断开: 已在 Paused，忽略")
            }
            SessionState.Terminating -> {
                Log.d(TAG, "BT 断开: 已在 Terminating，忽略")
            }
            SessionState.Idle -> {
                Log.d(TAG, "BT 断开: 已在 Idle，忽略")
            }
        }
    }

    /**
     * Only Paused is resumed, whatever caused the pause, so Bluetooth coming back also ends an
     * AI_ASSIST pause.
     */
    private fun handleBtRecovered() {
        if (_stateFlow.value != SessionState.Paused) {
            Log.d(TAG, "BT 恢复: 当前状态=${_stateFlow.value}，非 Paused，忽略")
            return
        }
        Log.i(TAG, "BT 恢复: Paused → Started")
        setState(SessionState.Started)
        lifecycleCallbacks.forEach { it.onSessionResumed() }
    }

    /**
     * Enters Terminating at most once; a second call while Terminating or Idle returns at once.
     * LINK_CHAIN_TORN maps to CHAIN_TORN and every other reason to GLASSES_EXIT. That value must
     * be set before scheduleGracePeriod, which captures it.
     */
    private fun terminateSession(reason: TerminatingReason) {
        if (_stateFlow.value == SessionState.Terminating || _stateFlow.value == SessionState.Idle) {
            Log.w(TAG, "terminateSession: already ${_stateFlow.value}, ignoring (${reason.name})")
            return
        }
        closeReason = when (reason) {
            TerminatingReason.LINK_CHAIN_TORN -> CloseReason.CHAIN_TORN
            else -> CloseReason.GLASSES_EXIT
        }
        Log.w(TAG, "terminateSession: ${reason.name}")
        setState(SessionState.Terminating)
        lifecycleCallbacks.forEach {
            it.onSessionTerminating(reason, config.terminatingGracePeriodMs)
        }
        scheduleGracePeriod()
    }

    /**
     * Handles custom view events for a CUSTOM_VIEW session. Opened completes connect like a
     * successful app open, and closed from Started or Paused starts termination with
     * GLASSES_APP_EXIT; icons-sent and error are only logged.
     */
    fun createCustomViewCallback() = object : ICustomViewCbk {
        override fun onCustomViewClosed() {
            Log.i(TAG, "v1: onCustomViewClosed state=${_stateFlow.value}")
            if (destroyed) { Log.d(TAG, "v1:onCustomViewClosed: destroyed, ignoring"); return }
            runOnMainThread {
                when (_stateFlow.value) {
                    SessionState.Started, SessionState.Paused -> {
                        Log.i(TAG, "v1:onCustomViewClosed → Terminating (GLASSES_APP_EXIT)")
                        terminateSession(TerminatingReason.GLASSES_APP_EXIT)
                    }
                    else -> Log.w(TAG, "v1:onCustomViewClosed SKIP: unexpected state=${_stateFlow.value}")
                }
            }
        }

        override fun onCustomViewIconsSent() {
            Log.i(TAG, "v1: onCustomViewIconsSent")
        }

        override fun onCustomViewError(errorCode: Int, errorMessage: String?) {
            Log.e(TAG, "v1: onCustomViewError code=$errorCode msg=$errorMessage")
        }

        override fun onCustomViewOpened() {
            Log.i(TAG, "v1: onCustomViewOpened → Started")
            if (destroyed) { Log.d(TAG, "v1:onCustomViewOpened: destroyed, ignoring"); return }
            runOnMainThread {
                lifecycleCallbacks.forEach { it.onConnectResult(true, null) }
                setState(SessionState.Started)
                lifecycleCallbacks.forEach { it.onSessionStarted() }
            }
        }

        override fun onCustomViewUpdated() {
        }
    }

    /**
     * Ends the session immediately. Install abort, pending action and handler clearing run first,
     * which also cancels any connect timeout and grace timer. An Idle session returns there
     * without setting destroyed or notifying the manager. Otherwise the remote view or app is
     * stopped and the link disconnected; the reason is GLASSES_EXIT when closing during
     * Terminating and USER_CLOSED otherwise.
     */
    @Throws(RemoteException::class)
    override fun close() {
        if (destroyed) { Log.w(TAG, "close: already destroyed, no-op"); return }
        if (installInProgress) {
            Log.w(TAG, "close: aborting in-progress install")
            installInProgress = false
            linkClient.setCXRGlassAppCbk(InstallTombstoneCallback())
        }
        pendingAction = null
        mainHandler.removeCallbacksAndMessages(null)
        graceRunnable = null
        val prevState = _stateFlow.value
        Log.i(TAG, "close() state=$prevState")
        if (prevState == SessionState.Idle) {
            Log.i(TAG, "close: state=Idle, no-op")
            return
        }
        Log.i(TAG, "close: calling customViewClose/stop")
        when (config.sessionType) {
            SessionType.CUSTOM_VIEW -> {
                linkClient.customViewClose()
            }
            SessionType.CUSTOM_APP -> {
                // The stop callback only logs; close does not wait for it before disconnecting.
                linkClient.appStop(object : IGlassAppCbk {
                    override fun onGlassAppResume(resume: Boolean) {}
                    override fun onInstallAppResult(success: Boolean) {}
                    override fun onOpenAppResult(success: Boolean) {}
                    override fun onQueryAppResult(installed: Boolean) {}
                    override fun onStopAppResult(success: Boolean) {
                        Log.i(TAG, "appStop result=$success")
                    }
                    override fun onUnInstallAppResult(success: Boolean) {}
                })
            }
            else -> {}
        }
        linkClient.disconnect()
        Log.i(TAG, "close: linkClient.disconnect() called")
        val reason = when (prevState) {
            SessionState.Terminating -> CloseReason.GLASSES_EXIT
            else -> CloseReason.USER_CLOSED
        }
        runOnMainThread {
            setState(SessionState.Idle)
            lifecycleCallbacks.forEach { it.onSessionClosed(reason) }
        }
        // Set after the Idle notification is dispatched or posted. When posted from a background
        // thread, listeners run after destroyed is already true.
        destroyed = true
        Log.i(TAG, "close: COMPLETE destroyed=true reason=$reason lifecycleCbs notified")
        managerRef?.onSessionClosed()
    }

    /**
     * Works once, on a fresh session. It configures the link session, registers audio and image
     * callbacks, applies the AI wake policy and binds with the token, then arms the timeout and
     * stores the open action. Failures are reported through onConnectResult and onSessionClosed
     * with the session moved to Idle; only a closed session throws.
     */
    override fun connect(token: String) {
        if (destroyed) throw IllegalStateException("CxrSession 已关闭，不可再使用")

        if (connecting) {
            Log.w(TAG, "connect() 已在执行中，忽略重复调用")
            return
        }
        connecting = true
        try {
        Log.i(TAG, "connect() state=${_stateFlow.value}")

        // Any state but Starting is rejected with OPERATION_IN_PROGRESS and reported as closed,
        // for example after an earlier failed connect left the session Idle.
        if (_stateFlow.value != SessionState.Starting) {
            Log.w(TAG, "connect: 状态检查失败 state=${_stateFlow.value}, expected=Starting")
            runOnMainThread {
                lifecycleCallbacks.forEach { it.onConnectResult(false, SessionErrorCode.OPERATION_IN_PROGRESS) }
                setState(SessionState.Idle)
                lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
            }
            return
        }

        val type = when (config.sessionType) {
            SessionType.CUSTOM_VIEW -> CxrDefs.CXRSessionType.CUSTOMVIEW
            SessionType.CUSTOM_APP -> CxrDefs.CXRSessionType.CUSTOMAPP
        }
        val session = CxrDefs.CXRSession(type, config.glassesPackageName)
        val configResult = linkClient.configCXRSession(session)
        Log.i(TAG, "connect: configCXRSession type=$type pkg=${config.glassesPackageName} result=$configResult")

        linkClient.setCXRAudioCbk(object : IAudioStreamCbk {
            override fun onAudioReceived(audioData: ByteArray, offset: Int, size: Int) {
                if (destroyed) { Log.d(TAG, "v1:onAudioReceived: destroyed, ignoring"); return }
                // A new array is made only when the reported slice is not the whole buffer. Offset
                // 0 with size equal to the buffer length hands the link's array straight to every
                // callback, while offset 4 and size 320 yield a fresh 320-byte array.
                val copy = if (offset != 0 || size != audioData.size) {
                    audioData.copyOfRange(offset, offset + size)
                } else {
                    audioData
                }
                for (cb in audioCallbacks) {
                    cb.onAudioReceived(copy)
                }
            }

            override fun onAudioStreamStateChanged(isStreaming: Boolean) {
                Log.i(TAG, "v1: audioStreamState=$isStreaming")
                for (cb in audioCallbacks) {
                    cb.onAudioStreamStateChanged(isStreaming)
                }
            }

            override fun onAudioError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "v1: onAudioError code=$errorCode msg=$errorMessage")
                if (destroyed) { Log.d(TAG, "v1:onAudioError: destroyed, ignoring"); return }
                for (cb in audioCallbacks) {
                    cb.onAudioError(errorCode, errorMessage)
                }
            }
        })

        linkClient.setCXRImageCbk(object : IImageStreamCbk {
            override fun onImageReceived(bytes: ByteArray?) {
                if (destroyed) { Log.d(TAG, "v1:onImageReceived: destroyed, ignoring"); return }
                // Null frames are dropped without notifying image callbacks.
                bytes?.let { raw ->
                    for (cb in imageCallbacks) {
                        cb.onImageReceived(raw)
                    }
                }
            }

            override fun onImageError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "v1: onImageError code=$errorCode msg=$errorMessage")
                if (destroyed) { Log.d(TAG, "v1:onImageError: destroyed, ignoring"); return }
                for (cb in imageCallbacks) {
                    // Callbacks get GLASSES_CAMERA_ERROR as the session code plus the link's raw
                    // code and message.
                    cb.onImageError(SessionErrorCode.GLASSES_CAMERA_ERROR, errorCode, errorMessage)
                }
            }
        })

        // Modes other than these two leave interruptAiWake at its current value and send nothing
        // to the link.
        when (config.aiInterceptMode) {
            AiInterceptMode.ALLOW_WITH_PAUSE -> {
                interruptAiWake = false
                val ok = linkClient.setInterruptAiWake(false)
                Log.i(TAG, "connect: setInterruptAiWake(false) result=$ok")
                Log.i(TAG, "AI 策略: ALLOW_WITH_PAUSE (interruptAiWake=false)")
            }
            @Suppress("DEPRECATION")
            AiInterceptMode.BLOCK_AI -> {
                interruptAiWake = true
                val ok = linkClient.setInterruptAiWake(true)
                Log.i(TAG, "connect: setInterruptAiWake(true) result=$ok")
                Log.w(TAG, "AI 策略: BLOCK_AI (deprecated, 仅通知 onAiWake，不改变会话状态)")
            }
            else -> { }
        }

        // If binding fails, the failure is reported at once and no timeout or action is set up.
        val connected = linkClient.connect(token)
        if (!connected) {
            Log.e(TAG, "connect: bindService 失败")
            runOnMainThread {
                lifecycleCallbacks.forEach { it.onConnectResult(false, SessionErrorCode.CONNECT_FAILED) }
                setState(SessionState.Idle)
                lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
            }
            return
        }
        Log.i(TAG, "connect: bindService 成功, token.len=${token.length}")

        // The timeout is armed only after a successful bind; onCXRLConnected(true) cancels it by
        // clearing the handler.
        mainHandler.postDelayed({ connectTimeout() }, config.timeouts.connectTimeoutMs)

        // The action is built now from config but runs later inside onCXRLConnected(true).
        val action: () -> Unit = when (config.sessionType) {
            SessionType.CUSTOM_VIEW -> {
                // Missing view data opens the view with an empty string. Icons are uploaded first,
                // and only when non-blank.
                val viewData = config.viewData ?: ""
                val viewIconData = config.viewIconData
                ({
                    if (!viewIconData.isNullOrBlank()) {
                        Log.i(TAG, "connect: 上传 CustomView icons, iconDataLen=${viewIconData.length}")
                        val ok = linkClient.customViewSetIcons(viewIconData)
                        Log.i(TAG, "connect: customViewSetIcons result=$ok")
                    } else {
                        Log.i(TAG, "connect: 跳过 CustomView icons 上传，viewIconData 为空")
                    }
                    Log.i(TAG, "connect: 打开 CustomView, viewDataLen=${viewData.length}")
                    linkClient.customViewOpen(viewData)
                })
            }
            SessionType.CUSTOM_APP -> {
                val activityName = config.glassesActivityName.orEmpty()
                // A blank activity fails before any action is stored; the timeout already posted
                // finds the session Idle and does nothing.
                if (activityName.isBlank()) {
                    Log.e(TAG, "connect: CUSTOM_APP 缺少 glassesActivityName")
                    runOnMainThread {
                        lifecycleCallbacks.forEach { it.onConnectResult(false, SessionErrorCode.INVALID_ARGUMENT) }
                        setState(SessionState.Idle)
                        lifecycleCallbacks.forEach { it.onSessionClosed(CloseReason.CONNECT_FAILED) }
                    }
                    linkClient.disconnect()
                    return
                }
                val apkPath = config.glassesApkPath
                ({
                    if (apkPath.isNullOrBlank()) {
                        Log.i(TAG, "connect: 启动 App activity=$activityName (无 APK 安装)")
                        linkClient.appStart(activityName, interruptAiWake, glassAppCallback)
                    } else {
                        Log.i(TAG, "connect: 查询 App 安装状态 pkg=${config.glassesPackageName}")
                        // installInProgress is raised and the handler cleared before the query, so
                        // the connect timeout no longer applies while the install chain runs.
                        installInProgress = true
                        mainHandler.removeCallbacksAndMessages(null)
                        linkClient.appIsInstalled(createInstallChainCallback(activityName))
                    }
                })
            }
            else -> return
        }
        // Stored only on paths that did not return early; the finally below resets connecting on
        // every exit, including exceptions.
        pendingAction = action

        } finally {
            connecting = false
        }
    }

    /**
     * Runs inline on the main thread and posts otherwise. Posted work runs after whatever the
     * caller does next, so code that follows a call here, such as linkClient.disconnect(), can run
     * before the queued notifications.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Runs on the main thread when the grace timer fires. It closes only a session that is still
     * Terminating and not destroyed, using the reason captured when the timer was scheduled, then
     * marks the session destroyed and notifies the manager.
     */
    private fun graceExpired(reason: CloseReason) {
        if (_stateFlow.value == SessionState.Terminating && !destroyed) {
            Log.i(TAG, "gracePeriod 到期，自动断连")
            linkClient.disconnect()
            setState(SessionState.Idle)
            lifecycleCallbacks.forEach { it.onSessionClosed(reason) }
            destroyed = true
            managerRef?.onSessionClosed()
        }
    }

    /**
     * MutableStateFlow ignores assignment of an equal value, so collectors of stateFlow see no
     * emission for a same-state set, though the transition is still logged.
     */
    private fun setState(s: SessionState) {
        Log.i(TAG, "State: ${_stateFlow.value} -> $s")
        _stateFlow.value = s
    }

    override val state: SessionState get() = _stateFlow.value

    /**
     * Asks the link directly, independent of session state.
     */
    fun isGlassesBtConnected(): Boolean {
        return linkClient.isGlassBtConnected()
    }

    /**
     * Converts the cached device report on each call; when it is null, the broker triggers a fetch
     * and answers DATA_NOT_READY.
     */
    override fun queryGlassesInfo(): SessionResult<GlassesInfo> {
        return capabilityBroker.queryGlassesInfo(glassInfo?.toGlassesInfo())
    }

    override fun setGlassBrightness(level: Int): SessionResult<Unit> {
        return capabilityBroker.setGlassBrightness(level)
    }

    override fun setGlassVolume(level: Int): SessionResult<Unit> {
        return capabilityBroker.setGlassVolume(level)
    }

    override fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): SessionResult<Unit> {
        return capabilityBroker.sendCustomCmd(cmd, payload, stream)
    }

    override fun customViewUpdate(updateJson: String): SessionResult<Unit> {
        return capabilityBroker.customViewUpdate(updateJson)
    }

    override fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit> {
        return capabilityBroker.takePhoto(width, height, quality)
    }

    override fun startAudioStream(): SessionResult<Unit> {
        return capabilityBroker.startAudioStream()
    }

    override fun stopAudioStream(): SessionResult<Unit> {
        return capabilityBroker.stopAudioStream()
    }

    /**
     * Adding the same callback twice delivers each event to it twice, since the list keeps
     * duplicates.
     */
    override fun addAudioCallback(callback: IAudioCallback) {
        audioCallbacks.add(callback)
    }

    override fun removeAudioCallback(callback: IAudioCallback) {
        audioCallbacks.remove(callback)
    }

    override fun addImageCallback(callback: IImageCallback) {
        imageCallbacks.add(callback)
    }

    override fun removeImageCallback(callback: IImageCallback) {
        imageCallbacks.remove(callback)
    }

    override fun addCustomCmdCallback(callback: ICustomCmdSessionCallback) {
        customCmdCallbacks.add(callback)
    }

    override fun removeCustomCmdCallback(callback: ICustomCmdSessionCallback) {
        customCmdCallbacks.remove(callback)
    }

    override fun addGlassesEventListener(listener: IGlassesEventListener) {
        glassesEventListeners.add(listener)
    }

    override fun removeGlassesEventListener(listener: IGlassesEventListener) {
        glassesEventListeners.remove(listener)
    }

    override fun addLifecycleCallback(callback: ISessionLifecycleCbk) {
        lifecycleCallbacks.add(callback)
    }

    override fun removeLifecycleCallback(callback: ISessionLifecycleCbk) {
        lifecycleCallbacks.remove(callback)
    }

    /**
     * Registered only for CUSTOM_APP sessions. A null command name reaches listeners as an empty
     * string, and the payload is passed through as is.
     */
    fun createCustomCmdCallback(): ICustomCmdCbk = object : ICustomCmdCbk {
        override fun onCustomCmdResult(cmd: String?, payload: ByteArray?) {
            if (destroyed) { Log.d(TAG, "v1:onCustomCmdResult: destroyed, ignoring"); return }
            customCmdCallbacks.forEach { it.onCustomCmdResult(cmd ?: "", payload) }
        }
    }

    /**
     * Keeps an already armed timer while Terminating, so a later terminate request does not extend
     * the deadline. Otherwise any older task is removed and a new one posted: with
     * terminatingGracePeriodMs of 5000, graceExpired runs 5000 ms after this call with the
     * closeReason held now.
     */
    private fun scheduleGracePeriod() {
        if (destroyed) { Log.d(TAG, "scheduleGracePeriod: destroyed, skipping"); return }
        if (graceRunnable != null && _stateFlow.value == SessionState.Terminating) {
            Log.d(TAG, "scheduleGracePeriod: already scheduled, not resetting")
            return
        }
        graceRunnable?.let { mainHandler.removeCallbacks(it) }
        Log.i(TAG, "scheduleGracePeriod: ${config.terminatingGracePeriodMs}ms, state=${_stateFlow.value}")
        val reason = closeReason
        graceRunnable = Runnable { graceExpired(reason) }
        mainHandler.postDelayed(graceRunnable!!, config.terminatingGracePeriodMs)
    }
}

// GlassInfo 未提供的字段填固定值
internal fun GlassInfo.toGlassesInfo(): GlassesInfo =
    GlassesInfo(systemVersion ?: "unknown", batteryLevel, 0L, ischarging, 640, 480, screenOn)
