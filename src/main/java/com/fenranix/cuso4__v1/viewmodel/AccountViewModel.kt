/*
 * Runs the account screen. It checks form input locally, then runs login, registration, password
 * reset and change, email change, nickname, profile refresh and device binding calls on the
 * application coroutine scope, and reports the outcomes through LiveData. Most actions follow the
 * same order: stop on a form error, return if busy is already true, set busy, try the handshake
 * while ignoring its failure, make the call wrapped as an ApiResult, clear busy, then post a
 * success string id or pass the failure to postFailure. Failure, success, form error, device
 * notice and session expiry are one-shot events that the UI clears with the matching consume or
 * handled method. The profile and device list are mirrored to preference JSON so they show before
 * the network answers, and logout and password reset wipe both of them along with the login flag.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.AccountApi
import com.fenranix.cuso4__v1.net.AccountRules
import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.ApiResult
import com.fenranix.cuso4__v1.net.DeviceApi
import com.fenranix.cuso4__v1.net.apiCallSuspend
import com.fenranix.cuso4__v1.net.isSessionInvalid
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 账号页 ViewModel：调 [AccountApi]，把 token 存进 [com.fenranix.cuso4__v1.net.TokenVault]、
 * 资料缓存进偏好设置。
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast needs the process Application to be CUSO4Application, otherwise the ViewModel
     * throws at construction. Property initializers run top to bottom, so this field must stay
     * above the cached-profile, logged-in and device initializers that read app.
     */
    private val app = application as CUSO4Application

    /**
     * This is the server client handed to every AccountApi and DeviceApi call that is made
     * directly in this class.
     */
    internal val client = app.serverClient

    /** 主线程 Handler，供 [onMain] 把回调切回主线程。 */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs the block inline when already on the main looper, otherwise posts it. sendEmailCode
     * relies on this so the UI's cooldown callback always runs on the main thread, even though it
     * is reached from an appScope coroutine.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post(block)
    }

    /** 服务器公告文本。 */
    fun serverNotice(): String = app.preferenceHelper.serverNotice

    /**
     * The token store. Its load() decides hasStoredToken, and only logout and a successful
     * password reset clear it here.
     */
    private val vault = app.tokenVault

    /** 失败事件：UI 显示后调用 [consumeFailure]。 */
    private val _failure = MutableLiveData<ApiFailure?>()
    val failure: LiveData<ApiFailure?> = _failure

    /**
     * LiveData setValue must run on the main thread, so the consume methods are meant to be called
     * from UI observers. The null check avoids a redundant emission when there is nothing to
     * clear.
     */
    fun consumeFailure() { if (_failure.value != null) _failure.value = null }

    /** 一次性成功提示事件（映射为字符串资源 id），UI 消费后调 [consumeSuccess]。 */
    private val _success = MutableLiveData<Int?>()
    val success: LiveData<Int?> = _success

    fun consumeSuccess() { if (_success.value != null) _success.value = null }

    /** 表单校验失败（用 stringRes），UI 显示错误后调 [consumeFormError]。 */
    private val _formError = MutableLiveData<Int?>()
    val formError: LiveData<Int?> = _formError

    fun consumeFormError() { if (_formError.value != null) _formError.value = null }

    /**
     * 会话过期事件：会话失效时置 true。
     *
     * **单次性事件**：UI 消费后必须调 [onSessionExpiredHandled]。
     */
    private val _sessionExpired = MutableLiveData(false)
    /**
     * This starts as false, so a fresh ViewModel never reports an expired session until
     * postFailure sees an invalid one.
     */
    val sessionExpired: LiveData<Boolean> = _sessionExpired

    /** UI 处理完成后调用，清掉单次性事件标志。 */
    fun onSessionExpiredHandled() {
        if (_sessionExpired.value == true) _sessionExpired.value = false
    }

    /**
     * This is the guard that each user action checks before launching and clears on every result
     * path. refreshProfile and refreshDevices do not check or set it.
     */
    private val _busy = MutableLiveData(false)
    val busy: LiveData<Boolean> = _busy

    /**
     * The value is seeded from the preference cache at construction, so a profile shows before any
     * network call. It is null when nothing is cached or the cache cannot be parsed.
     */
    private val _profile = MutableLiveData(loadCachedProfile())
    val profile: LiveData<AccountApi.Profile?> = _profile

    /** 当前是否已登录（初值取决于是否持有本地 token）。 */
    private val _loggedIn = MutableLiveData(hasStoredToken())
    /**
     * The initializer calls hasStoredToken, which reads vault, so vault must be declared above
     * this line or it would still be null here.
     */
    val loggedIn: LiveData<Boolean> = _loggedIn

    /**
     * Any stored token counts as logged in. Expiry is not checked here and is only exposed through
     * tokenExpiresAtSec.
     */
    fun hasStoredToken(): Boolean = vault.load() != null

    /** token 过期时间戳（秒），UI 显示用。 */
    fun tokenExpiresAtSec(): Long = vault.expiresAtSec()

    // ---- 我的设备 ----

    /** 当前账号绑定的设备；登出时被清空。 */
    private val _devices = MutableLiveData<List<DeviceApi.BoundDevice>>(loadCachedDevices())
    /**
     * The list is seeded from the cached device JSON. clearDevices resets it to an empty list on
     * logout, password reset, new auth and session loss.
     */
    val devices: LiveData<List<DeviceApi.BoundDevice>> = _devices

    /**
     * 「该设备已被其他账号绑定」之类的提示 —— 跟 [failure] 分开，
     * UI 显示为温和的提示即可。
     */
    private val _deviceNotice = MutableLiveData<Int?>()
    val deviceNotice: LiveData<Int?> = _deviceNotice

    /**
     * This follows the same clear-if-set pattern as the other consume methods.
     */
    fun consumeDeviceNotice() { if (_deviceNotice.value != null) _deviceNotice.value = null }

    // ---- 入参预校验 ----

    fun validateLogin(id: String, password: String): Int? = when {
        // The first failing rule wins, so an empty id together with an empty password reports only
        // account_err_login_id. The password is only checked for emptiness, not against
        // AccountRules.passwordError.
        AccountRules.loginIdError(id) != null -> R.string.account_err_login_id
        password.isEmpty() -> R.string.account_err_password
        else -> null
    }

    fun validateRegister(
        username: String,
        password: String,
        password2: String,
        email: String,
        code: String
    ): Int? = when {
        // The checks run in field order. For example, a valid username and password with a
        // different confirmation yields account_err_password2, and email and code are not checked
        // at all in that case.
        AccountRules.usernameError(username) != null -> R.string.account_err_username
        AccountRules.passwordError(password) != null -> R.string.account_err_password
        AccountRules.passwordConfirmMismatch(password, password2) -> R.string.account_err_password2
        AccountRules.emailError(email) != null -> R.string.account_err_email
        AccountRules.codeError(code) != null -> R.string.account_err_code
        else -> null
    }

    fun validateReset(
        email: String,
        code: String,
        newPassword: String,
        newPassword2: String
    ): Int? = when {
        // The reset form checks email and code before the new password, in a different order from
        // registration.
        AccountRules.emailError(email) != null -> R.string.account_err_email
        AccountRules.codeError(code) != null -> R.string.account_err_code
        AccountRules.passwordError(newPassword) != null -> R.string.account_err_password
        AccountRules.passwordConfirmMismatch(newPassword, newPassword2) -> R.string.account_err_password2
        else -> null
    }

    fun sendEmailCode(email: String, purpose: Int, onCooldown: (Int) -> Unit) {
        // The email is checked before the busy guard, so a bad address is still reported while
        // another request is running.
        if (AccountRules.emailError(email) != null) {
            _formError.postValue(R.string.account_err_email); return
        }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            // A failed handshake is swallowed. The request still goes out, and any resulting
            // problem comes back through its ApiResult.
            runCatching { app.ensureHandshake(true) }
            val r = call { sendEmailCodeResult(this@AccountViewModel, email, purpose) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> {
                    _success.postValue(R.string.account_code_sent)
                    // The cooldown is clamped to at least one, so a server value of 0 or -5
                    // becomes 1, while 60 stays 60.
                    onMain { onCooldown(r.value.coerceAtLeast(1)) }
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    fun login(id: String, password: String) {
        // The return inside let exits login itself, so no coroutine is launched when validation
        // fails.
        validateLogin(id, password)?.let { _formError.postValue(it); return }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            // finishAuth clears busy, so this path has no separate busy reset.
            finishAuth(call { loginResult(this@AccountViewModel, id, password) }, R.string.account_login_ok)
        }
    }

    fun register(username: String, password: String, password2: String, email: String, code: String) {
        validateRegister(username, password, password2, email, code)?.let {
            _formError.postValue(it); return
        }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            finishAuth(
                call { registerResult(this@AccountViewModel, username, password, email, code) },
                R.string.account_register_ok
            )
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String, newPassword2: String) {
        validateReset(email, code, newPassword, newPassword2)?.let { _formError.postValue(it); return }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            val r = call { resetPasswordResult(this@AccountViewModel, newPassword, code, email) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> {
                    // After a successful reset, local state is torn down the same way as on
                    // logout: token, cached profile, devices and the login flag.
                    vault.clear()
                    app.preferenceHelper.profileJson = null
                    _profile.postValue(null)
                    clearDevices()
                    _loggedIn.postValue(false)
                    _success.postValue(R.string.account_reset_done)
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /**
     * 拉取最新资料。**不自动登出**：只有会话失效才上报，其他失败保留本地
     * token + 缓存资料。
     */
    fun refreshProfile() {
        // Without a token nothing is sent. The busy guard is not used, so this can run alongside
        // another action.
        if (!hasStoredToken()) return
        app.appScope.launch {
            when (val r = call { AccountApi.profile(client) }) {
                is ApiResult.Ok -> {
                    // An Ok result with a null profile leaves both the cache and the displayed
                    // profile unchanged.
                    r.value?.let { profile ->
                        cacheProfile(profile)
                        _profile.postValue(profile)
                    }
                }
                is ApiResult.Err -> {
                    // 仅会话失效才上报
                    if (r.failure.isSessionInvalid()) postFailure(r.failure)
                    // 其他错误：保留 vault + 缓存资料，下次 refresh 再试
                }
            }
        }
    }

    /** 设置昵称（已登录态）。 */
    fun setNickname(nickname: String) {
        if (AccountRules.nicknameError(nickname) != null) {
            _formError.postValue(R.string.account_err_nickname); return
        }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            val r = call { AccountApi.setNickname(client, nickname) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> {
                    // The updated profile is built from the profile currently held rather than
                    // fetched again, then written to cache and LiveData.
                    val updated = AccountApi.withNickname(_profile.value, nickname)
                    cacheProfile(updated)
                    _profile.postValue(updated)
                    _success.postValue(R.string.account_nickname_saved)
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /**
     * 已登录态改密：用当前邮箱验证码 + 新密码。
     */
    fun changePassword(
        currentEmail: String,
        currentEmailCode: String,
        newPassword: String,
        newPassword2: String
    ) {
        // 校验（不含「当前密码」）
        val err = when {
            // The checks are inline rather than in a validate method. currentEmail is only checked
            // locally, and just the new password and code go to changePasswordResult.
            AccountRules.emailError(currentEmail) != null -> R.string.account_err_email
            AccountRules.codeError(currentEmailCode) != null -> R.string.account_err_code
            AccountRules.passwordError(newPassword) != null -> R.string.account_err_password
            AccountRules.passwordConfirmMismatch(newPassword, newPassword2) -> R.string.account_err_password2
            else -> null
        }
        if (err != null) { _formError.postValue(err); return }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            val r = call { changePasswordResult(this@AccountViewModel, newPassword, currentEmailCode) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> _success.postValue(R.string.account_password_changed)
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /**
     * 已登录态改邮箱：新邮箱 + 验证码，成功后刷新资料里的脱敏邮箱显示。
     */
    fun changeEmail(newEmail: String, code: String) {
        val err = when {
            AccountRules.emailError(newEmail) != null -> R.string.account_err_email
            AccountRules.codeError(code) != null -> R.string.account_err_code
            else -> null
        }
        if (err != null) { _formError.postValue(err); return }
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            val r = call { AccountApi.changeEmail(client, newEmail, code) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> {
                    // Success is posted before the follow-up profile fetch, so the UI confirms the
                    // change even if that fetch then fails.
                    _success.postValue(R.string.account_email_changed)
                    // 刷新脱敏邮箱展示（profile 端）
                    refreshProfileAfterChange()
                }
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /**
     * Unlike refreshProfile, every failure is ignored here, including an invalid session, so a
     * completed email change never triggers a logout.
     */
    private suspend fun refreshProfileAfterChange() {
        // 与 refreshProfile 同逻辑但只更新显示，不动 vault
        when (val r = call { AccountApi.profile(client) }) {
            is ApiResult.Ok -> r.value?.let {
                cacheProfile(it)
                _profile.postValue(it)
            }
            is ApiResult.Err -> Unit  // 失败静默，改邮箱本身已成功
        }
    }

    fun logout() {
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            // The server logout result and any exception are discarded. The local sign-out below
            // always runs.
            runCatching { AccountApi.logout(client) }.getOrNull()
            vault.clear()
            app.preferenceHelper.profileJson = null
            _profile.postValue(null)
            clearDevices()
            _loggedIn.postValue(false)
            _busy.postValue(false)
            _success.postValue(R.string.account_logout_ok)
        }
    }

    // ---- 我的设备管理 ----

    /**
     * 当前 BLE 手持设备快照：设备已连接、持有 SN 且拿到 flash 总容量才返回，否则 null。
     */
    fun heldDevice(): HeldDevice? {
        // A snapshot is returned only when BLE is connected, a held SN exists and a positive flash
        // total is known.
        val ble = app.bleClient
        if (!ble.isConnected()) return null
        // For example, a flashTotalBytes of 0 in device info fails takeIf and falls through to the
        // last storage reply. If neither source has a positive value, the result is null.
        val sn = app.deviceGateway.heldSn() ?: return null
        // 优先设备信息里的 flashTotalBytes；没有时降级到最近的存储回包
        val total = ble.deviceInfo.value?.flashTotalBytes?.takeIf { it > 0 }
            ?: ble.lastStorageReply?.flashTotalBytes?.takeIf { it > 0 }
            ?: return null
        return HeldDevice(sn, total)
    }

    /** 拉取当前账号名下已绑定的设备列表。 */
    fun refreshDevices() {
        // The list is only fetched with a stored token. loadDevices handles both caching and
        // session failure.
        if (!hasStoredToken()) return
        app.appScope.launch { loadDevices() }
    }

    /**
     * 链接当前手持设备，成功后刷新列表；已被其他账号绑定时通过 [deviceNotice] 提示。
     */
    fun claimDevice(sn: Long, flashTotal: Long) {
        // The SN and flash total are sent as given, with no local check.
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            val r = call { claimDeviceResult(this@AccountViewModel, sn, flashTotal) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> { _success.postValue(R.string.devices_claim_ok); loadDevices() }
                is ApiResult.Err -> {
                    val f = r.failure
                    // 3001：设备已被其他账号绑定
                    if (f is ApiFailure.Business && f.code == ApiCode.DEVICE_TAKEN) {
                        _deviceNotice.postValue(R.string.devices_claimed_elsewhere)
                    } else {
                        postFailure(f)
                    }
                }
            }
        }
    }

    /** 解绑设备，成功后刷新列表。 */
    fun unbindDevice(sn: Long) {
        if (_busy.value == true) return
        _busy.postValue(true)
        app.appScope.launch {
            runCatching { app.ensureHandshake(true) }
            val r = call { DeviceApi.unbind(client, sn) }
            _busy.postValue(false)
            when (r) {
                is ApiResult.Ok -> loadDevices()
                is ApiResult.Err -> postFailure(r.failure)
            }
        }
    }

    /**
     * This is the shared tail of login and register. It clears busy first, then either stores the
     * new session or reports the error.
     */
    private fun finishAuth(result: ApiResult<AccountApi.AuthSession>, okRes: Int) {
        _busy.postValue(false)
        when (result) {
            is ApiResult.Ok -> {
                val s = result.value
                // A blank token is turned into a Malformed failure. For example, a token of "  "
                // stores nothing and leaves the login flag untouched.
                if (s.token.isBlank()) {
                    postFailure(ApiFailure.Malformed("login ok without token"))
                    return
                }
                vault.save(s.token, s.expiresInSec)
                app.sessionGate.markVerified()
                // 新 token 的账号未必与旧缓存相同 → 清空旧设备缓存
                clearDevices()
                // A null profile in the session skips the cache write, and the currently displayed
                // profile is kept.
                s.profile?.let(::cacheProfile)
                _profile.postValue(s.profile ?: _profile.value)
                _loggedIn.postValue(true)
                _success.postValue(okRes)
            }
            is ApiResult.Err -> postFailure(result.failure)
        }
    }

    /**
     * 集中处理 ApiResult.Err：会话失效时重置登录态，并把 failure 交给 UI。
     */
    private fun postFailure(failure: ApiFailure) {
        // Only session-invalid failures reset the profile, devices and login flag and raise
        // sessionExpired. Every failure, of any kind, is still posted below.
        if (failure.isSessionInvalid()) {
            app.sessionGate.onSessionInvalid()
            _profile.postValue(null)
            clearDevices()
            _loggedIn.postValue(false)
            _sessionExpired.postValue(true)
        }
        // 始终把原始 failure 透给 UI（含非会话类错误）
        _failure.postValue(failure)
    }

    // ---- profile 持久化 -------------------------------------------------

    private fun cacheProfile(p: AccountApi.Profile?) {
        // A null profile is a no-op, so this never erases the cache. Erasing is done by assigning
        // profileJson = null directly.
        if (p == null) return
        app.preferenceHelper.profileJson = encodeProfile(p)
    }

    /**
     * loadCachedProfile passes this JSON to AccountApi.Profile.parse, so these key names are
     * exactly what that parser receives. In org.json, putting a null value removes the key, so any
     * null field is simply absent.
     */
    private fun encodeProfile(p: AccountApi.Profile): String =
        JSONObject()
            .put("username", p.username)
            .put("nickname", p.nickname)
            .put("email_masked", p.emailMasked)
            .put("created_at", p.createdAtSec)
            .toString()

    private fun loadCachedProfile(): AccountApi.Profile? {
        // 防御性：preference 字段值若是非法 JSON，
        // 不能让 VM init 直接抛异常导致 Activity 启动崩
        return try {
            // A missing preference yields null. Malformed JSON or a parse error is caught by the
            // Throwable handler below.
            val raw = app.preferenceHelper.profileJson ?: return null
            AccountApi.Profile.parse(JSONObject(raw))
        } catch (_: Throwable) {
            null
        }
    }

    // ---- 设备列表持久化 ----------------------------------------

    private suspend fun loadDevices() {
        // An Ok result replaces both the cache and the list. A non-session error keeps the
        // previous list.
        when (val r = call { DeviceApi.mine(client) }) {
            is ApiResult.Ok -> {
                cacheDevices(r.value)
                _devices.postValue(r.value)
            }
            is ApiResult.Err -> {
                // 会话失效统一处理；其他错误静静失败，不阻塞 UI
                if (r.failure.isSessionInvalid()) postFailure(r.failure)
            }
        }
    }

    /**
     * Required fields are always written. The four optional fields are added only when they are
     * non-null.
     */
    private fun encodeDevices(list: List<DeviceApi.BoundDevice>): String {
        val arr = org.json.JSONArray()
        for (d in list) {
            val o = JSONObject()
                .put("sn", d.sn)
                .put("bound_at", d.boundAtSec)
                .put("proof_level", d.proofLevel)
            d.modelCode?.let { o.put("model_code", it) }
            d.flashBytes?.let { o.put("flash_bytes", it) }
            d.fwVer?.let { o.put("fw_ver", it) }
            d.groupId?.let { o.put("group_id", it) }
            arr.put(o)
        }
        return arr.toString()
    }

    private fun cacheDevices(list: List<DeviceApi.BoundDevice>) {
        // The previous cache string is overwritten with the full current list.
        app.preferenceHelper.devicesCacheJson = encodeDevices(list)
    }

    private fun loadCachedDevices(): List<DeviceApi.BoundDevice> {
        return try {
            // A missing preference yields an empty list.
            val raw = app.preferenceHelper.devicesCacheJson ?: return emptyList()
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(DeviceApi.BoundDevice::parse) }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun clearDevices() {
        // Both the preference and the LiveData are cleared so the stored and displayed lists stay
        // in step.
        app.preferenceHelper.devicesCacheJson = null
        _devices.postValue(emptyList())
    }

    /** 「当前手持设备」快照：SN + 该设备 flash 总字节。 */
    data class HeldDevice(val sn: Long, val flashTotal: Long)

    /** 当前手机的 clientId（来自 handshakeGate）。 */
    internal fun clientId(): String = app.handshakeGate.clientId()

    /**
     * Every request in this class passes through here, so callers always get an ApiResult from
     * apiCallSuspend.
     */
    private suspend fun <T> call(block: suspend () -> T): ApiResult<T> = apiCallSuspend(block)

    private companion object {
        @Deprecated("不再使用")
        const val MODE_CHANGE = "change"

        @Deprecated("不再使用")
        const val MODE_RESET = "reset"
    }
}
