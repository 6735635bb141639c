/*
 * Tracks one companion package, the extension, through detection, download and install, enable,
 * open, disable and uninstall, and exposes each state as an immutable ExtStatus snapshot through
 * LiveData. Every change copies current, so fields a caller does not name keep their previous
 * values. Background work runs on the IO scope and posts its results to the main handler. refresh
 * runs detectInstalled and then queryLatest; installOrUpdate depends on the manifest that
 * queryLatest stores, so a refresh must succeed first. Three main-thread timeouts clear waiting
 * states that never resolve, and package broadcasts for the extension trigger another refresh.
 */
package com.fenranix.cuso4__v1.extension

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.ReleaseApi
import com.velsario.cuso4.contract.ProtocolInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 扩展生命周期中枢：检测安装、下载安装、启用/停用、卸载。只读状态走 [status]。
 */
class ExtManager(private val app: CUSO4Application) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _status = MutableLiveData(ExtStatus())
    val status: LiveData<ExtStatus> = _status
    /**
     * Mirrors _status so that callers can read the latest state synchronously, because postValue
     * delivers its value to observers later.
     */
    private var current = ExtStatus()

    /**
     * Main-looper handler that runs the timeouts and orders the state updates that coroutines post
     * back.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 启用后超时仍未连上 → 记为失败
    private val enableTimeout = Runnable {
        // Acts only if the extension is still pending and has not attached; it also turns the
        // persisted switch back off.
        if (current.pendingEnable && !current.connected) {
            prefs.edit().putBoolean(KEY_ENABLED, false).apply()
            publish(pendingEnable = false, errorRes = R.string.ext_state_failed)
        }
    }
    private val installTimeout = Runnable {
        if (current.waitingInstall) publish(waitingInstall = false)
    }
    private val uninstallTimeout = Runnable {
        if (current.uninstalling) publish(uninstalling = false)
    }

    /**
     * Set by refresh and installOrUpdate so that the two never run together; a call made while it
     * is set returns without doing anything.
     */
    @Volatile private var busy = false
    /**
     * Manifest from the last queryLatest; it is null before the first query and whenever the
     * server returns none.
     */
    @Volatile private var latest: ReleaseApi.Manifest? = null

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent?) {
            // For a package: data URI, the scheme-specific part is the package name.
            val pkg = i?.data?.schemeSpecificPart
            if (pkg == null || pkg == "com.velsario.cuso4_ext") refresh()
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        // The receiver is exported because these broadcasts come from the system, not from this
        // app.
        ContextCompat.registerReceiver(app, packageReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * 刷新：检测本地安装状态并查询最新发行版本；任一步出错即报失败。
     */
    fun refresh() {
        if (busy) return
        busy = true
        // Passing errorRes = 0 clears any error left over from an earlier attempt.
        publish(checking = true, errorRes = 0)
        scope.launch {
            var errorRes = 0
            try {
                // If detectInstalled throws, queryLatest is skipped. Any exception from either
                // step becomes the failed state.
                detectInstalled()
                queryLatest()
            } catch (_: Throwable) {
                errorRes = R.string.ext_state_failed
            } finally {
                busy = false
                // The handler runs posts in order, so this publish comes after the current updates
                // posted by detectInstalled and queryLatest, and it is what delivers them to
                // observers.
                handler.post { publish(checking = false, errorRes = errorRes) }
            }
        }
    }

    /** 下载最新版本、校验 SHA-256 后交给系统安装，成功则进等待安装态。 */
    fun installOrUpdate() {
        if (busy) return
        val manifest = latest
        // latest is filled only by a completed refresh.
        if (manifest == null) { publish(errorRes = R.string.ext_state_not_ready); return }
        val path = ExtPackage.relativePath(app.serverClient.baseUrl, manifest.url)
        if (path == null) { publish(errorRes = R.string.ext_state_failed); return }
        busy = true
        publish(downloading = true, downloadPercent = 0, errorRes = 0)
        scope.launch {
            val err = try {
                val cacheDir = File(app.cacheDir, "ext")
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    R.string.ext_state_failed
                } else {
                    val file = File(cacheDir, "CUSO4_EXT.apk")
                    val sha = manifest.sha256
                    val ok = downloadTo(path, manifest.size, file)
                    when {
                        !ok -> R.string.ext_state_failed
                        // The hash check is skipped when the manifest has no sha256. The
                        // comparison ignores case because sha256File returns lowercase hex.
                        sha != null && !sha256File(file).equals(sha, ignoreCase = true) -> R.string.ext_state_failed
                        !ExtInstaller.install(app, file) -> R.string.ext_state_failed
                        else -> 0
                    }
                }
            } catch (_: Throwable) { R.string.ext_state_failed }
            busy = false
            handler.post {
                if (err == 0) {
                    publish(downloading = false, waitingInstall = true)
                    // waitingInstall ends when a package broadcast makes detectInstalled see the
                    // package, or when INSTALL_TIMEOUT_MS passes.
                    scheduleInstallTimeout()
                } else {
                    // A downloadPercent of -1 marks a failed download, as opposed to one at 0%.
                    publish(downloading = false, downloadPercent = -1, errorRes = err)
                }
            }
        }
    }

    /**
     * 按范围分块下载到 dest；任一块请求失败或返回空即判失败，最后核对已下字节数与文件长度。
     */
    private suspend fun downloadTo(path: String, totalBytes: Long?, dest: File): Boolean {
        // A missing size counts as a failure, because the ranges cannot be computed without it.
        val total = totalBytes ?: return false
        if (total <= 0L) return false
        runCatching { if (dest.exists()) dest.delete() }
        var offset = 0L
        var complete = true
        FileOutputStream(dest).use { out ->
            while (offset < total) {
                // The end of each range is inclusive. For a total of 1,200,000, the ranges are
                // 0..524287, 524288..1048575 and 1048576..1199999.
                val end = minOf(offset + CHUNK_BYTES - 1, total - 1)
                val bytes = try {
                    app.serverClient.getBytes(path, auth = false, rangeFrom = offset, rangeTo = end)
                } catch (_: Throwable) { complete = false; break }
                if (bytes.isEmpty()) { complete = false; break }   // 0 字节不推进，避免空转
                out.write(bytes)
                // The offset advances by the bytes actually received, so a short reply makes the
                // next range start exactly where this one stopped.
                offset += bytes.size
                // After the first chunk of that example, 524288 * 100 / 1200000 gives 43.
                val percent = ((offset * 100) / total).toInt().coerceIn(0, 100)
                handler.post { publish(downloadPercent = percent) }
            }
        }
        // All three conditions are needed: no break occurred, the offset reached the total, and
        // the file on disk has exactly the expected length.
        return complete && offset >= total && dest.length() == total
    }

    /** 计算文件的 SHA-256，返回小写十六进制串。 */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at the end of the stream; a read of 0 also stops the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun scheduleInstallTimeout() {
        // Removing the callback first means a repeated install restarts the window instead of
        // adding a second timeout.
        handler.removeCallbacks(installTimeout)
        handler.postDelayed(installTimeout, INSTALL_TIMEOUT_MS)
    }

    // =============== 启用 / 停用 ===============

    /** 一键启动：已连接则直接打开，否则发启用 Intent 给扩展并等待其连接（超时即失败）。 */
    fun enable() {
        // When the extension is already connected, this only opens its UI; the switch and the
        // timeout are not touched.
        if (current.connected) { open(); return }
        prefs.edit().putBoolean(KEY_ENABLED, true).apply()
        publish(enabled = true, pendingEnable = true, errorRes = 0)
        val ok = runCatching {
            app.startActivity(
                Intent("com.velsario.cuso4_ext.action.ENABLE").setPackage("com.velsario.cuso4_ext").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        // If startActivity fails, for example because no activity handles the action, the switch
        // and the pending state are rolled back.
        if (!ok) {
            prefs.edit().putBoolean(KEY_ENABLED, false).apply()
            publish(pendingEnable = false, errorRes = R.string.ext_state_failed)
        }
        // The timeout is posted even after a failed launch. When it fires, pendingEnable is
        // already false, so it does nothing.
        handler.removeCallbacks(enableTimeout)
        handler.postDelayed(enableTimeout, ENABLE_TIMEOUT_MS)
    }

    /** 已就绪后打开扩展侧 UI（复用启用入口）。 */
    fun open() {
        // Opening ends any pending enable, so its timeout must not mark a failure later.
        handler.removeCallbacks(enableTimeout)
        publish(pendingEnable = false, errorRes = 0)
        runCatching {
            app.startActivity(
                Intent("com.velsario.cuso4_ext.action.ENABLE").setPackage("com.velsario.cuso4_ext").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { publish(errorRes = R.string.ext_state_failed) }
    }

    /** 关闭开关：记为停用，清掉等待启用与连接态。 */
    fun disable() {
        // Only the stored switch and the local state change here; nothing is sent to the
        // extension.
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()
        publish(pendingEnable = false, connected = false)
    }

    /** 跳系统卸载对话框并进等待卸载态；包移除广播触发复测，超时自动退出等待。 */
    fun requestUninstall() {
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()
        publish(uninstalling = true, errorRes = 0)
        runCatching {
            app.startActivity(
                Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:com.velsario.cuso4_ext")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { publish(uninstalling = false, errorRes = R.string.ext_state_failed) }
        // If the user cancels the dialog, no removal broadcast arrives and this timeout clears
        // uninstalling.
        handler.removeCallbacks(uninstallTimeout)
        handler.postDelayed(uninstallTimeout, UNINSTALL_TIMEOUT_MS)
    }

    /** 扩展连上：置启用与已连接，清掉等待启用与错误。 */
    fun onExtAttached(info: ProtocolInfo) {
        // May be called from any thread. Posting keeps the update ordered with the other
        // main-thread changes to current.
        handler.post {
            handler.removeCallbacks(enableTimeout)
            val nextState = current.copy(
                enabled = true,
                connected = true,
                pendingEnable = false,
                errorRes = 0
            )
            current = nextState
            _status.postValue(nextState)
        }
    }

    /** 扩展断开：只复位连接态，版本号不动。 */
    fun onExtDetached() {
        handler.post {
            // enabled and the version fields are left unchanged.
            val nextState = current.copy(connected = false)
            current = nextState
            _status.postValue(nextState)
        }
    }

    // =============== 探针 ===============

    /**
     * 查本机扩展包（不联网），更新版本号与启用态；启用需已安装、开关开且应用未被系统停用。
     */
    private fun detectInstalled() {
        // getPackageInfo throws when the package is absent; runCatching turns that into null.
        val info = runCatching { app.packageManager.getPackageInfo("com.velsario.cuso4_ext", 0) }.getOrNull()
        // An absent package gives -1, so installed requires a positive version code.
        val versionCode = info?.longVersionCode?.toInt() ?: -1
        val installed = versionCode > 0
        val enabled = installed && prefs.getBoolean(KEY_ENABLED, false) && info?.applicationInfo?.enabled == true
        // This only changes current and does not publish; the final publish in refresh delivers
        // the change.
        handler.post { current = current.copy(
            installedVersionCode = versionCode,
            installedVersionName = info?.versionName,
            enabled = enabled,
            // 装上即清掉等待安装；包不在则清掉等待卸载
            waitingInstall = if (installed) false else current.waitingInstall,
            uninstalling = if (installed) current.uninstalling else false,
        ) }
    }

    /** 查询最新扩展发行版本，只更新内部状态，不触发安装。 */
    private suspend fun queryLatest() {
        val m = ReleaseApi.latest(app.serverClient, "app", "CUSO4", channel = "EXT")
        latest = m
        // When there is no manifest, the latest version is null and the size is 0.
        handler.post { current = current.copy(latestVersionName = m?.ver, latestSizeBytes = m?.size ?: 0L) }
    }

    /**
     * Each parameter defaults to the field's current value, so callers name only what changes. The
     * function is called from the caller's thread as well as from handler posts.
     */
    private fun publish(
        checking: Boolean = current.checking,
        downloading: Boolean = current.downloading,
        downloadPercent: Int = current.downloadPercent,
        waitingInstall: Boolean = current.waitingInstall,
        pendingEnable: Boolean = current.pendingEnable,
        uninstalling: Boolean = current.uninstalling,
        enabled: Boolean = current.enabled,
        connected: Boolean = current.connected,
        errorRes: Int = current.errorRes,
    ) {
        // Fields that are not parameters, such as the installed and latest versions, carry over
        // through the copy.
        val n = current.copy(
            enabled = enabled, connected = connected, checking = checking,
            downloading = downloading, downloadPercent = downloadPercent, waitingInstall = waitingInstall,
            pendingEnable = pendingEnable, uninstalling = uninstalling, errorRes = errorRes,
        )
        current = n
        _status.postValue(n)
    }

    companion object {
        private const val PREFS = "glasses_ext"
        private const val KEY_ENABLED = "enabled"
        /**
         * The enable timeout is 10 s, the install timeout 2 min and the uninstall timeout 1 min.
         */
        private const val ENABLE_TIMEOUT_MS = 10_000L
        private const val INSTALL_TIMEOUT_MS = 120_000L
        private const val UNINSTALL_TIMEOUT_MS = 60_000L
        /** 分范围下载每段大小 */
        private const val CHUNK_BYTES = 512 * 1024
    }
}
