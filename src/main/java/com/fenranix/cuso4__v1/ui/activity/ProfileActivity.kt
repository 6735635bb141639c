/*
 * Shows and edits the signed-in user's account: profile, nickname, password, email, avatar, bound
 * devices and logout, all through AccountViewModel. onCreate first checks for a local token and
 * then asks the session gate to verify it. Only a VERIFIED verdict runs the setup chain (devices,
 * avatar, notice, click handlers, back handling, observers) and the first refresh. From then on,
 * clicks call view-model methods and the LiveData observers render the results. The sessionReady
 * flag keeps onResume from refreshing before that chain has run.
 */
package com.fenranix.cuso4__v1.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.ActivityProfileBinding
import com.fenranix.cuso4__v1.net.AccountApi
import com.fenranix.cuso4__v1.net.AccountRules
import com.fenranix.cuso4__v1.net.NetText
import com.fenranix.cuso4__v1.net.SessionGuard
import com.fenranix.cuso4__v1.ui.adapter.BoundDeviceAdapter
import com.fenranix.cuso4__v1.viewmodel.AccountViewModel
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 我的账号页：通过 [AccountViewModel] 拉取资料、保存昵称、改密、改邮箱、发送验证码（带冷却）、
 * 管理已绑定设备与登出。
 *
 * 进入页面先向服务端确认会话，只有确认通过后才初始化页面内容；会话失效时跳转 [LoginActivity]。
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * The avatar dialog lists these entries in this order, so the tapped index maps straight back
     * into the list, and the emoji itself is what gets saved as the avatar.
     */
    companion object {
        /** 头像候选——emoji 即头像。 */
        private val AVATAR_CHOICES = listOf("😀", "🐱", "🐶", "🦊", "🐼", "🚀", "⚡", "🎧")
    }

    private lateinit var binding: ActivityProfileBinding
    /**
     * The view model is scoped to this activity and outlives configuration changes, so its
     * LiveData values are delivered again to observers registered after a rotation.
     */
    private val viewModel: AccountViewModel by viewModels()

    /**
     * Casts on every access; the session gate and preference helper are both read through it.
     */
    private val app get() = application as CUSO4Application

    /** 已绑定设备列表适配器。 */
    private lateinit var deviceAdapter: BoundDeviceAdapter

    /** 验证码倒计时，按通道（改密码 / 改邮箱）分开存放。 */
    private var pwdCountdown: CountDownTimer? = null
    /**
     * A null timer means its channel is idle; renderBusy reads both fields to decide whether each
     * send-code button may be enabled.
     */
    private var emailCountdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and the insets listener below pads the
        // root by the system-bar sizes so content is not drawn under the status or navigation
        // bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        // 本地无令牌直接去登录页，不发任何请求。
        if (!app.sessionGate.hasToken()) {
            toast(getString(R.string.net_login_expired))
            goToLogin()
            return
        }
        // The coroutine is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed while verification is pending.
        lifecycleScope.launch {
            toast(getString(R.string.session_verifying))
            when (app.sessionGate.ensureVerified()) {
                SessionGuard.Verdict.NO_SESSION -> {
                    toast(getString(R.string.net_login_expired))
                    goToLogin()
                    return@launch
                }
                SessionGuard.Verdict.OFFLINE -> {
                    // 无法确认会话时只提示，不初始化页面。
                    toast(getString(R.string.session_verify_offline))
                    return@launch
                }
                SessionGuard.Verdict.VERIFIED -> {}
            }
            // 验证结果返回时页面可能已关闭，此时不再初始化。
            if (isFinishing || isDestroyed) return@launch
            // Set before setup so that onResume, which can run before this coroutine finishes,
            // does not refresh while deviceAdapter is still uninitialised.
            sessionReady = true
            setupDevices()
            renderAvatar()
            setupNotice()
            setupActions()
            setupBack()
            setupObservers()
            // This is the first load; later loads come from onResume.
            viewModel.refreshProfile()
            viewModel.refreshDevices()
        }
    }

    /**
     * finish() removes this page from the back stack, so Back on the login screen does not return
     * to an unverified profile.
     */
    private fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /** 设备列表初始显示空态，等设备数据回来后再切换。 */
    private fun setupDevices() {
        binding.recyclerDevices.layoutManager = LinearLayoutManager(this)
        // The first lambda handles an unbind tap on a row and the second formats epoch-second
        // timestamps, so rows use the same time format as this page.
        deviceAdapter = BoundDeviceAdapter(
            { device -> confirmUnbind(device) },
            { sec -> formatTime(sec) },
        )
        binding.recyclerDevices.adapter = deviceAdapter
        binding.textDevicesEmpty.setText(R.string.devices_empty)
        binding.recyclerDevices.visibility = View.GONE
        binding.textDevicesEmpty.visibility = View.VISIBLE
    }

    /**
     * The notice is read once during setup and is not observed; a blank string hides the whole
     * card.
     */
    private fun setupNotice() {
        val notice = viewModel.serverNotice()
        binding.cardNotice.visibility =
            if (notice.isBlank()) View.GONE else View.VISIBLE
        binding.tvNotice.text = notice
    }

    // ====== 点击入口 =======================================================

    private fun setupActions() {
        binding.btnBack.setOnClickListener { finish() }

        binding.btnSaveNickname.setOnClickListener {
            viewModel.setNickname(text(binding.inputNickname))
        }
        binding.btnSendPwdCode.setOnClickListener { sendCodeToCurrentEmail() }
        binding.btnChangePassword.setOnClickListener {
            viewModel.changePassword(
                text(binding.inputPwdEmail),
                text(binding.inputPwdCode),
                text(binding.inputNewPwd),
                text(binding.inputNewPwd2),
            )
        }

        binding.btnSendEmailCode.setOnClickListener {
            val newEmail = text(binding.inputNewEmail)
            // The email channel passes the new address straight to the view model without the
            // local format check that the password channel does; the lambda receives a second
            // count and locks only the email send button.
            viewModel.sendEmailCode(newEmail, 3) { sec ->
                startCountdown(binding.btnSendEmailCode, sec, isPassword = false)
            }
        }
        binding.btnChangeEmail.setOnClickListener {
            val newEmail = text(binding.inputNewEmail)
            viewModel.changeEmail(newEmail, text(binding.inputEmailCode))
        }

        binding.btnFeedback.setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }

        binding.btnClaimDevice.setOnClickListener { claimCurrentDevice() }

        binding.btnLogout.setOnClickListener { confirmLogout() }

        binding.tvAvatar.setOnClickListener { showAvatarDialog() }
    }

    /**
     * 绑定当前持有的设备：SN 与 flash 总量取自 [AccountViewModel.heldDevice]；
     * 没有已连接设备时只提示，不发请求。
     */
    private fun claimCurrentDevice() {
        // A null held device means nothing is connected, so only a toast is shown.
        val held = viewModel.heldDevice()
        if (held == null) {
            toast(getString(R.string.devices_need_connect))
            return
        }
        viewModel.claimDevice(held.sn, held.flashTotal)
    }

    /** 解绑前二次确认，确认后按 SN 解绑。 */
    private fun confirmUnbind(device: com.fenranix.cuso4__v1.net.DeviceApi.BoundDevice) {
        // Cancel has no listener and just closes the dialog; only Confirm calls the view model.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.devices_unbind_confirm))
            .setPositiveButton(getString(R.string.common_confirm)) { _, _ ->
                viewModel.unbindDevice(device.sn)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * 改密码前向 `inputPwdEmail` 中填写的邮箱发送验证码；邮箱格式不合法时直接拦截，不发请求。
     */
    private fun sendCodeToCurrentEmail() {
        val bindEmail = text(binding.inputPwdEmail)
        // A non-null emailError result means the address is invalid; the request is blocked before
        // it reaches the view model.
        if (AccountRules.emailError(bindEmail) != null) {
            toast(getString(R.string.account_err_email))
            return
        }
        viewModel.sendEmailCode(bindEmail, 2) { sec ->
            startCountdown(binding.btnSendPwdCode, sec, isPassword = true)
        }
    }

    /** 登出前二次确认，避免误点。 */
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.profile_logout_confirm))
            .setPositiveButton(getString(R.string.common_confirm)) { _, _ ->
                viewModel.logout()
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /** 系统返回键与顶部返回一样直接关闭本页。 */
    private fun setupBack() {
        // The callback is enabled from the start and is bound to this activity's lifecycle, so it
        // is removed automatically on destroy.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        })
    }

    // ====== 状态观察 =======================================================

    private fun setupObservers() {
        // All observers use this activity as lifecycle owner, so they only fire while it is at
        // least started.
        viewModel.profile.observe(this) { renderProfile(it) }

        // A null busy value counts as not busy.
        viewModel.busy.observe(this) { renderBusy(it == true) }

        viewModel.devices.observe(this) { renderDevices(it.orEmpty()) }

        // Each one-shot message is shown as a toast and then passed back through its consume
        // method, so it is not toasted again when the LiveData redelivers.
        viewModel.deviceNotice.observe(this) { notice ->
            if (notice != null) {
                toast(getString(notice))
                viewModel.consumeDeviceNotice()
            }
        }

        viewModel.formError.observe(this) { err ->
            if (err != null) {
                toast(getString(err))
                viewModel.consumeFormError()
            }
        }

        viewModel.failure.observe(this) { f ->
            if (f != null) {
                toast(NetText.reasonWithDetail(this, f))
                viewModel.consumeFailure()
            }
        }

        // 会话失效只处理一次，跳转登录页。
        viewModel.sessionExpired.observe(this) { expired ->
            if (expired == true) {
                // The view model is told first; the expiryHandled flag then makes sure only one
                // login navigation happens even if expiry is reported again before this page
                // closes.
                viewModel.onSessionExpiredHandled()
                if (!expiryHandled) {
                    expiryHandled = true
                    goToLogin()
                }
            }
        }

        // A logout success is the only success that also closes the page; every other success
        // message is just toasted and consumed.
        viewModel.success.observe(this) { msgRes ->
            if (msgRes == null) return@observe
            // 登出成功后提示并关闭本页。
            if (msgRes == R.string.account_logout_ok) {
                toast(getString(msgRes))
                viewModel.consumeSuccess()
                finish()
                return@observe
            }
            toast(getString(msgRes))
            viewModel.consumeSuccess()
        }
    }

    // ====== 头像：emoji 即头像 ============================================

    private fun showAvatarDialog() {
        // The saved avatar is compared against each choice so the current one gets a check mark in
        // the displayed labels only.
        val current = app.preferenceHelper.avatar
        val items = AVATAR_CHOICES.map { if (it == current) "$it ✓" else it }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.avatar_pick_title)
            .setItems(items) { _, which ->
                app.preferenceHelper.avatar = AVATAR_CHOICES[which]
                renderAvatar()
            }
            .setNeutralButton(R.string.avatar_clear) { _, _ ->
                app.preferenceHelper.avatar = ""
                renderAvatar()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun renderAvatar() {
        val emoji = app.preferenceHelper.avatar
        binding.tvAvatar.text = if (emoji.isBlank()) getString(R.string.avatar_placeholder) else emoji
    }

    // ====== 渲染 ===========================================================

    private fun renderProfile(p: AccountApi.Profile?) {
        // A null profile resets every field to the placeholder, clearing any values left from an
        // earlier load.
        if (p == null) {
            binding.tvDisplayName.setText(R.string.budget_placeholder)
            binding.tvUsername.setText(R.string.budget_placeholder)
            binding.tvEmail.setText(R.string.budget_placeholder)
            binding.tvCreatedAt.setText(R.string.budget_placeholder)
            binding.tvTokenExpires.text = ""
            binding.inputNickname.setText("")
            return
        }
        binding.tvDisplayName.text = p.displayName
        binding.tvUsername.text = p.username
        binding.tvEmail.text = p.emailMasked
        binding.tvCreatedAt.text = getString(R.string.profile_created_fmt, formatTime(p.createdAtSec))

        // 令牌过期时间未知（<= 0）时不显示。
        val expStamp = viewModel.tokenExpiresAtSec()
        binding.tvTokenExpires.text =
            if (expStamp > 0) getString(R.string.profile_expires_fmt, formatTime(expStamp)) else ""

        // 仅当用户没在编辑时同步服务端昵称，避免覆盖正在输入的内容。
        if (!binding.inputNickname.hasFocus()) {
            binding.inputNickname.setText(p.nickname)
        }
    }

    private fun renderDevices(list: List<com.fenranix.cuso4__v1.net.DeviceApi.BoundDevice>) {
        val empty = list.isEmpty()
        // Exactly one of the list and the empty-state text is visible at any time.
        binding.recyclerDevices.visibility = if (empty) View.GONE else View.VISIBLE
        binding.textDevicesEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        deviceAdapter.submitList(list)
    }

    private fun renderBusy(isBusy: Boolean) {
        binding.progressBusy.visibility = if (isBusy) View.VISIBLE else View.GONE
        binding.btnSaveNickname.isEnabled = !isBusy
        binding.btnChangePassword.isEnabled = !isBusy
        binding.btnChangeEmail.isEnabled = !isBusy
        // While a countdown runs, the send button stays disabled even after busy ends; only the
        // timer's onFinish turns it back on.
        binding.btnSendPwdCode.isEnabled = !isBusy && pwdCountdown == null
        binding.btnSendEmailCode.isEnabled = !isBusy && emailCountdown == null
        binding.btnClaimDevice.isEnabled = !isBusy
        binding.btnLogout.isEnabled = !isBusy
    }

    /**
     * 验证码发送成功后锁定按钮 [seconds] 秒、每秒刷新文案，防止连点。
     * 倒计时状态按通道（改邮箱 / 改密码）独立存放、互不干扰。
     */
    private fun startCountdown(button: MaterialButton, seconds: Int, isPassword: Boolean) {
        // Cancels the earlier timer on the same channel, so a resend never leaves two timers
        // writing to one button.
        if (isPassword) pwdCountdown?.cancel() else emailCountdown?.cancel()
        button.isEnabled = false
        // The multiplication is done in Long; for example, 60 seconds gives a 60000 ms timer that
        // ticks every 1000 ms.
        val timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so the label never shows 0 early; for example, 59001 ms left gives
                // (59001+999)/1000 = 60, and 1 ms left gives 1.
                val left = ((millisUntilFinished + 999) / 1000).toInt()
                button.text = getString(R.string.account_btn_resend_fmt, left)
            }
            override fun onFinish() {
                // Clearing the field lets later renderBusy calls enable this button again.
                if (isPassword) pwdCountdown = null else emailCountdown = null
                button.isEnabled = true
                button.setText(R.string.account_btn_send_code)
            }
        }
        // The timer is stored before it starts so that onDestroy and renderBusy can see it right
        // away.
        if (isPassword) pwdCountdown = timer else emailCountdown = timer
        timer.start()
    }

    // ====== 工具 ===========================================================

    private fun text(field: android.widget.EditText): String =
        field.text?.toString().orEmpty().trim()

    /**
     * Zero or negative seconds show the placeholder; otherwise seconds are multiplied by 1000 to
     * get a Date in milliseconds and formatted in the device's default locale and time zone.
     */
    private fun formatTime(epochSec: Long): String {
        if (epochSec <= 0L) return getString(R.string.budget_placeholder)
        // A new formatter is made on each call instead of sharing one instance.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return fmt.format(java.util.Date(epochSec * 1000L))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // 回到页面时刷新资料与设备列表；仅在会话已验证且仍有令牌时触网。
    private var expiryHandled = false
    private var sessionReady = false   // 会话验证已通过、页面已初始化
    override fun onResume() {
        super.onResume()
        // Refreshes only after verification has set up the page and while a token is still stored;
        // the expiry flag is reset so a later expiry can navigate again.
        if (sessionReady && viewModel.hasStoredToken()) {
            expiryHandled = false
            viewModel.refreshProfile()
            viewModel.refreshDevices()
        }
    }

    override fun onDestroy() {
        // The timers are cancelled so they stop ticking and writing to the buttons of a destroyed
        // activity.
        pwdCountdown?.cancel()
        emailCountdown?.cancel()
        pwdCountdown = null
        emailCountdown = null
        super.onDestroy()
    }
}
