/*
 * Binds to a media stream service through IMediaStreamService so an app can drive the glasses
 * device. connect() binds with an auth token, and onServiceConnected stores the binder, reports
 * the SDK version and registers six binder callback stubs. Those stubs forward service events to
 * the listeners passed to the setCXR...Cbk methods, and several of them also update the shared
 * sessionState and report the change to the optional session listener. Public calls are gated by a
 * session type that configCXRSession sets once, and some also by AuthorizationHelper permissions.
 * The expected order is setCXRLinkCbk, connect, configCXRSession, then feature calls; disconnect
 * clears the binding and the session type.
 */
package com.qualerix.sprite.aiapp.externalapp.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log
import com.google.gson.Gson
import com.qualerix.cxr.Caps
import com.qualerix.cxr.link.callbacks.IAudioStreamCbk
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.callbacks.ICXRSessionCbk
import com.qualerix.cxr.link.callbacks.ICustomCmdCbk
import com.qualerix.cxr.link.callbacks.ICustomViewCbk
import com.qualerix.cxr.link.callbacks.IGlassAppCbk
import com.qualerix.cxr.link.callbacks.IImageStreamCbk
import com.qualerix.cxr.link.utils.CxrDefs.CXRSession
import com.qualerix.cxr.link.utils.CxrDefs.CXRSessionReason
import com.qualerix.cxr.link.utils.CxrDefs.CXRSessionState
import com.qualerix.cxr.link.utils.CxrDefs.CXRSessionType
import com.qualerix.cxr.link.utils.GlassInfo
import com.qualerix.sprite.aiapp.externalapp.IAiEventCallback
import com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback
import com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback
import com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback
import com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback
import com.qualerix.sprite.aiapp.externalapp.IMediaStreamService
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import java.io.File

/**
 * 外部应用集成客户端
 *
 * 封装与 AIAPP Service 的交互，供第三方 APP 直接调用。
 *
 * 使用方式：
 * 1. 获取鉴权 Token
 * 2. 建立连接：
 *    val connected = client.connect(authToken)
 */
class ExternalAppClient(private val context: Context) {

    /**
     * Null until onServiceConnected and again after disconnect or a lost connection. Public calls
     * read it into a local or use safe calls, so an unbound client fails locally instead of
     * calling the service.
     */
    private var mediaStreamService: IMediaStreamService? = null
    /**
     * True only between onServiceConnected and disconnect/onServiceDisconnected. disconnect checks
     * it so unbindService is only called while a binding is recorded.
     */
    private var bound = false

    // ========== 回调接口 ==========
    private lateinit var cxrlCbk: ICXRLinkCbk
    /**
     * An interface for indicating the status of CXRSession
     */
    private var sessionCbk: ICXRSessionCbk? = null
    /**
     * setCXRAudioCbk sets this only after a session type is configured. audioCallback forwards
     * with a non-null assertion, so it must be set before audio events arrive. imageCbk,
     * customCmdCbk and glassAppCbk are forwarded with safe calls, so their events are dropped
     * while they are unset.
     */
    private var audioCbk: IAudioStreamCbk? = null
    private var imageCbk: IImageStreamCbk? = null
    private var customCmdCbk: ICustomCmdCbk? = null
    private var customViewCbk: ICustomViewCbk? = null
    private var glassAppCbk: IGlassAppCbk? = null

    /**
     * Command names reserved for the service. Both sendCustomCmd overloads reject them by exact,
     * case-sensitive match: "Dev" returns -1, while "dev" is sent.
     */
    private val customCmdNames: Array<String> = arrayOf(
        "Dev", "Med", "Ota", "Ai", "Ntf", "Nav",
        "Sys", "ARTC", "Trans", "Pay", "Settings",
        "Custom_View", "Schedule", "Memo"
    )

    /**
     * 当前场景包含上述关键字时断开 session 上报
     */
    private val sceneKeywords :Array<String> = arrayOf(
        "audioRecordRunning",
        "brightnessRunning",
        "navigationRunning",
        "notesRunning",
        "phoneCallRunning",
        "translateRunning",
        "videoRecordRunning",
        "wordTipsRunning",
        "paymentRunning",
        "cityGuideRunning",
        "otaRunning",
        "liveBroadcastRunning",
        "accessibilityRunning",
        "cameraPageRunning"
    )

    /**
     * Stays NONE until configCXRSession accepts a session. checkSessionType compares against it,
     * and both disconnect paths reset it to NONE.
     */
    private var sessionType : CXRSessionType = CXRSessionType.NONE
    // SessionType 是否已配置
    private var sessionTypeSet : Boolean = false
    // App獨立 package
    private var glassAppPackage = ""


    /**
     * Written by the callback stubs and the disconnect paths as the link and glasses change. The
     * only reader is getCXRSessionState, and it is not pushed anywhere except alongside the
     * matching sessionCbk call.
     */
    private var sessionState : CXRSessionState = CXRSessionState.SessionUnavailable

    // 上一次上报的眼镜设备信息，屏幕由亮变灭时上报 SESSION_SCREEN_OFF
    private var glassInfo : GlassInfo? = GlassInfo()

