/*
 * Runs the account screen's login, registration and password-reset forms. Button clicks read
 * trimmed field text and pass it to the shared AccountViewModel, which reports back through
 * LiveData streams: busy, session expiry, failures, successes and form errors. Each observer shows
 * a toast and then calls the view model's matching consume method. The one `page` field controls
 * which form is visible and how back navigation behaves. The one `countdown` timer throttles both
 * send-code buttons.
 */
package com.fenranix.cuso4__v1.ui.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.ActivityLoginBinding
import com.fenranix.cuso4__v1.net.NetText
import com.fenranix.cuso4__v1.viewmodel.AccountViewModel
import com.google.android.material.button.MaterialButton

/**
 * Login / register / password-reset activity.
 *
 * Login, register and reset are separate pages; exactly one is shown at a time.
 *
 * Responsibilities:
 * 1. Collect user input per page.
 * 2. Call AccountViewModel for auth actions.
 * 3. Drive send-code resend countdown.
 * 4. Show busy, success, or failure states.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Only one value is active at a time; `showPage` is the only place that changes it.
     */
    private enum class Page { LOGIN, REGISTER, RESET }

    private lateinit var binding: ActivityLoginBinding
    /**
     * The view model comes from the activity-scoped `viewModels()` delegate, so it outlives
     * configuration changes while this activity's views are recreated.
     */
    private val viewModel: AccountViewModel by viewModels()
    /**
     * This timer is shared by both send-code buttons. It is non-null only while a countdown runs,
     * and `renderBusy` reads it to keep those buttons disabled.
     */
    private var countdown: CountDownTimer? = null
    /**
     * `handleBack` reads this value. It is not saved in the bundle, so a recreated activity starts
     * again on the login page.
     */
    private var page: Page = Page.LOGIN

    override fun onCreate(savedInstanceState: Bundle?) {
        // `enableEdgeToEdge` is called before `super.onCreate` so the window is drawn behind the
        // system bars from the start. The insets listener below then pads the content back out.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the root by the system-bar insets so forms are not hidden under the status or
        // navigation bar. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }

        setupActions()
        setupBack()
        setupObservers()
        // The `page` field already defaults to LOGIN, but this call is still needed to set the
        // three pages' visibility and the title on first display.
        showPage(Page.LOGIN)
    }

    /** Wire button clicks for every page. */
    private fun setupActions() {
        binding.btnLater.setOnClickListener { finish() }
        binding.btnBack.setOnClickListener { handleBack() }

        binding.btnToRegister.setOnClickListener { showPage(Page.REGISTER) }
        binding.btnRegToLogin.setOnClickListener { showPage(Page.LOGIN) }
        binding.btnToReset.setOnClickListener { showPage(Page.RESET) }
        binding.btnResetToLogin.setOnClickListener { showPage(Page.LOGIN) }

        binding.btnLogin.setOnClickListener {
            viewModel.login(text(binding.inputId), text(binding.inputPassword))
        }

        binding.btnRegister.setOnClickListener {
            viewModel.register(
                username = text(binding.inputUsername),
                password = text(binding.inputPasswordReg),
                password2 = text(binding.inputPassword2),
                email = text(binding.inputEmail),
                code = text(binding.inputCode))
        }

        binding.btnResetSubmit.setOnClickListener {
            viewModel.resetPassword(
                email = text(binding.inputResetEmail),
                code = text(binding.inputResetCode),
                newPassword = text(binding.inputNewPassword),
                newPassword2 = text(binding.inputNewPassword2))
        }

        // Code purpose 1: registration.
        binding.btnSendCode.setOnClickListener {
            // The lambda may be invoked off the main thread, which is why `startCountdown`
            // re-posts itself to the UI thread.
            viewModel.sendEmailCode(text(binding.inputEmail), 1) { seconds ->
                startCountdown(binding.btnSendCode, seconds)
            }
        }

        // Code purpose 4: password reset.
        binding.btnSendResetCode.setOnClickListener {
            viewModel.sendEmailCode(text(binding.inputResetEmail), 4) { seconds ->
                startCountdown(binding.btnSendResetCode, seconds)
            }
        }
    }

    /** Route system back presses and top-left clicks through one shared page path. */
    private fun setupBack() {
        // The callback is always enabled, so it intercepts every back press. `handleBack` must
        // therefore call `finish()` itself when the user is on the login page. Tying it to this
        // lifecycle removes the callback when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })
    }

    /** Return to login first; close the activity only when already on login. */
    private fun handleBack() {
        if (page == Page.LOGIN) {
            finish()
        } else {
            showPage(Page.LOGIN)
        }
    }

    /**
     * Show exactly one of the three independent form pages.
     *
     * @param target Page that should be visible after the switch.
     */
    private fun showPage(target: Page) {
        page = target
        // GONE rather than INVISIBLE means the hidden pages take no layout space.
        binding.pageLogin.visibility =
            if (target == Page.LOGIN) View.VISIBLE else View.GONE
        binding.pageRegister.visibility =
            if (target == Page.REGISTER) View.VISIBLE else View.GONE
        binding.pageReset.visibility =
            if (target == Page.RESET) View.VISIBLE else View.GONE

        val titleRes = when (target) {
            Page.LOGIN -> R.string.account_title_login
            Page.REGISTER -> R.string.account_tab_register
            Page.RESET -> R.string.account_btn_forgot
        }
        binding.tvTitle.setText(titleRes)
    }

    /**
     * Observe business results and map them to forms and status.
     *
     * `failure` is turned into text through the shared `NetText` mapping.
     */
    private fun setupObservers() {
        // `it == true` treats a null value as not busy.
        viewModel.busy.observe(this) { renderBusy(it == true) }

        viewModel.sessionExpired.observe(this) { expired ->
            if (expired == true) {
                toast(getString(R.string.net_login_expired))
                // LiveData hands its latest value to each new observer, for example after
                // rotation. Each handler here therefore calls the matching consume method right
                // after showing its toast.
                viewModel.onSessionExpiredHandled()
            }
        }

        viewModel.failure.observe(this) { fail ->
            if (fail != null) {
                toast(NetText.reasonWithDetail(this, fail))
                viewModel.consumeFailure()
            }
        }

        // A null id is the consumed state and is skipped.
        viewModel.success.observe(this) { resId ->
            if (resId == null) return@observe
            // Login and register success close the screen. Reset success returns to the login
            // form. Any other success id only shows its toast.
            when (resId) {
                R.string.account_login_ok, R.string.account_register_ok -> {
                    toast(getString(resId))
                    viewModel.consumeSuccess()
                    finish()
                }
                R.string.account_reset_done -> {
                    toast(getString(resId))
                    viewModel.consumeSuccess()
                    // Reset success → bounce back to login page so the user can sign in.
                    showPage(Page.LOGIN)
                }
                else -> {
                    toast(getString(resId)); viewModel.consumeSuccess()
                }
            }
        }

        // Form validation errors arrive as string ids; forward them to a Toast.
        viewModel.formError.observe(this) { resId ->
            if (resId != null) {
                toast(getString(resId))
                viewModel.consumeFormError()
            }
        }
    }

    /**
     * Disable action buttons while busy and show the loading copy.
     */
    private fun renderBusy(busy: Boolean) {
        // Every action button is disabled while a request is in flight, so a double tap cannot
        // send the same request twice.
        binding.progressBusy.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !busy
        binding.btnRegister.isEnabled = !busy
        binding.btnResetSubmit.isEnabled = !busy
        // Send-code buttons stay disabled while a countdown is running.
        binding.btnSendCode.isEnabled = !busy && countdown == null
        binding.btnSendResetCode.isEnabled = !busy && countdown == null
        if (busy) {
            // Busy swaps every submit label to the loading text; the else branch restores each
            // button's own label.
            binding.btnLogin.setText(R.string.account_busy)
            binding.btnRegister.setText(R.string.account_busy)
            binding.btnResetSubmit.setText(R.string.account_busy)
        } else {
            binding.btnLogin.setText(R.string.account_btn_login)
            binding.btnRegister.setText(R.string.account_btn_register)
            binding.btnResetSubmit.setText(R.string.account_btn_save)
        }
    }

    /**
     * Start a send-code resend countdown.
     *
     * Countdown ticks touch Android view state, so they must run on the main thread.
     * If the callback returns on a worker thread, hop back before `CountDownTimer.start()`.
     */
    private fun startCountdown(button: MaterialButton, seconds: Int) {
        // If not on the main thread, the same call is posted to the UI thread and this invocation
        // returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { startCountdown(button, seconds) }
            return
        }
        // Any earlier timer is stopped first, so only one timer ever writes to `countdown`.
        countdown?.cancel()
        button.isEnabled = false
        // The total length is the seconds value times 1,000 ms, with one tick per second; 60
        // seconds gives 60,000 ms.
        countdown = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The division rounds up to whole seconds: 59,400 ms gives 60,399 / 1,000 = 60,
                // and 59,000 ms gives 59. The label therefore never shows 0 before `onFinish`
                // runs.
                val s = ((millisUntilFinished + 999) / 1000L).toInt()
                button.text = getString(R.string.account_btn_resend_fmt, s)
            }

            override fun onFinish() {
                // Clearing the field lets `renderBusy` enable the send buttons again on later busy
                // changes.
                countdown = null
                button.isEnabled = true
                button.setText(R.string.account_btn_send_code)
            }
        }.start()
    }

    /**
     * A null Editable becomes an empty string, and surrounding whitespace is removed before the
     * value reaches the view model.
     */
    private fun text(field: EditText): String = field.text?.toString().orEmpty().trim()

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // The timer is cancelled so no tick or finish callback touches views or `getString` after
        // destruction.
        countdown?.cancel()
        countdown = null
        super.onDestroy()
    }
}
