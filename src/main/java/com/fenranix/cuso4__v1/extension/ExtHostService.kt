/*
 * Serves the host-side binder interface that a separate extension app binds to and attaches
 * through. attach checks the caller, negotiates the protocol and then replaces any current
 * extension, storing its binder and callback and linking a death recipient. On binder death, on
 * detach and in onDestroy, detachLocked clears that state and extManager is told. Once a caller
 * passes verifyCaller, command, photo and voice calls go to lazily built helpers, which reply
 * through the callback stored at attach. ext and hostCallbackRef are volatile because binder calls
 * and death notices can run on different threads.
 */
package com.fenranix.cuso4__v1.extension

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.fenranix.cuso4__v1.CUSO4Application
import com.velsario.cuso4.contract.AttachResult
import com.velsario.cuso4.contract.CommandAccept
import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.CuMeta
import com.velsario.cuso4.contract.DeviceFacts
import com.velsario.cuso4.contract.ErrorCode
import com.velsario.cuso4.contract.IGlassesExt
import com.velsario.cuso4.contract.IGlassesExtCallback
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.PhotoHandoff
import com.velsario.cuso4.contract.PhotoResult
import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.ProtocolInfo
import com.velsario.cuso4.contract.SessionState
import com.velsario.cuso4.contract.VoiceIntent

/**
 * CU 侧暴露给 EXT 的 host Service（IGlassesHost.Stub）。
 */
class ExtHostService : Service() {

    /**
     * Currently attached extension; detach and the death recipient compare against it by identity
     * (===), not by equality.
     */
    @Volatile private var ext: IGlassesExt? = null
    /**
     * Callback given at attach. It is the fallback for executeCommand and the target for photo
     * notices and voice results, and it is null after any detach, so notices sent then are
     * dropped.
     */
    @Volatile private var hostCallbackRef: IGlassesHostCallback? = null
    /**
     * Kept only so detachLocked can unlink it from the same binder it was linked to.
     */
    private var deathRecipient: IBinder.DeathRecipient? = null
    /**
     * Lazy, so the application cast runs on first binder use, after the Service has its
     * application.
     */
    private val factsProvider by lazy { HostFactsProvider(application as CUSO4Application) }
    private val commandExecutor by lazy { HostCommandExecutor(application as CUSO4Application) }
    private val photoReceiver by lazy {
        // The lambda reads hostCallbackRef when a notice is sent, not when the receiver is built,
        // so notices follow whichever extension is attached at that moment.
        HostPhotoReceiver(application as CUSO4Application) { notice -> hostCallbackRef?.onNotice(notice) }
    }
    /**
     * Shares the one commandExecutor instance, so voice intents and direct commands go through the
     * same executor.
     */
    private val voiceExecutor by lazy { HostVoiceIntentExecutor(application as CUSO4Application, commandExecutor) }

    /** ext → host 回传：语音事件转给 ExtVoiceBridge，其余暂不处理。 */
    private val hostCallback = object : IGlassesExtCallback.Stub() {
        override fun onVoiceEvent(kind: Int, text: String?, decodeMs: Long, kwsHits: Int, commands: Int, ready: Boolean, error: String?) {
            ExtVoiceBridge.onEvent(kind, text, decodeMs, kwsHits, commands, ready, error)
        }
        override fun onPhotoReady(result: PhotoResult) { }
        override fun onSessionStateChanged(state: SessionState) { }
        override fun onVoiceIntentResult(result: CommandResult) { }
    }