    /**
     * 设备状态回调 - 监听设备连接和状态变化
     */
    private val glassStatusCallback = object : IDeviceStatusCallback.Stub() {
        /**
         * 设备连接状态变化通知
         */
        override fun onDeviceConnectChanged(isConnected: Boolean) {
            Log.i(TAG, "cxrl-- onDeviceBTConnectChanged isCONN:$isConnected")
            // cxrlCbk is lateinit, so setCXRLinkCbk must run before the service delivers any
            // status event, or this access throws.
            cxrlCbk.onGlassBtConnected(isConnected)
        }

        /**
         * 设备信息上报执行结果回调
         */
        override fun onDeviceInfoNotifiy(deviceInfo: String?) {
            Log.i(TAG, "cxrl-- onDeviceInfoNotifiy")
            if(!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)){
                Log.e(TAG,"No GlassPermission DEVICE_MANAGE")
                return
            }
            // A null report is ignored entirely, so glassInfo keeps the last real report.
            deviceInfo?.let {
                // Parses the service's JSON into GlassInfo. The parsed object goes to the link
                // listener first and is then compared with the previous report.
                val info = Gson().fromJson(it, GlassInfo::class.java)
                cxrlCbk.onGlassDeviceInfo(info!!)
                // Pause is reported only on a screen transition from on to off. Two off reports in
                // a row pause once, and an off-to-on change reports nothing here.
                glassInfo?.let { previous->
                    if(previous.screenOn && !info.screenOn){
                        Log.i(TAG, "cxrl--  glassInfo screenOn to off...")
                        sessionState = CXRSessionState.SessionPause
                        sessionCbk?.onSessionPause(CXRSessionReason.SESSION_SCREEN_OFF)
                    }
                }
                // Stored after the comparison so the next report is compared with this one.
                glassInfo = info
            }
        }

        /**
         * 服务端断开连接回调
         */
        override fun onDisconnectByServer() {
            Log.d(TAG, "-cxrl-- onDisconnectByServer")
            // The listener is told the link is down before disconnect() runs. disconnect then
            // reports SESSION_LINK_DISCONNECT to the session listener if still bound.
            cxrlCbk.onCXRLConnected(false)
            disconnect()
        }

        /**
         * 设备佩戴状态变化通知
         * @param isWearing 当前是否佩戴
         */
        override fun onWearingStatusNotify(isWearing: Boolean) {
            Log.i(TAG, "cxrl-- onWearingStatusNotify:$isWearing")
            if(!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)){
                Log.e(TAG,"No GlassPermission DEVICE_MANAGE")
                return
            }
            cxrlCbk.onGlassWearingStatus(isWearing)
        }

        /**
         * 设备当前场景通知
         * @param currentScenes 设备当前场景，包含场景关键字时上报 SESSION_SCENE_TAKEOVER，为 null 或空时忽略
         */
        override fun onCurrentScenesNotify(currentScenes: String?) {
            if (!currentScenes.isNullOrEmpty()) {
                // Matching is case-sensitive and by substring. For example, "x,navigationRunning"
                // matches "navigationRunning" and takes over the session, while
                // "NavigationRunning" is only logged.
                val has = sceneKeywords.any { currentScenes.contains(it, ignoreCase = false) }
                if (has) {
                    Log.i(TAG, "cxrl-- onCurrentScenesNotify SESSION_SCENE_TAKEOVER:$currentScenes")
                    // A scene takeover makes the session unavailable rather than paused. Only
                    // onCustomViewOpened or a successful onOpenAppResult set SessionStart again.
                    sessionState = CXRSessionState.SessionUnavailable
                    sessionCbk?.onSessionUnavailable(CXRSessionReason.SESSION_SCENE_TAKEOVER)
                } else {
                    Log.i(TAG, "cxrl-- ignore onCurrentScenesNotify:$currentScenes")
                }
            } else {
                Log.i(TAG, "cxrl-- onCurrentScenesNotify: isNullOrEmpty ${currentScenes?.length}")
            }
        }
    }

    /**
     * 音频流回调 - 接收实时音频数据
     */
    private val audioCallback = object : IAudioStreamCallback.Stub() {
        /**
         * 音频流出错回调
         */
        override fun onAudioError(errorCode: Int, errorMessage: String?) {
            Log.i(TAG, "cxrl--onAudioError")
            // Forwarded without any state change. Audio does not affect sessionState.
            audioCbk!!.onAudioError(errorCode,errorMessage)
        }

        /**
         * 音频数据接收回调
         */
        override fun onAudioReceived(audioData: ByteArray?, offset: Int, length: Int) {
            audioCbk!!.onAudioReceived(audioData,offset,length)
        }

        /**
         * 音频流状态变化回调
         */
        override fun onAudioStreamStateChanged(isStarted: Boolean) {
            Log.i(TAG, "cxrl--onAudioStreamStateChanged")
            audioCbk!!.onAudioStreamStateChanged(isStarted)
        }
    }

    /**
     * 图像流回调 - 接收眼镜拍摄的图片数据
     */
    private val imageCallback = object : IImageStreamCallback.Stub() {
        /**
         * 图像接收错误回调
         */
        override fun onImageError(errorCode: Int, errorMessage: String?) {
            Log.i(TAG, "cxrl--onImageError")
            // Image events are dropped silently when no image listener was accepted by
            // setCXRImageCbk.
            imageCbk?.onImageError(errorCode,errorMessage)
        }

        /**
         * 图像数据接收回调
         */
        override fun onImageReceived(imageData: ByteArray?) {
            Log.i(TAG, "cxrl--onImageReceived")
            imageCbk?.onImageReceived(imageData)
        }
    }
    /**
     * 自定义视图回调 - 监听自定义视图状态和事件
     */
    private val customViewCallback = object : ICustomViewCallback.Stub() {
        /**
         * 自定义视图错误回调
         */
        override fun onCustomViewError(errorCode: Int, errorMessage: String?) {
            Log.i(TAG, "cxrl--onCustomViewError")
            // Unlike onCustomViewClosed, this and the open and updated handlers have no null guard
            // and need setCXRCustomViewCbk called first.
            customViewCbk!!.onCustomViewError(errorCode,errorMessage)
        }

        /**
         * 自定义视图图标发送完成回调
         */
        override fun onCustomViewIconsSent() {
            Log.i(TAG, "cxrl--onCustomViewIconsSent")
            customViewCbk!!.onCustomViewIconsSent()
        }

        /**
         * 自定义视图已打开回调
         */
        override fun onCustomViewOpened() {
            Log.i(TAG, "cxrl--onCustomViewOpened")
            customViewCbk!!.onCustomViewOpened()
            // An opened custom view counts as a started session. This is the only way a CUSTOMVIEW
            // session reaches SessionStart here.
            sessionState = CXRSessionState.SessionStart
            sessionCbk?.onSessionStart(CXRSessionReason.SESSION_GLASS_READY)
        }

        /**
         * 自定义视图已更新回调
         */
        override fun onCustomViewUpdated() {
            customViewCbk!!.onCustomViewUpdated()
        }

        /**
         * 自定义视图已关闭回调
         */
        override fun onCustomViewClosed() {
            Log.i(TAG, "cxrl-- onCustomViewClosed, iCustomViewCbk=${customViewCbk != null}")
            // When no view listener is set, the close is only logged and sessionState keeps its
            // previous value.
            if (customViewCbk == null) {
                Log.e(TAG, "cxrl-- ABORT: iCustomViewCbk is null")
                return
            }
            customViewCbk!!.onCustomViewClosed()
            // A closed view makes the session unavailable with SESSION_GLASS_IDLE, the same reason
            // as a successful app stop.
            sessionState = CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(CXRSessionReason.SESSION_GLASS_IDLE)
        }

    }
    /**
     * 自定义命令回调 - 接收眼镜端执行的命令结果
     */
    private val customCmdCallback = object : ICustomCmdCallback.Stub() {
        /**
         * 自定义命令执行结果回调
         */
        override fun onCustomCmdResult(cmd: String?, result: ByteArray?) {
            // Results are passed through unchanged. Result bytes are not decoded here.
            customCmdCbk?.onCustomCmdResult(cmd,result)
        }
    }
    /**
     * 眼镜端app状态回调
     */
    private val glassAppCallback = object : IGlassAppCallback.Stub() {
        /**
         * 应用安装结果回调
         */
        override fun onInstallAppResult(success: Boolean) {
            Log.i(TAG, "cxrl--onInstallAppResult:$success")
            glassAppCbk?.onInstallAppResult(success)
        }

        /**
         * 打开应用结果回调
         */
        override fun onOpenAppResult(success: Boolean) {
            Log.i(TAG, "cxrl--onOpenAppResult:$success")
            glassAppCbk?.onOpenAppResult(success)
            // Only a successful open moves the session to SessionStart. A failed open, including
            // the local false reports from appStart, leaves sessionState unchanged.
            if (success) {
                sessionState = CXRSessionState.SessionStart
                sessionCbk?.onSessionStart(CXRSessionReason.SESSION_GLASS_READY)
            }
        }

        /**
         * 查询应用安装状态结果回调
         */
        override fun onQueryAppResult(packageName: String?, isInstalled: Boolean) {
            Log.i(TAG, "cxrl--onQueryAppResult:$packageName , install:$isInstalled")
            // The package name is logged but not forwarded; the listener only receives the
            // installed flag.
            glassAppCbk?.onQueryAppResult(isInstalled)
        }

        /**
         * 停止应用结果回调
         */
        override fun onStopAppResult(success: Boolean) {
            Log.i(TAG, "cxrl--onStopAppResult:$success")
            glassAppCbk?.onStopAppResult(success)
            // A successful stop makes the session unavailable, matching a closed custom view. A
            // failed stop changes nothing.
            if (success) {
                sessionState = CXRSessionState.SessionUnavailable
                sessionCbk?.onSessionUnavailable(CXRSessionReason.SESSION_GLASS_IDLE)
            }
        }

        /**
         * 卸载应用结果回调
         */
        override fun onUnInstallAppResult(success: Boolean) {
            Log.i(TAG, "cxrl--onUnInstallAppResult:$success")
            glassAppCbk?.onUnInstallAppResult(success)
        }

    }
    /**
     * AI事件回调 - 监听AI相关事件
     */
    private val aiEventCallback = object : IAiEventCallback.Stub() {
        /**
         * AI退出回调
         */
        override fun onAiExit() {
            Log.i(TAG, "cxrl--onAiExit")
            // AI exit is only reported to the link listener. The pause set by onAiKeyDown is not
            // undone here.
            cxrlCbk.onGlassAiAssistStop()
        }

        /**
         * AI按键按下回调
         */
        override fun onAiKeyDown() {
            Log.i(TAG, "cxrl--onAiKeyDown")
            cxrlCbk.onGlassAiAssistStart()
            // Pressing the AI key pauses the session with SESSION_AI_START. The next SessionStart
            // comes from an app open or view open event.
            sessionState = CXRSessionState.SessionPause
            sessionCbk?.onSessionPause(CXRSessionReason.SESSION_AI_START)
        }

        /**
         * AI按键抬起回调
         */
        override fun onAiKeyUp() {

        }

        /**
         * AI 唤醒打断状态回调
         */
        override fun onInterruptAiWake(interrupt: Boolean) {
            Log.i(TAG, "cxrl--onInterruptAiWake:$interrupt")
            cxrlCbk.onGlassAiInterrupt(interrupt)
        }

        override fun onGlassAppResumeChange(packageName: String?, className: String?) {
            Log.i(TAG, "cxrl--onGlassAppResumeChange:$packageName")
            // Compares against the package stored by configCXRSession. Before a session is
            // configured glassAppPackage is empty, so every resume is reported as false.
            if( packageName == glassAppPackage){
                glassAppCbk?.onGlassAppResume(true)
            }else {
                glassAppCbk?.onGlassAppResume(false)
                // Only this fixed launcher package also produces onGlassLauncherResume. Any other
                // foreign package just reports a false resume.
                if (packageName == "com.qualerix.os.sprite.launcher") {
                    Log.i(TAG, "cxrl-- Glass Launcher resume, notifying")
                    cxrlCbk.onGlassLauncherResume()
                }
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onBindingDied(name: ComponentName?) {
            Log.w(TAG, "-cxrl-- onBindingDied")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Stored, and bound set, before sendSdkVersion runs, because sendSdkVersion returns
            // early while mediaStreamService is null.
            mediaStreamService = IMediaStreamService.Stub.asInterface(service)
            bound = true
            Log.d(TAG, "-cxrl-- onServiceConnected from client ver $SDK_VERSION")


            // SDK_VERSION is text, so it is parsed here. "112" is sent as 112.
            sendSdkVersion(SDK_VERSION.toInt())

            // 注册设备状态回调
            try {
                // Each registration has its own try so one failing remote call does not skip the
                // rest. A null service yields false and is only logged.
                val result = mediaStreamService?.registerDeviceStatusCallback(glassStatusCallback) ?: false
                Log.d(TAG, "cxrl--注册设备蓝牙状态回调---:$result")
            } catch (e: RemoteException) {
                Log.e(TAG, "cxrl--注册设备蓝牙状态回调失败", e)
            }
            // 注册音频流回调
            try {
                val result = mediaStreamService?.registerAudioCallback(audioCallback) ?: false
                Log.d(TAG, "cxrl--注册音频流回调---:$result")
            } catch (e: RemoteException) {
                Log.e(TAG, "cxrl--注册音频流回调失败", e)
            }
            // 注册图像流回调
            try {
                val result = mediaStreamService?.registerImageCallback(imageCallback) ?: false
                Log.d(TAG, "cxrl--注册图像流回调:$result")
            } catch (e: RemoteException) {
                Log.e(TAG, "cxrl--注册图像流回调失败", e)
            }
            // 注册自定义视图回调
            try {
                val result = mediaStreamService?.registerCustomViewCallback(customViewCallback) ?: false
                Log.i(TAG, "registerCustomViewCallback mediaStreamService=${mediaStreamService!=null}, result=$result")
            } catch (e: RemoteException) {
                Log.e(TAG, "registerCustomViewCallback failed", e)
            }
            // 注册自定义命令回调
            try {
                val result = mediaStreamService?.registerCustomCmdCallback(customCmdCallback) ?: false
                Log.d(TAG, "cxrl--注册自定义命令回调---:$result")
            } catch (e: RemoteException) {
                Log.e(TAG, "cxrl--注册自定义命令回调失败", e)
            }
            // 注册registerAiEventCallback
            try
            {
                // Copied to a local so the null check and the call use the same reference. Unlike
                // the other registrations, any Throwable is caught here.
                val boundService = mediaStreamService
                if (boundService == null) {
                    Log.e(TAG,"cxrl -- registerAiEventCallback服务为空")
                } else {
                    boundService.registAiEventCallback(aiEventCallback)
                }
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--注册aiEvent回调失败",e)
            }

            Log.d(TAG, "-cxrl--registerCallback")

            // Reported after all registrations are attempted, so the link listener sees true even
            // if some registrations failed. bound is always true at this point.
            cxrlCbk.onCXRLConnected(bound)
            sessionState = CXRSessionState.SessionAvailable
            sessionCbk?.onSessionAvailable(CXRSessionReason.SESSION_LINK_CONNECT)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Cleared first, so every later use of mediaStreamService in this method sees null.
            mediaStreamService = null
            bound = false
            Log.d(TAG, "-cxrl-- onServiceDisconnected")
            cxrlCbk.onCXRLConnected(bound)
            // Resetting the flag lets configCXRSession accept a new session after the link comes
            // back.
            sessionTypeSet = false
            sessionType = CXRSessionType.NONE

            // 取消注册音频流回调
            try {
                mediaStreamService?.unregisterAudioCallback(audioCallback)
            } catch (e: RemoteException) {
                Log.e(TAG, "un注册音频流回调失败", e)
            }
            // 取消注册图像流回调
            try {
                mediaStreamService?.unregisterImageCallback(imageCallback)
            } catch (e: RemoteException) {
                Log.e(TAG, "un注册图像流回调失败", e)
            }
            // 取消注册自定义视图回调
            try {
                mediaStreamService?.unregisterCustomViewCallback(customViewCallback)
            } catch (e: RemoteException) {
                Log.e(TAG, "取消注册自定义视图回调失败", e)
            }
            // 取消注册自定义命令回调
            try {
                mediaStreamService?.unregisterCustomCmdCallback(customCmdCallback)
            } catch (e: RemoteException) {
                Log.e(TAG, "取消注册自定义命令回调失败", e)
            }
            // 取消注册设备状态回调
            try {
                mediaStreamService?.unregisterDeviceStatusCallback(glassStatusCallback)
            } catch (e: RemoteException) {
                Log.e(TAG, "取消注册设备蓝牙状态回调失败", e)
            }
            // 反注册aiEvent
            try
            {
                val service = mediaStreamService
                if (service == null) {
                    Log.e(TAG,"cxrl -- unregisterAiEventCallback服务为空")
                } else {
                    service.unregistAiEventCallback(aiEventCallback)
                }
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--反注册aiEvent回调失败",e)
            }
            // Link loss always ends with SessionUnavailable and SESSION_LINK_DISCONNECT, the same
            // report disconnect() makes.
            sessionState = CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(CXRSessionReason.SESSION_LINK_DISCONNECT)
        }
    }

    // ==================== 公共 API ====================

    /**
     * 检测应用是否安装
     */
     fun appIsInstalled(cbk: IGlassAppCbk)
    {
        Log.i(TAG, "cxrl--app_isInstalled:$glassAppPackage")

        // The listener is set before the query, so the local failure call below also reaches it.
        setCXRGlassAppCbk(cbk)

        val packageName = glassAppPackage
        val appCallback = glassAppCallback

        val service = mediaStreamService
        // When unbound, the result comes from calling the local stub directly, so the listener
        // receives false synchronously on the calling thread.
        if (service == null) {
            Log.e(TAG,"cxrl -- queryGlassAppInstalled服务为空")
            appCallback.onQueryAppResult(packageName,false)
        } else {
            try {
                service.queryGlassAppInstalled(packageName, appCallback)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--queryGlassAppInstalled",e)
                appCallback.onQueryAppResult(packageName,false)
            }
        }
    }


    /**
     * 开始应用
     */
    fun appStart(activityName:String, cbk: IGlassAppCbk) {
        // Shorthand that never interrupts the AI wake. It goes through the same CUSTOMAPP check as
        // the full overload.
        appStart(activityName, false, cbk)
    }

    /**
     * 停止应用
     */
    fun appStop(cbk: IGlassAppCbk) {
        Log.i(TAG, "cxrl--app_stop")

        // Unlike appStart and appUninstall, stopping has no session type check.
        setCXRGlassAppCbk(cbk)

        val packageName = glassAppPackage
        val appCallback = glassAppCallback
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl -- stopGlassApp服务为空")
            // A local false leaves sessionState unchanged, because onStopAppResult only updates it
            // on success.
            appCallback.onStopAppResult(false)
        } else {
            try {
                service.stopApp(packageName, appCallback)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--stopGlassApp回调失败",e)
                appCallback.onStopAppResult(false)
            }
        }
        // Runs whatever the stop outcome is, clearing any interrupt set by appStart. When unbound
        // it only logs and returns false.
        setInterruptAiWake(false)
    }

    /**
     * 卸载应用
     */
    fun appUninstall(cbk: IGlassAppCbk)
    {
        // Outside a CUSTOMAPP session nothing happens: the listener is not set and no result is
        // reported.
        if (checkSessionType(CXRSessionType.CUSTOMAPP))
        {
            setCXRGlassAppCbk(cbk)

            val packageName = glassAppPackage
            val appCallback = glassAppCallback
            val service = mediaStreamService
            if (service == null) {
                Log.e(TAG,"cxrl -- uninstallApp服务为空")
                appCallback.onUnInstallAppResult(false)
            } else {
                try {
                    service.uninstallApp(packageName, appCallback)
                } catch (e: Throwable) {
                    Log.e(TAG,"cxrl--卸载应用失败",e)
                    appCallback.onUnInstallAppResult(false)
                }
            }
        }
    }

    /**
     * 上传安装APP
     */
    fun appUploadAndInstall(path: String, cbk: IGlassAppCbk){
        Log.i(TAG, "cxrl--uploadAndInstall:$path")
        if (checkSessionType(CXRSessionType.CUSTOMAPP)) {

            setCXRGlassAppCbk(cbk)
            val appCallback = glassAppCallback

            // Checked before the file so a missing service is reported even for a bad path.
            if (mediaStreamService == null) {
                Log.e(TAG,"cxrl -- 服务为空")
                appCallback.onInstallAppResult(false)
                return
            }
            val file = File(path)
            // A directory or missing path is reported as a failed install without contacting the
            // service.
            if (file.isDirectory || !file.exists()) {
                Log.e(TAG,"cxrl -- 不是文件或者文件不存在")
                appCallback.onInstallAppResult(false)
                return
            }
            // Opened read-only, and only the bare file name is sent with the descriptor.
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            try {
                mediaStreamService!!.uploadAndInstallApk(file.name, pfd, appCallback)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--安装失败",e)
                appCallback.onInstallAppResult(false)
            } finally {
                // The local descriptor is closed after the call returns or throws.
                pfd.close()
            }
        }
    }

    /**
     * 配置Session
     */
    fun configCXRSession(session:CXRSession):Boolean{
        Log.i(TAG,"cxrl--try configCXRSession:$session,isSet:$sessionTypeSet")
        // A session type can be set only once per binding. A second call returns false until
        // disconnect or a lost connection clears the flag.
        if(sessionTypeSet){
            Log.w(TAG,"cxrl-- SessionType already set,ignore this request")
            return false
        }
        val t = session.sessionType
        // NONE is rejected without setting the flag, so a valid session can still be configured
        // afterwards.
        if(t == CXRSessionType.NONE){
            Log.e(TAG,"cxrl-- configCXRSession ERROR.")
            return false
        }
        sessionType = t
        sessionTypeSet = true
        val pkg = session.customAppPackageName
        // The string template converts the value to text and stores that. The stored name is used
        // for app install, open, stop, query and resume matching.
        glassAppPackage = "$pkg"
        Log.i(TAG,"cxrl--configCXRSession:$sessionType,isSet:$sessionTypeSet,glassAppPackage: $glassAppPackage ")

        return true
    }
    /**
     * 连接服务
     */
    fun connect(token: String): Boolean {
        Log.i(TAG, "connect by token")

        // An empty token fails before any binding is attempted.
        if (token.isEmpty()) {
            Log.e(TAG, " token empty")
            return false
        }

        // 根据是否连接 HiQualerix 选择服务包名
        val serviceName = if (AuthorizationHelper.isConnectHiQualerix()){
            "com.qualerix.sprite.global.aiapp"
        }else{
            "com.qualerix.sprite.aiapp"
        }

        // Binding failures are returned as false. A true result only means the bind was requested;
        // the link is usable after onServiceConnected.
        return try {
            val intent = Intent("com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE")
            intent.setPackage(serviceName)
            // The token and the caller's own package name travel as intent extras for the service
            // to check.
            intent.putExtra("auth_token", token)
            intent.putExtra("auth_package", context.packageName)
            // BIND_AUTO_CREATE lets the system start the service if it is not running.
            val result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            Log.i(TAG, "连接媒体流服务:$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "连接媒体流服务失败", e)
            false
        }
    }

    /**
     * 发送文本自定义命令
     */
    @Suppress("DEPRECATION")
    @Deprecated("Attention to Caps size,may cause error", level = DeprecationLevel.WARNING)
    fun sendCustomCmd(cmd: String, payload: Caps): Int? {
        Log.i(TAG, "cxrl--sendCustomCmd:$cmd,caps size:${payload.size()}")
        if (!checkSessionType(CXRSessionType.CUSTOMAPP))
        {
            return -1
        }
        return try {
            // Reserved names return -1 even though the session type passed, so -1 does not tell
            // the two rejections apart.
            if (cmd in customCmdNames) {
                Log.e(TAG, "Invalid custom cmd: $cmd")
                -1
            } else {
                // Results are -1 for a wrong session type or a reserved name, null on
                // RemoteException or when unbound, and otherwise the service's return value.
                mediaStreamService?.sendCustomCmd(cmd, payload.serialize())
            }
        } catch (e: RemoteException) {
            Log.e(TAG, "发送自定义命令失败", e)
            null
        }
    }


    /**
     * 开始应用
     */
    fun appStart(activityName: String, interruptAiWake: Boolean, cbk: IGlassAppCbk) {
        Log.i(TAG, "cxrl--app_start:$glassAppPackage,interruptAiWake:$interruptAiWake")
        // Outside a CUSTOMAPP session this returns without setting the listener, reporting a
        // result, or changing the AI wake interrupt.
        if (!checkSessionType(CXRSessionType.CUSTOMAPP)) {
            return
        }

        setCXRGlassAppCbk(cbk)

        val packageName = glassAppPackage
        val appCallback = glassAppCallback
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl -- openApp服务为空")
            appCallback.onOpenAppResult(false)
        } else {
            try {
                service.openApp(packageName, activityName, appCallback)
                Log.i(TAG, "cxrl--openapp sent: $packageName/$activityName")
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--打开应用失败",e)
                appCallback.onOpenAppResult(false)
            }
        }

        // Applied after the open request whether or not it succeeded, and sent only when bound.
        setInterruptAiWake(interruptAiWake)
    }
    /**
     * 为 session 设置回调函数的函数。
     * @cbk Session 的回调函数对象。
     */
    @Deprecated("v2.0 preview — v1.1 SDK 未调用，将在 v1.2 移除")
    fun configCXRSession(session:CXRSession,cbk:ICXRSessionCbk):Boolean {
        Log.i(TAG,"cxrl--try createCXRSession:$session")
        // The session listener is replaced even when the configuration below is rejected.
        sessionCbk = cbk
        return configCXRSession(session)
    }
    /**
     * 发送自定义命令（文本+数据）
     */
    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): Int? {
        Log.i(TAG, "cxrl--sendCustomCmd:$cmd,ByteArray size:${stream.size}")
        if (!checkSessionType(CXRSessionType.CUSTOMAPP))
        {
            return -1
        }
        return try {
            if (cmd in customCmdNames) {
                Log.e(TAG, "Invalid custom cmd: $cmd")
                -1
            } else {
                // Unlike the deprecated overload, an unbound service returns -1 here. null means
                // the remote call threw RemoteException.
                mediaStreamService?.sendCustomCmdStream(cmd, payload.serialize(), stream) ?: -1
            }
        } catch (e: RemoteException) {
            Log.e(TAG, "发送自定义命令失败", e)
            null
        }
    }
    /**
     * 检测当前SessionType is expect或者是目标类型 is correct
     */
    fun checkSessionType(expected: CXRSessionType):Boolean{
        // 仅当目标类型为 NONE（即任意类型）时，只要当前类型不是 NONE 就通过
        if(expected == CXRSessionType.NONE){
            // Enum compareTo uses declaration order, so NONE as the target passes for any type
            // declared after NONE. Before configuration sessionType is NONE, compareTo gives 0,
            // and the check fails and logs.
            if(sessionType.compareTo(expected) > 0){
                return true
            }

        }else{
            // 目标类型为具体类型时，要求严格相等
            if(sessionType == expected){
                // A specific target needs an exact match. A CUSTOMVIEW session fails a CUSTOMAPP
                // check.
                return true
            }
        }
        Log.e(TAG,"cxrl-- CXRSessionType ERROR, current:$sessionType")
        return false
    }


    /**
     * 关闭自定义视图
     */
    fun customViewClose(): Boolean {
        Log.i(TAG, "cxrl--customView_close")
        return try {
            // Closing is allowed in any session type. The result is false when unbound or when the
            // remote call throws.
            mediaStreamService?.closeCustomView() ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "关闭自定义视图失败", e)
            false
        }
    }

    /**
     * 获取当前自定义视图数据
     */
    fun customViewGetCurrentData(): String? {
        // These getters skip session and permission checks and return null when unbound.
        return try {
            mediaStreamService?.currentCustomViewData
        } catch (e: RemoteException) {
            Log.e(TAG, "获取当前自定义视图数据失败", e)
            null
        }
    }

    /**
     * 获取当前图标数据
     */
    fun customViewGetCurrentIcons(): String? {
        return try {
            mediaStreamService?.currentIcons
        } catch (e: RemoteException) {
            Log.e(TAG, "获取当前图标数据失败", e)
            null
        }
    }

    /**
     * 检查自定义视图是否已打开
     */
    fun customViewIsOpen(): Boolean {
        return try {
            // Reports false both when unbound and when the view is closed, so false does not show
            // which case applies.
            mediaStreamService?.isCustomViewOpened ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "检查自定义视图状态失败", e)
            false
        }
    }

    /**
     * 打开自定义视图
     */
    fun customViewOpen(viewData: String): Boolean {
        Log.i(TAG, "cxrl--customView_open viewDataLen=${viewData.length}")
        // Opening, setting icons and updating all require a CUSTOMVIEW session. Closing and the
        // getters do not.
        if (!checkSessionType(CXRSessionType.CUSTOMVIEW)) {
            return false
        }
        return try {
            mediaStreamService?.openCustomView(viewData) ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "cxrl--打开自定义视图失败", e)
            false
        }
    }

    /**
     * 设置图标
     */
    fun customViewSetIcons(iconData: String): Boolean {
        Log.i(TAG, "cxrl--customView_setIcons")
        if (!checkSessionType(CXRSessionType.CUSTOMVIEW)) {
            return false
        }
        return try {
            mediaStreamService?.setIcons(iconData) ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "设置图标失败", e)
            false
        }
    }

    /**
     * 更新自定义视图
     */
    fun customViewUpdate(viewData: String): Boolean {
        Log.i(TAG, "cxrl--customView_update viewDataLen=${viewData.length}")
        if (!checkSessionType(CXRSessionType.CUSTOMVIEW)) {
            return false
        }
        return try {
            mediaStreamService?.updateCustomView(viewData) ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "cxrl--更新自定义视图失败", e)
            false
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        try {
            // Calling this while unbound only logs, so repeated calls are harmless and report
            // nothing.
            if (bound) {
                Log.i(TAG, "disconnect...")
                // unbindService does not trigger onServiceDisconnected, so the state reset and
                // session report below are done here.
                context.unbindService(serviceConnection)
                bound = false
                mediaStreamService = null
                sessionState = CXRSessionState.SessionUnavailable
                // Reported before the session type is cleared, so the listener still sees the old
                // type if it calls checkSessionType.
                sessionCbk?.onSessionUnavailable(CXRSessionReason.SESSION_LINK_DISCONNECT)
                // Reset sessionType to initial state
                sessionTypeSet = false
                // With NONE restored, calls that need a session type fail until configCXRSession
                // is called again.
                sessionType = CXRSessionType.NONE

            }
            Log.d(TAG, "断开媒体流服务连接")
        } catch (e: Exception) {
            Log.e(TAG, "断开服务连接失败", e)
        }
    }


    /**
     * A method to check out the current session state of CXRSession
     */
    @Deprecated("v2.0 preview — v1.1 SDK 未调用，将在 v1.2 移除")
    fun getCXRSessionState():CXRSessionState{
        Log.i(TAG, "cxrl--getCXRSessionState:${sessionState}")
        // Returns the last state written by a callback or disconnect path. It is
        // SessionUnavailable until the link first connects.
        return sessionState
    }

    /**
     * 从服务端请求一次设备信息上报，结果通过 onDeviceInfoNotifiy 回调返回
     */
    fun getGlassDeviceInfo() {
        Log.i(TAG, "cxrl-- getGlassDeviceInfo")
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl-- 服务为空")
            return
        }
        // The request is sent only with DEVICE_MANAGE. The report comes back through
        // onDeviceInfoNotifiy, which checks the permission again.
        if(AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)){
            try {
                service.getDeviceInfo()
            } catch (e : Throwable){
                Log.e(TAG,"cxrl--getDeviceInfo调用失败",e)
            }
        }else{
            Log.e(TAG, "No GlassPermission DEVICE_MANAGE")
        }
    }

    /**
     * 获取服务版本
     */
    fun getServiceVersion(): String? {
        return try {
            // null means unbound or a failed remote call. getServiceVersionCode behaves the same
            // way.
            mediaStreamService?.serviceVersion
        } catch (e: RemoteException) {
            Log.e(TAG, "获取服务版本失败", e)
            null
        }
    }

    /**
     * 获取服务版本号
     */
    fun getServiceVersionCode(): Int? {
        return try {
            mediaStreamService?.serviceVersionCode
        } catch (e: RemoteException) {
            Log.e(TAG, "获取服务版本号失败", e)
            null
        }
    }
    /**
     * false means unbound, not connected, or a failed remote call.
     */
    fun isGlassBtConnected(): Boolean {
        return try {
            mediaStreamService?.isDeviceConnected ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "获取眼镜设备连接状态失败", e)
            false
        }
    }
    /**
     * 获取佩戴检查是否开启
     */
    fun isWearingCheckOn(): Boolean {
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl-- 服务为空")
            return false
        } else {
            try {
                return service.wearingSwitch
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--WearingSwitch调用失败",e)
                return false
            }
        }
    }
    /**
     * 退出AI
     */
    fun sendExitAI(playSound: Boolean): Boolean {
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl -- sendExit服务为空")
            return false
        } else {
            try {
                return service.sendExit(playSound)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--sendExit回调失败",e)
                return false
            }
        }
    }

    /**
     * 向服务端上报 SDK 版本号
     */
    fun sendSdkVersion(version :Int) {
        // Also reached from onServiceConnected, where mediaStreamService has just been set.
        if(mediaStreamService == null){
            Log.e(TAG,"cxrl--sendSdkVersion服务为空")
            return
        }
        try {
            Log.i(TAG,"cxrl--sendSdkVersion:$version")
            mediaStreamService?.sendSdkVersion(version)

        } catch (e: Throwable) {
            Log.e(TAG,"cxrl--sendSdkVersion调用失败",e)
        }
    }


    fun setCXRAudioCbk(cbk: IAudioStreamCbk){
        Log.i(TAG, "cxrl--setCXRAudioCbk")
        // The listener is accepted only after any session type is configured. Calling this before
        // configCXRSession is silently ignored, apart from the error log.
        if  (!checkSessionType(CXRSessionType.NONE))
        {
            return
        }

        audioCbk = cbk

    }
    /**
     * Unlike the audio and image setters, this and the custom view setter accept the listener in
     * any session state.
     */
    fun setCXRCustomCmdCbk(cbk: ICustomCmdCbk){
        Log.i(TAG, "cxrl--setCXRCustomCmdCbk")
        customCmdCbk = cbk
    }
    fun setCXRCustomViewCbk(cbk: ICustomViewCbk){
        Log.i(TAG, "cxrl--setCXRCustomViewCbk")
        customViewCbk = cbk
    }
    fun setCXRGlassAppCbk(cbk: IGlassAppCbk){
        glassAppCbk = cbk
    }
    fun setCXRImageCbk(cbk: IImageStreamCbk){
        Log.i(TAG, "cxrl--setCXRImageCbk")
        if  (!checkSessionType(CXRSessionType.NONE))
        {
            return
        }
        imageCbk = cbk
    }
    /**
     * Must be called before connect, because cxrlCbk is lateinit and is used without a check by
     * the connection and event callbacks.
     */
    fun setCXRLinkCbk(cbk: ICXRLinkCbk){
        cxrlCbk = cbk
    }
    /**
     * 设置设备屏幕亮度
     */
    fun setGlassBrightness(brightness: Int): Boolean {
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl -- setBrightness服务为空")
            return false
        } else {
            if(!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)){
                Log.e(TAG,"No GlassPermission DEVICE_MANAGE")
                return false
            }
            // The value is clamped before sending: 20 becomes 15 and -3 becomes 0. The unbound
            // check comes before the permission check.
            val value = brightness.coerceIn(0, 15)
            try {
                return service.setBrightness(value)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--setBrightness调用失败",e)
                return false
            }
        }
    }
    /**
     * 设置设备音量
     */
    fun setGlassVolume(volume: Int): Boolean {
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl -- setVolume服务为空")
            return false
        } else {
            if(!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)){
                Log.e(TAG,"No GlassPermission DEVICE_MANAGE")
                return false
            }
            // The volume is clamped the same way as brightness. For example, 16 is sent as 15.
            val value = volume.coerceIn(0, 15)
            try {
                return service.setVolume(value)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--setVolume调用失败",e)
                return false
            }
        }
    }
    /**
     * 设置是否打断 AI 唤醒
     */
    fun setInterruptAiWake(isInterrupt: Boolean): Boolean {
        Log.i(TAG,"cxrl -- setInterruptAiWake:$isInterrupt")
        val service = mediaStreamService
        if (service == null) {
            Log.e(TAG,"cxrl -- 服务为空")
            return false
        } else {
            try {
                // Called by appStart and appStop as well as directly, so their AI wake setting
                // goes through this same null check.
                return service.interruptAiWake(isInterrupt)
            } catch (e: Throwable) {
                Log.e(TAG,"cxrl--interruptAiWake调用失败",e)
                return false
            }
        }
    }
    /**
     * 开始音频流
     */
    fun startAudioStream(codec: Int): Boolean {
        Log.d(TAG, "startAudioStream codec: $codec")
        if (!checkSessionType(CXRSessionType.NONE))
        {
            return false
        }

        // Checked after the session type, so a missing session type fails before the permission is
        // consulted.
        if(!AuthorizationHelper.hasGlassPermission(GlassPermission.MICROPHONE)){
            Log.e(TAG,"No GlassPermission MICROPHONE")
            return false
        }
        return try {
            mediaStreamService?.startAudioStream(codec) ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "开始音频流失败", e)
            false
        }
    }

    /**
     * 停止音频流
     */
    fun stopAudioStream(): Boolean {
        return try {
            // Stopping has no session or permission check. It is false only when unbound, refused,
            // or on a remote failure.
            mediaStreamService?.stopAudioStream() ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "停止音频流失败", e)
            false
        }
    }

    /**
     * 设备拍照
     */
    fun takePhoto(width: Int = 1920, height: Int = 1080, quality: Int = 80): Boolean {
        // Defaults are 1920x1080 at quality 80. The image arrives later through imageCallback, not
        // in this return value.
        Log.d(TAG, "takePhoto width: $width, height: $height")
        if (!checkSessionType(CXRSessionType.NONE))
        {
            return false
        }

        if( !AuthorizationHelper.hasGlassPermission(GlassPermission.CAMERA)){
            Log.e(TAG,"No GlassPermission CAMERA")
            return false
        }
        return try {
            // true only means the service accepted the request. Errors during capture come through
            // onImageError.
            mediaStreamService?.takePhoto(width, height, quality) ?: false
        } catch (e: RemoteException) {
            Log.e(TAG, "拍照失败", e)
            false
        }
    }

    companion object {
        // 加载 SDK 供用
        init {
            // Runs once, when the companion object is initialized. A failed load is logged and not
            // rethrown, so the class stays usable.
            try {
                System.loadLibrary("cxr-sock-proto-jni")
            } catch (error: UnsatisfiedLinkError) {
                Log.e(TAG,"Failed to load cxr-sock-proto-jni",error)
            }
        }
        private const val TAG = "CXRLink"
        /**
         * Kept as text and parsed with toInt when reported to the service.
         */
        private const val SDK_VERSION = "112"
    }
}