    private val binder = object : IGlassesHost.Stub() {
        override fun getProtocolInfo(): ProtocolInfo = hostProtocolInfo()

        override fun attach(extInfo: ProtocolInfo?, extBinder: IGlassesExt?, callback: IGlassesHostCallback?): AttachResult {
            // The caller check runs before any argument is inspected, so an unverified caller only
            // ever gets a deny result.
            verifyCaller()?.let { return deny(it) }
            if (extBinder == null || extInfo == null) return deny(ErrorCode.INVALID_ARGUMENT)
            val neg = Contract.negotiate(hostProtocolInfo(), extInfo, Contract.MIN_EXT_VERSION_CODE, Contract.MAX_EXT_VERSION_CODE)
            // A failed negotiation returns the negotiated and missing caps and leaves any current
            // attachment untouched.
            if (!neg.ok) return ContractDefaults.attachResult(
                neg.code, hostProtocolInfo(),
                neg.negotiatedCaps, neg.missingCaps)
            // Clears the previous extension first, so at most one is attached and its death
            // recipient is unlinked before the new one is linked.
            detachLocked()
            ext = extBinder
            ExtVoiceBridge.attach(extBinder)
            hostCallbackRef = callback
            // linkToDeath throws if the remote process has already died; that failure is swallowed
            // and attach still returns OK, with no death recipient stored.
            runCatching {
                val dr = IBinder.DeathRecipient {
                    // The identity check stops a late death notice from an extension that has
                    // since been replaced from detaching the newer one.
                    if (ext === extBinder) {
                        detachLocked()
                        (application as? CUSO4Application)?.extManager?.onExtDetached()
                    }
                }
                extBinder.asBinder().linkToDeath(dr, 0)
                deathRecipient = dr
            }
            Log.d(TAG, "attach ok ext=${extInfo.versionName} vc=${extInfo.versionCode} caps=${neg.negotiatedCaps}")
            (application as? CUSO4Application)?.extManager?.onExtAttached(extInfo)
            return ContractDefaults.attachResult(
                ErrorCode.OK,
                hostProtocolInfo(),
                neg.negotiatedCaps,
                minExtVersionCode = Contract.MIN_EXT_VERSION_CODE,
                maxExtVersionCode = Contract.MAX_EXT_VERSION_CODE,
            )
        }

        override fun detach(extBinder: IGlassesExt?) {
            if (verifyCaller() != null) return
            // A null binder detaches whatever is attached. A non-null one detaches only if it is
            // the current extension.
            if (extBinder == null || ext === extBinder) {
                detachLocked()
                (application as? CUSO4Application)?.extManager?.onExtDetached()
            }
        }

        // The extension callback is handed out only while an extension is attached.
        override fun getExtCallback(): IGlassesExtCallback? = if (ext != null) hostCallback else null

        override fun requestDeviceFacts(): DeviceFacts = factsProvider.build()

        override fun getLatestCu(): CuMeta? = factsProvider.latestCu()

        override fun executeCommand(command: CommandRequest?, callback: IGlassesHostCallback?): CommandAccept {
            verifyCaller()?.let { return ContractDefaults.commandAccept(it) }
            // If the caller passes no callback, the one stored at attach is used. After a detach,
            // that stored callback is null too.
            return commandExecutor.execute(command, callback ?: hostCallbackRef)
        }

        override fun openPhotoHandoff(handoff: PhotoHandoff?) {
            // An untrusted caller is ignored silently, with no error sent back.
            if (verifyCaller() == null) photoReceiver.receive(handoff)
        }

        override fun deliverVoiceIntent(intent: VoiceIntent?) {
            if (verifyCaller() == null) voiceExecutor.deliver(intent, hostCallbackRef)
        }

        override fun debugCommand(command: String?) { }

        override fun ping(): Int = 2
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Clears the attachment and notifies extManager before the Service goes away, as happens on
     * binder death.
     */
    override fun onDestroy() {
        detachLocked()
        (application as? CUSO4Application)?.extManager?.onExtDetached()
        super.onDestroy()
    }

    private fun detachLocked() {
        // Unlinking needs the binder, so it must run before ext is nulled. A failed unlink is
        // swallowed so the rest of the cleanup still runs.
        deathRecipient?.let { dr -> runCatching { ext?.asBinder()?.unlinkToDeath(dr, 0) } }
        deathRecipient = null
        ext = null
        ExtVoiceBridge.detach()
        hostCallbackRef = null
    }

    /**
     * 来源校验：同 uid 直接放行；否则核对调用方包名与 EXT 签名证书 SHA-256，
     * 不可信则返回 INVALID_ARGUMENT。
     */
    private fun verifyCaller(): ErrorCode? {
        val uid = Binder.getCallingUid()
        if (uid == android.os.Process.myUid()) return null // 同 app 调用
        // If the lookup fails, null is passed to isTrusted.
        val callerPkgs = runCatching { packageManager.getPackagesForUid(uid)?.toList() }.getOrNull()
        val extCertHash = runCatching {
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo(ExtPackage.PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
            // Only the first signer of the extension's APK is hashed.
            val sig = info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            ExtCallerPolicy.certSha256(sig)
        }.getOrNull()
        // Any result other than trusted maps to INVALID_ARGUMENT, and all callers treat that as a
        // refusal.
        return if (ExtCallerPolicy.isTrusted(callerPkgs, extCertHash)) null else ErrorCode.INVALID_ARGUMENT
    }

    private fun deny(code: ErrorCode): AttachResult {
        Log.w(TAG, "attach denied code=${code.code}")
        // Denials carry the version range but no caps, so the extension can see which versions the
        // host accepts.
        return ContractDefaults.attachResult(
            code, hostProtocolInfo(),
            minExtVersionCode = Contract.MIN_EXT_VERSION_CODE, maxExtVersionCode = Contract.MAX_EXT_VERSION_CODE,
        )
    }

    private fun hostProtocolInfo(): ProtocolInfo = ContractDefaults.hostProtocolInfo(
        383,
        "7.2.0",
        Contract.HOST_ALL,
        Contract.MIN_EXT_VERSION_CODE,
        Contract.MAX_EXT_VERSION_CODE,
    )

    private companion object {
        const val TAG = "ExtHost"
    }
}
