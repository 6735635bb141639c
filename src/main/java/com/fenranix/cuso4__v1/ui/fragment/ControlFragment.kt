/*
 * Runs the control screen for a connected display device. It hands the app-wide BLE client to its
 * own ControlViewModel and sets up listeners that check the connection before each view-model
 * command. It also subscribes observers that copy LiveData back into the widgets, with guard flags
 * that stop those writes from being treated as user input. Developer mode decides which diagnostic
 * cards are shown and how battery, temperature and firmware text is formatted. Update checks
 * report back through view-model callbacks, and downloads then run on a coroutine scope that is
 * rebuilt in onCreateView and cancelled in onDestroyView.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import com.fenranix.cuso4__v1.databinding.FragmentControlBinding
import com.fenranix.cuso4__v1.extension.ExtActionPolicy
import com.fenranix.cuso4__v1.extension.ExtStatus
import com.fenranix.cuso4__v1.net.NetText
import com.fenranix.cuso4__v1.ui.VerifyState
import com.fenranix.cuso4__v1.ui.activity.LoginActivity
import com.fenranix.cuso4__v1.ui.activity.ProfileActivity
import com.fenranix.cuso4__v1.ui.glasses.GlassesCardBinder
import com.fenranix.cuso4__v1.util.CuEncoderThreadSettings
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.ImageProcessor
import com.fenranix.cuso4__v1.util.IntelHex
import com.fenranix.cuso4__v1.util.LocaleHelper
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.UpdateChecker
import com.fenranix.cuso4__v1.viewmodel.AccountViewModel
import com.fenranix.cuso4__v1.viewmodel.ControlViewModel
import com.fenranix.cuso4__v1.viewmodel.DeviceViewModel
import com.google.android.material.slider.Slider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 控制页 Fragment。
 *
 * 功能清单：
 * - 亮度调节、背光开关、信号增强、旋转角度（0°/90°/180°/270°）。
 * - 显示信息（电量、充电状态、温度）。
 * - 播放控制（暂停/恢复）。
 * - 设备操作（查询电量、刷新状态、查询统计、设备重置）。
 * - 开发者模式下的诊断信息（设备验证、错误统计、统计、日志、编码线程）。
 * - 附属软件状态与操作。
 * - 当前设备（已连接设备展示与设备页入口）。
 * - 账号入口、语言/主题切换、清缓存、软件/固件更新检查。
 */
class ControlFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; code that may run after the view is
     * gone, such as download progress callbacks, checks this field directly instead of going
     * through binding.
     */
    private var _binding: FragmentControlBinding? = null
    /**
     * Throws a NullPointerException if read after onDestroyView has cleared _binding, so it must
     * only be used while a view exists.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment, so brightness, rotation, stats and the other control state live and
     * die with it, while the two view models below are shared through the host activity.
     */
    internal val viewModel: ControlViewModel by viewModels()
    private val deviceViewModel: DeviceViewModel by activityViewModels()
    private val accountViewModel: AccountViewModel by activityViewModels()

    /**
     * Whether the error detail panel is open; set by the toggle button, forced true when a report
     * has a nonzero counter, and reset to false whenever the panel is collapsed by code.
     */
    private var errorExpanded = false
    /**
     * Fed one elapsedRealtime timestamp per version-label tap; onVersionTapped acts only when tap
     * returns true.
     */
    private val devModeTaps = DeveloperMode.TapCounter()
    /**
     * Guard for programmatic writes to the encoder switch, kept apart from ignoreSwitchChange so
     * the two switch groups never mask each other.
     */
    private var ignoreEncoderSwitchChange = false

    /** 眼镜卡片绑定器。 */
    private var glassesCardBinder: GlassesCardBinder? = null

    // 下载和 OTA 组合流程的生命周期作用域。
    private var downloadScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** 防止 Switch 状态回滚时触发无限循环 */
    private var ignoreSwitchChange = false

    /** 最近一次已提示的校验通知 token，用于去重 */
    private var lastNoticeToken: Long = 0L

    // ========== 生命周期 ==========
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        _binding = FragmentControlBinding.inflate(inflater, container, false)
        // Recreated for every new view because onDestroyView cancels the previous scope, and a
        // cancelled scope cannot run new work; the Main dispatcher lets coroutine bodies touch
        // views, and SupervisorJob keeps one failed download from cancelling its siblings.
        downloadScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        return binding.root
    }

    /**
     * Order matters here: the BLE client is given to the view model before any setup step can
     * issue a command, observers are attached after the listeners exist, and renderPlaybackState
     * runs last to paint the current state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val app = requireActivity().application as CUSO4Application
        // Called on every view creation with the same application-level client, so the view model
        // always points at the shared connection.
        viewModel.setBleClient(app.bleClient)

        setupRealtimeControls()
        setupMiscControls()
        setupEncoderThreads()
        setupDeveloperMode()
        setupObservers()
        setupVerifyObservers()
        setupCurrentDevice()
        // The binder is kept in a field only so onDestroyView can drop it along with the view.
        glassesCardBinder = GlassesCardBinder(requireActivity(), binding, viewLifecycleOwner).also {
            it.bind()
        }
        renderPlaybackState()
    }

    // ========== 设备验证展示 ==========

    /** 设备验证状态观察（状态由 DeviceViewModel 承载） */
    private fun setupVerifyObservers() {
        // Each of the three sources triggers a full redraw because renderDeviceVerify reads all
        // current values itself and ignores the emitted one.
        deviceViewModel.verifyResult.observe(viewLifecycleOwner) { renderDeviceVerify() }
        deviceViewModel.connectedMac.observe(viewLifecycleOwner) { renderDeviceVerify() }
        deviceViewModel.connectedDeviceName.observe(viewLifecycleOwner) { renderDeviceVerify() }
        deviceViewModel.verifyNotice.observe(viewLifecycleOwner) { notice ->
            // 按 token 去重，同一通知只提示一次
            if (notice == null || notice.token == lastNoticeToken) return@observe
            // The token is stored in a fragment field that outlives the view, so when LiveData
            // redelivers its latest notice to a recreated view the token matches and no second
            // toast appears.
            lastNoticeToken = notice.token
            android.widget.Toast.makeText(
                requireContext(), getString(notice.messageRes), android.widget.Toast.LENGTH_LONG
            ).show()
        }
        // Asks DeviceViewModel to recompute the verify state, then renders at once from whatever
        // values are already present.
        deviceViewModel.refreshVerifyState()
        renderDeviceVerify()
    }

    /**
     * Outside developer mode only the device line is set, to the no-device text. Otherwise a
     * missing name or verify result gives serial 0, zero flash bytes and
     * VerifyState.textRes(null). For example, with a name but no result yet, the card shows the
     * name with serial 0.
     */
    private fun renderDeviceVerify() {
        if (!DeveloperMode.isEnabled()) {
            binding.tvVerifyDevice.text = getString(R.string.device_none)
            binding.tvVerifySn.text = ""
            binding.tvVerifyFlash.text = ""
            binding.tvVerifyState.text = ""
            return
        }
        val name = deviceViewModel.connectedDeviceName.value
        val v = deviceViewModel.verifyResult.value
        binding.tvVerifyDevice.text =
            if (name == null) getString(R.string.device_none) else getString(R.string.device_name_format, name)
        // Serial and flash figures need both a device name and a verify result; if either is
        // missing, 0 is shown.
        binding.tvVerifySn.text = getString(R.string.device_sn_fmt, if (name != null && v != null) v.displaySn else 0L)
        binding.tvVerifyFlash.text = VerifyState.flashText(
            requireContext(),
            if (name != null && v != null) v.displayFlashTotalBytes else 0L,
        )
        binding.tvVerifyState.text = getString(
            R.string.verify_state_fmt,
            getString(VerifyState.textRes(if (name == null) null else v)),
        )
    }

    // ==========================================================
    // 实时控制（亮度、背光、信号增强、旋转、暂停/恢复）
    // ==========================================================

    private fun setupRealtimeControls() {
        // ── 亮度滑块 ──
        // 滑块仅在用户松手后下发亮度
        binding.seekbarBrightness.value = (viewModel.brightness.value ?: 50).toFloat()
        // Label and slider both fall back to 50 while the brightness LiveData has no value yet.
        binding.tvBrightnessValue.text = "${viewModel.brightness.value ?: 50}%"
        // While dragging, only the percentage label changes; no command is sent.
        binding.seekbarBrightness.addOnChangeListener { _, value, _ ->
            binding.tvBrightnessValue.text = "${value.toInt()}%"
        }
        // The brightness command goes out once, on release, with the final position.
        binding.seekbarBrightness.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                if (!isDeviceConnected()) { showNotConnected(); return }
                // The slider value is a Float and is truncated toward zero, so 62.9 sends 62.
                viewModel.setBrightness(slider.value.toInt())
            }
        })

        // ── 背光 Switch ──
        binding.switchBacklight.isChecked = viewModel.backlightOn.value ?: true
        // When disconnected, the switch is flipped back under ignoreSwitchChange so that the
        // revert does not call this listener's logic again.
        binding.switchBacklight.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreSwitchChange) return@setOnCheckedChangeListener
            if (!isDeviceConnected()) {
                showNotConnected()
                ignoreSwitchChange = true
                binding.switchBacklight.isChecked = !isChecked
                ignoreSwitchChange = false
                return@setOnCheckedChangeListener
            }
            // toggleBacklight takes no argument; the new state comes from the view model, and the
            // backlightOn observer then brings the switch into line.
            viewModel.toggleBacklight()
        }

        // ── 信号增强 Switch ──
        binding.switchSignalBoost.isChecked = viewModel.signalBoost.value == true
        // Turning boost off is sent immediately, while turning it on needs confirmation; each path
        // shows the restarting toast once the command is sent.
        binding.switchSignalBoost.setOnCheckedChangeListener { _, requestedEnabled ->
            if (ignoreSwitchChange) return@setOnCheckedChangeListener
            if (!isDeviceConnected()) {
                showNotConnected()
                ignoreSwitchChange = true
                binding.switchSignalBoost.isChecked = !requestedEnabled
                ignoreSwitchChange = false
                return@setOnCheckedChangeListener
            }
            if (!requestedEnabled) {
                viewModel.setSignalBoost(false)
                Toast.makeText(requireContext(), getString(R.string.signal_boost_restarting), Toast.LENGTH_LONG).show()
                return@setOnCheckedChangeListener
            }
            // 开启前先回退开关，确认后再真正启用
            ignoreSwitchChange = true
            // Set back to off before the dialog opens, so cancelling or dismissing the dialog
            // leaves the switch already correct with no extra handler.
            binding.switchSignalBoost.isChecked = false
            ignoreSwitchChange = false
            // Only the positive button enables boost; the negative button has no handler.
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.signal_boost_title))
                .setMessage(getString(R.string.signal_boost_confirm_message))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.signal_boost_confirm_ok)) { _, _ ->
                    ignoreSwitchChange = true
                    // The switch is set to on under the guard, so this write does not reopen the
                    // dialog, and only then is the command sent.
                    binding.switchSignalBoost.isChecked = true
                    ignoreSwitchChange = false
                    viewModel.setSignalBoost(true)
                    Toast.makeText(requireContext(), getString(R.string.signal_boost_restarting), Toast.LENGTH_LONG).show()
                }
                .show()
        }

        // ── 旋转角度 ──
        setupRotationSpinner()

        // ── 播放控制 ──
        binding.btnPause.setOnClickListener {
            // Each button uses the same pattern: show the not-connected toast and stop, or forward
            // to one view-model command.
            if (!isDeviceConnected()) { showNotConnected(); return@setOnClickListener }
            viewModel.pausePlayback()
        }
        binding.btnResume.setOnClickListener {
            if (!isDeviceConnected()) { showNotConnected(); return@setOnClickListener }
            viewModel.resumePlayback()
        }

        // Battery is also requested automatically on every transition to Connected in
        // setupCurrentDevice.
        binding.btnGetBattery.setOnClickListener {
            if (!isDeviceConnected()) { showNotConnected(); return@setOnClickListener }
            viewModel.requestBattery()
        }
        binding.btnRefreshStatus.setOnClickListener {
            if (!isDeviceConnected()) { showNotConnected(); return@setOnClickListener }
            viewModel.refreshStatus()
        }
    }

    // ==========================================================
    // 旋转角度 Spinner
    // ==========================================================

    private fun setupRotationSpinner() {
        // The list index, not the degree value, is what is stored in rotation and sent: position 2
        // means 180°.
        val values = arrayOf("0°", "90°", "180°", "270°")
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, values)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerRotation.adapter = adapter
        // rotation holds a list index, with 0 used while it has no value.
        binding.spinnerRotation.setSelection(viewModel.rotation.value ?: 0)
        binding.spinnerRotation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A spinner reports a selection once on its first layout after the adapter and
            // selection are set; this flag discards that call so no command is sent just for
            // opening the screen.
            private var isFirstCall = true
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isFirstCall) { isFirstCall = false; return }
                // 仅在真正改变时才发送命令
                if (position != viewModel.rotation.value) {
                    if (!isDeviceConnected()) { showNotConnected(); return }
                    viewModel.setRotation(position)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // ==========================================================
    // 辅助功能控制（语言、缓存、更新检查）
    // ==========================================================

    private fun setupMiscControls() {
        // The profile button is wired first, but where it leads is decided again on each click.
        setupProfileEntry()

        // ── 错误信息展开/折叠 ──
        binding.btnErrorToggle.setOnClickListener {
            // Manual toggle of the error panel; renderErrorReport can later open it again if a
            // report has errors.
            errorExpanded = !errorExpanded
            binding.layoutErrorDetail.visibility = if (errorExpanded) View.VISIBLE else View.GONE
            binding.btnErrorToggle.text = getString(if (errorExpanded) R.string.collapse else R.string.expand)
        }

        // ── 查询统计 ──
        binding.btnQueryStats.setOnClickListener {
            if (!isDeviceConnected()) { showNotConnected(); return@setOnClickListener }
            viewModel.queryStats()
        }

        // ── 版本号（连点切换开发者模式） ──
        binding.tvAppVersion.text = "v7.2.0"
        // Taps are counted in onVersionTapped, not on this listener, so the tap window rule lives
        // in TapCounter.
        binding.tvAppVersion.setOnClickListener { onVersionTapped() }

        // ── 语言切换 ──
        binding.btnLanguageToggle.setOnClickListener {
            // The locale change only takes effect in resources after the activity is recreated;
            // the toast is shown first, using the string as resolved before the switch.
            LocaleHelper.toggleLanguage(requireContext())
            Toast.makeText(requireContext(), getString(R.string.language_switched), Toast.LENGTH_SHORT).show()
            requireActivity().recreate()
        }

        // ── 主题三模式轮换（系统 → 深色 → 浅色） ──
        binding.btnThemeToggle.setOnClickListener { cycleTheme() }
        // Sets the label from the stored mode so it is correct before any tap.
        updateThemeButtonLabel()

        // ── 清缓存（未连接也可用） ──
        binding.btnClearCache.setOnClickListener { clearCache() }

        // Reset always goes through a confirmation dialog, which first checks the connection.
        binding.btnDeviceReset.setOnClickListener { confirmDeviceReset() }

        // ── 软件更新检查 ──
        binding.btnCheckAppUpdate.setOnClickListener { checkSoftwareUpdate() }

        // ── 固件更新检查 ──
        binding.btnCheckFwUpdate.setOnClickListener { checkFirmwareUpdate() }
    }

    /** 版本号连点达到次数后切换开发者模式。 */
    private fun onVersionTapped() {
        // elapsedRealtime is monotonic, so tap timing is unaffected by changes to the wall clock.
        if (!devModeTaps.tap(SystemClock.elapsedRealtime())) return
        // The returned value is the new state; card visibility is updated separately by the
        // DeveloperMode.enabled observer.
        val on = DeveloperMode.toggle()
        Toast.makeText(
            requireContext(),
            getString(if (on) R.string.dev_mode_on else R.string.dev_mode_off),
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Outside developer mode the switch snaps back to checked and nothing is saved; inside it, the
     * choice updates the in-memory setting and is persisted to preferences.
     */
    private fun setupEncoderThreads() {
        binding.switchEncoderMultiThread.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreEncoderSwitchChange) return@setOnCheckedChangeListener
            if (!DeveloperMode.isEnabled()) {
                ignoreEncoderSwitchChange = true
                binding.switchEncoderMultiThread.isChecked = true
                ignoreEncoderSwitchChange = false
                return@setOnCheckedChangeListener
            }
            CuEncoderThreadSettings.setRequestedMultiThread(isChecked)
            PreferenceHelper(requireContext()).isEncoderMultiThread = isChecked
        }
    }

    // ==========================================================
    // 开发者模式：诊断卡片显隐
    // ==========================================================

    private fun setupDeveloperMode() {
        // On every mode change the five diagnostic cards are shown or hidden and the encoder
        // switch is resynced. Battery, temperature and firmware text are then redrawn, since their
        // format depends on the mode, and the developer-only fields are filled in or cleared.
        DeveloperMode.enabled.observe(viewLifecycleOwner) { on ->
            binding.cardDeviceVerify.visibility = if (on) View.VISIBLE else View.GONE
            binding.cardErrorStats.visibility = if (on) View.VISIBLE else View.GONE
            binding.cardStats.visibility = if (on) View.VISIBLE else View.GONE
            binding.cardLog.visibility = if (on) View.VISIBLE else View.GONE
            binding.cardEncoderThreads.visibility = if (on) View.VISIBLE else View.GONE
            ignoreEncoderSwitchChange = true
            binding.switchEncoderMultiThread.isChecked =
                if (on) CuEncoderThreadSettings.isRequestedMultiThread() else true
            ignoreEncoderSwitchChange = false
            renderBattery()
            renderTemperature()
            renderFwVersion()
            if (on) {
                renderDeviceVerify()
                renderErrorReport(viewModel.errorReport.value)
                renderStats(viewModel.stats.value)
                binding.tvLog.text = viewModel.logMessages.value ?: ""
            } else {
                binding.tvVerifySn.text = ""
                binding.tvVerifyFlash.text = ""
                binding.tvVerifyState.text = ""
                binding.tvLog.text = ""
                // Error fields are cleared only when a report exists; with no report they are
                // already blank from renderErrorReport.
                if (viewModel.errorReport.value != null) {
                    binding.tvErrCrc16.text = ""; binding.tvErrFlashWrite.text = ""
                    binding.tvErrFlashVerify.text = ""; binding.tvErrBleNotify.text = ""
                    binding.tvErrOtaCrc32.text = ""; binding.tvErrAnimLoad.text = ""
                    binding.tvErrFileSize.text = ""; binding.tvErrSeqGaps.text = ""
                    binding.tvErrHardFaults.text = ""
                    binding.layoutErrorDetail.visibility = View.GONE
                    errorExpanded = false
                    binding.btnErrorToggle.text = getString(R.string.expand)
                }
                binding.tvStats.text = ""
            }
        }
    }

    private fun setupProfileEntry() {
        binding.btnProfile.setOnClickListener {
            // The token check runs on each click, so logging in or out elsewhere changes the
            // destination without reopening this screen.
            val target = if (accountViewModel.hasStoredToken()) {
                ProfileActivity::class.java
            } else {
                LoginActivity::class.java
            }
            startActivity(Intent(requireContext(), target))
        }
    }

    /**
     * 附属软件状态行：
     * - 点击状态文字刷新；
     * - 长按按钮请求卸载；
     * - 点击按钮执行当前状态对应的动作。
     */
    private fun setupExtRow() {
        val app = requireActivity().application as CUSO4Application
        // The extension manager belongs to the application, so its status outlives this view and
        // is re-observed for each new one.
        val mgr = app.extManager

        binding.tvExtState.setOnClickListener { mgr.refresh() }
        // Returning true consumes the long press, so the normal click action does not also fire.
        binding.btnExtAction.setOnLongClickListener {
            mgr.requestUninstall()
            true
        }
        binding.btnExtAction.setOnClickListener {
            // A tap before any status has arrived does nothing.
            val st = mgr.status.value ?: return@setOnClickListener
            // Only INSTALL, UPDATE, ENABLE and OPEN trigger work; every other action is ignored
            // here, and ExtActionPolicy.clickable controls the button's enabled state too.
            when (ExtActionPolicy.actionOf(st)) {
                com.fenranix.cuso4__v1.extension.ExtAction.INSTALL,
                com.fenranix.cuso4__v1.extension.ExtAction.UPDATE -> mgr.installOrUpdate()
                com.fenranix.cuso4__v1.extension.ExtAction.ENABLE -> mgr.enable()
                com.fenranix.cuso4__v1.extension.ExtAction.OPEN -> mgr.open()
                else -> Unit
            }
        }
        mgr.status.observe(viewLifecycleOwner) { st -> renderExt(st) }

        // Asks for a fresh status at once; the observer above renders it when it arrives.
        mgr.refresh()
    }

    private fun renderExt(st: ExtStatus) {
        val action = ExtActionPolicy.actionOf(st)
        // A nonzero errorRes replaces the state text, but the button label and enabled flag below
        // still follow the action. This when has no else branch, so any new ExtAction value must
        // be handled here before the code compiles.
        binding.tvExtState.text = if (st.errorRes != 0) getString(st.errorRes) else when (action) {
            com.fenranix.cuso4__v1.extension.ExtAction.DOWNLOADING ->
                getString(R.string.ext_state_downloading_fmt, st.downloadPercent.coerceAtLeast(0))
            com.fenranix.cuso4__v1.extension.ExtAction.INSTALL -> getString(R.string.ext_state_not_installed)
            com.fenranix.cuso4__v1.extension.ExtAction.UPDATE ->
                getString(R.string.ext_state_update, st.latestVersionName ?: "")
            com.fenranix.cuso4__v1.extension.ExtAction.ENABLE -> getString(R.string.ext_state_installed)
            // OPEN shows the connected text only while the status reports a connection, otherwise
            // the installed text.
            com.fenranix.cuso4__v1.extension.ExtAction.OPEN ->
                if (st.connected) getString(R.string.ext_state_connected) else getString(R.string.ext_state_installed)
            com.fenranix.cuso4__v1.extension.ExtAction.CHECKING -> getString(R.string.ext_state_checking)
            com.fenranix.cuso4__v1.extension.ExtAction.WAITING_INSTALL -> getString(R.string.ext_state_wait_install)
            com.fenranix.cuso4__v1.extension.ExtAction.ENABLING -> getString(R.string.ext_state_enabling)
            com.fenranix.cuso4__v1.extension.ExtAction.UNINSTALLING -> getString(R.string.ext_state_uninstalling)
            com.fenranix.cuso4__v1.extension.ExtAction.UNAVAILABLE -> getString(R.string.ext_state_not_ready)
        }
        binding.btnExtAction.text = when (action) {
            com.fenranix.cuso4__v1.extension.ExtAction.INSTALL -> getString(R.string.ext_btn_install)
            com.fenranix.cuso4__v1.extension.ExtAction.UPDATE -> getString(R.string.ext_btn_update)
            com.fenranix.cuso4__v1.extension.ExtAction.ENABLE -> getString(R.string.ext_btn_enable)
            com.fenranix.cuso4__v1.extension.ExtAction.OPEN -> getString(R.string.ext_btn_open)
            com.fenranix.cuso4__v1.extension.ExtAction.WAITING_INSTALL -> getString(R.string.ext_btn_wait_install)
            com.fenranix.cuso4__v1.extension.ExtAction.ENABLING -> getString(R.string.ext_btn_enabling)
            com.fenranix.cuso4__v1.extension.ExtAction.UNINSTALLING -> getString(R.string.ext_btn_uninstalling)
            com.fenranix.cuso4__v1.extension.ExtAction.DOWNLOADING -> getString(R.string.ext_btn_downloading)
            else -> getString(R.string.ext_btn_install)
        }
        binding.btnExtAction.isEnabled = ExtActionPolicy.clickable(action)
    }

    // ==========================================================
    // 观察者：battery / charge / backlight / signalBoost / rotation / error / log
    // ==========================================================

    private fun setupObservers() {
        // The extension row is wired from here, so its observer is attached together with the rest
        // of the LiveData observers.
        setupExtRow()
        // 电池
        viewModel.batteryVoltage.observe(viewLifecycleOwner) { renderBattery() }
        // Voltage and percentage arrive separately; both redraw the whole battery line from
        // current values.
        viewModel.batteryPercentage.observe(viewLifecycleOwner) { renderBattery() }

        // 充电状态
        viewModel.chargeStatus.observe(viewLifecycleOwner) { status ->
            binding.tvChargeStatus.text = when (status) {
                // Codes 1, 2 and 0 map to charging, charge done and no battery; any other value,
                // including null, leaves the label blank.
                1 -> getString(R.string.charging)
                2 -> getString(R.string.charge_done)
                0 -> getString(R.string.no_battery)
                else -> ""
            }
        }

        // 背光
        viewModel.backlightOn.observe(viewLifecycleOwner) { on ->
            if (binding.switchBacklight.isChecked != on) {
                // Written only when it differs, and under the guard, so a state pushed from the
                // device is not sent back as a new toggle.
                ignoreSwitchChange = true
                binding.switchBacklight.isChecked = on
                ignoreSwitchChange = false
            }
        }

        // 信号增强
        viewModel.signalBoost.observe(viewLifecycleOwner) { signalBoost ->
            if (binding.switchSignalBoost.isChecked != signalBoost) {
                ignoreSwitchChange = true
                binding.switchSignalBoost.isChecked = signalBoost
                ignoreSwitchChange = false
            }
        }

        // 旋转
        viewModel.rotation.observe(viewLifecycleOwner) { rot ->
            if (binding.spinnerRotation.selectedItemPosition != rot) {
                // Triggers onItemSelected, which sends nothing because the position now equals
                // rotation.
                binding.spinnerRotation.setSelection(rot)
            }
        }

        // 温度
        viewModel.temperature.observe(viewLifecycleOwner) { renderTemperature() }

        // 播放状态
        viewModel.isPaused.observe(viewLifecycleOwner) { renderPlaybackState() }
        // Any of the four flags redraws the playback text and control availability.
        viewModel.isCharging.observe(viewLifecycleOwner) { renderPlaybackState() }
        viewModel.isChargeDone.observe(viewLifecycleOwner) { renderPlaybackState() }
        viewModel.isLowBattery.observe(viewLifecycleOwner) { renderPlaybackState() }
        // A non-empty message is shown once and then consumed, so LiveData redelivery to a later
        // view finds nothing to show.
        viewModel.deviceEvent.observe(viewLifecycleOwner) { msg ->
            if (msg.isNullOrEmpty()) return@observe
            android.widget.Toast.makeText(requireContext(), msg, android.widget.Toast.LENGTH_SHORT).show()
            viewModel.consumeDeviceEvent()
        }

        // 固件版本
        viewModel.fwVersion.observe(viewLifecycleOwner) { renderFwVersion() }

        // 错误统计
        viewModel.errorReport.observe(viewLifecycleOwner) { err ->
            renderErrorReport(err)
        }

        // 日志
        viewModel.logMessages.observe(viewLifecycleOwner) { logs ->
            if (!DeveloperMode.isEnabled()) return@observe
            // Logs still update the view model while developer mode is off; they are copied into
            // the card only when it is on.
            binding.tvLog.text = logs
        }

        // 统计
        viewModel.stats.observe(viewLifecycleOwner) { stats -> renderStats(stats) }

        // 设备重置完成通知
        // The value already held when the view subscribes was shown to an earlier view.
        val seenResetAck = viewModel.deviceResetAck.value
        // Only a timestamp different from the one held at subscribe time produces the reset toast.
        viewModel.deviceResetAck.observe(viewLifecycleOwner) { timestamp ->
            if (timestamp == null || timestamp == seenResetAck) return@observe
            android.widget.Toast.makeText(
                requireContext(), getString(R.string.device_reset_ack),
                android.widget.Toast.LENGTH_LONG,
            ).show()
        }
        // The refreshing flag changes only which controls are enabled, not the playback text.
        viewModel.isRefreshing.observe(viewLifecycleOwner) { renderAvailability() }
    }

    /**
     * With developer mode off or no report, every counter is blanked and the panel is collapsed.
     * With a report, all nine counters are filled in and the panel opens by itself if any counter
     * is above zero.
     */
    private fun renderErrorReport(err: ControlViewModel.ErrorReport?) {
        if (!DeveloperMode.isEnabled() || err == null) {
            binding.tvErrCrc16.text = ""; binding.tvErrFlashWrite.text = ""
            binding.tvErrFlashVerify.text = ""; binding.tvErrBleNotify.text = ""
            binding.tvErrOtaCrc32.text = ""; binding.tvErrAnimLoad.text = ""
            binding.tvErrFileSize.text = ""; binding.tvErrSeqGaps.text = ""
            binding.tvErrHardFaults.text = ""
            binding.layoutErrorDetail.visibility = View.GONE
            errorExpanded = false
            binding.btnErrorToggle.text = getString(R.string.expand)
            return
        }
        binding.tvErrCrc16.text = getString(R.string.err_crc16, err.crc16)
        binding.tvErrFlashWrite.text = getString(R.string.err_flash_write, err.flashWrite)
        binding.tvErrFlashVerify.text = getString(R.string.err_flash_verify, err.flashVerify)
        binding.tvErrBleNotify.text = getString(R.string.err_ble_notify, err.bleNotify)
        binding.tvErrOtaCrc32.text = getString(R.string.err_ota_crc32, err.otaCrc32)
        binding.tvErrAnimLoad.text = getString(R.string.err_anim_load, err.animLoad)
        binding.tvErrFileSize.text = getString(R.string.err_file_size, err.fileSize)
        binding.tvErrSeqGaps.text = getString(R.string.err_seq_gaps, err.seqGaps)
        binding.tvErrHardFaults.text = getString(R.string.err_hard_faults, err.hardFaults)
        // For example crc16 = 0 and seqGaps = 3 is enough to open the panel; a report with all
        // counters at 0 leaves it as the user set it.
        val hasRealError = err.crc16 > 0 || err.flashWrite > 0 || err.flashVerify > 0 ||
                err.bleNotify > 0 || err.otaCrc32 > 0 || err.animLoad > 0 ||
                err.fileSize > 0 || err.seqGaps > 0 || err.hardFaults > 0
        // Because a user collapse sets errorExpanded to false, the next report that has errors
        // opens the panel again.
        if (hasRealError && !errorExpanded) {
            errorExpanded = true
            binding.layoutErrorDetail.visibility = View.VISIBLE
            binding.btnErrorToggle.text = getString(R.string.collapse)
        }
    }

    /**
     * A null reply in developer mode shows the placeholder; a reply is shown as three lines:
     * periods, records and skipped rows, then read and write KB.
     */
    private fun renderStats(stats: ProtocolHelper.StatsReply?) {
        if (!DeveloperMode.isEnabled()) { binding.tvStats.text = ""; return }
        binding.tvStats.text = if (stats == null) {
            getString(R.string.stats_placeholder)
        } else {
            buildString {
                append(getString(R.string.stats_period_fmt, stats.lastPeriodMs, stats.avgPeriodMs))
                append("\n")
                append(getString(R.string.stats_records_fmt, stats.recordsPlayed, stats.skippedRows))
                append("\n")
                append(getString(R.string.stats_io_fmt, stats.readKb, stats.writeKb))
            }
        }
    }

    // ==========================================================
    // 当前设备：连接态联动 + 跳转设备页
    // ==========================================================

    private fun setupCurrentDevice() {
        // Each state change redraws the device card, and only a Connected state starts the
        // follow-up queries.
        deviceViewModel.connectionState.observe(viewLifecycleOwner) { state ->
            renderCurrentDevice()
            if (state is BLEClient.ConnectionState.Connected) {
                // Runs in the view lifecycle scope, so a view destroyed mid-sequence cancels the
                // remaining steps. The order is battery, then status, then the local control sync.
                viewLifecycleOwner.lifecycleScope.launch {
                    // 连接后主动查询电量
                    viewModel.requestBattery()
                    // 读取初始状态，使按钮与真实暂停状态一致
                    viewModel.refreshStatus()
                    // 再把本机的亮度 / 背光 / 旋转同步到设备
                    syncControlItemsAfterDelay(this@ControlFragment)
                }
            }
        }

        deviceViewModel.connectedDeviceName.observe(viewLifecycleOwner) {
            renderCurrentDevice()
        }

        // 跳转设备页
        binding.btnGoDevice.setOnClickListener {
            // The cast assumes this fragment is hosted by MainActivity; the device page is opened
            // through its showPage.
            val act = requireActivity() as com.fenranix.cuso4__v1.MainActivity
            act.showPage(com.fenranix.cuso4__v1.ui.fragment.DeviceFragment::class.java)
        }
        renderCurrentDevice()
    }

    private fun renderCurrentDevice() {
        // The status text is always the connected string, but it is visible only while connected;
        // a missing device name falls back to the placeholder resource.
        val connected = isDeviceConnected()
        binding.tvCurrentDeviceName.visibility = if (connected) View.VISIBLE else View.GONE
        binding.tvCurrentDeviceStatus.visibility = if (connected) View.VISIBLE else View.GONE
        binding.layoutNoDevice.visibility = if (connected) View.GONE else View.VISIBLE
        binding.tvCurrentDeviceName.text =
            deviceViewModel.connectedDeviceName.value ?: getString(R.string.budget_placeholder)
        binding.tvCurrentDeviceStatus.text = getString(R.string.connected)
        // The playback line depends on the connection, so it is redrawn with the device card.
        renderPlaybackState()
    }

    /** 按优先级渲染播放状态：未连接、低电、充电完成、充电中、暂停、播放。 */
    private fun renderPlaybackState() {
        // The first match wins: with low battery and charging both true the low battery text is
        // shown, and paused is shown only when none of the three battery flags is set.
        val connected = isDeviceConnected()
        val paused = viewModel.isPaused.value ?: false
        val charging = viewModel.isCharging.value ?: false
        val done = viewModel.isChargeDone.value ?: false
        val low = viewModel.isLowBattery.value ?: false
        binding.tvPlayState.text = when {
            !connected -> getString(R.string.not_connected)
            low -> getString(R.string.state_low_battery)
            done -> getString(R.string.state_charge_done)
            charging -> getString(R.string.state_charging)
            paused -> getString(R.string.state_paused)
            else -> getString(R.string.state_playing)
        }
        // Availability is redrawn after every playback redraw because it depends on the same
        // connected and paused inputs.
        renderAvailability()
    }

    /** 按连接、暂停与刷新状态设置控件可用性。 */
    private fun renderAvailability() {
        // ControlAvailability.resolve turns connected, paused and refreshing into per-control
        // flags, with missing LiveData values treated as false.
        val connected = isDeviceConnected()
        val state = com.fenranix.cuso4__v1.ui.control.ControlAvailability.resolve(
            connected,
            viewModel.isPaused.value ?: false,
            viewModel.isRefreshing.value ?: false,
        )
        binding.seekbarBrightness.isEnabled = state.brightnessEnabled
        binding.switchBacklight.isEnabled = state.backlightEnabled
        binding.spinnerRotation.isEnabled = state.rotationEnabled
        // 信号增强与背光共用可用性
        binding.switchSignalBoost.isEnabled = state.backlightEnabled
        binding.btnPause.isEnabled = state.pauseEnabled
        binding.btnResume.isEnabled = state.resumeEnabled
        binding.btnGetBattery.isEnabled = state.getBatteryEnabled
        binding.btnRefreshStatus.isEnabled = state.refreshStatusEnabled
        binding.btnQueryStats.isEnabled = state.queryStatsEnabled
        binding.btnCheckFwUpdate.isEnabled = state.firmwareUpdateEnabled
    }

    // ==========================================================
    // 渲染辅助方法
    // ==========================================================

    private fun renderBattery() {
        // In developer mode both percentage and millivolts are needed; otherwise the percentage
        // alone is enough. For example, 80% with no voltage reading shows the unknown text in
        // developer mode and 80% outside it.
        val pct = viewModel.batteryPercentage.value
        val mv = viewModel.batteryVoltage.value
        val devMode = DeveloperMode.isEnabled()
        binding.tvBattery.text = if (pct != null && (!devMode || mv != null)) {
            if (devMode) getString(R.string.battery_format, pct, mv)
            else getString(R.string.battery_format_short, pct)
        } else {
            getString(R.string.battery_unknown)
        }
    }

    private fun renderTemperature() {
        val temp = viewModel.temperature.value
        // NaN counts as unavailable in the same way as null.
        val unavailable = temp == null || temp.isNaN()
        binding.tvTemperature.text = when {
            unavailable && DeveloperMode.isEnabled() -> getString(R.string.temp_unavailable)
            unavailable -> getString(R.string.temp_unavailable_short)
            // temp is non-null here because both unavailable branches are checked first; outside
            // developer mode the numeric value is never shown, only a normal label.
            DeveloperMode.isEnabled() -> getString(R.string.temp_format, temp!!)
            else -> getString(R.string.temp_normal)
        }
    }

    /**
     * 显示当前固件版本。
     */
    private fun renderFwVersion() {
        // Outside developer mode the view is hidden and emptied; inside it, a null or empty
        // version leaves whatever text was there before.
        val devMode = DeveloperMode.isEnabled()
        binding.tvFwVersion.visibility = if (devMode) View.VISIBLE else View.GONE
        if (!devMode) {
            binding.tvFwVersion.text = ""
            return
        }
        val ver = viewModel.fwVersion.value
        if (!ver.isNullOrEmpty()) {
            binding.tvFwVersion.text = getString(R.string.fw_version_format, ver)
        }
    }

    // ==========================================================
    // 主题三模式轮换：系统 → 深色 → 浅色 → 系统
    // ==========================================================

    /** 按钮文案显示当前主题模式 */
    private fun updateThemeButtonLabel() {
        // A PreferenceHelper is built per call and the stored mode read fresh, so the label
        // follows the last saved choice.
        val mode = PreferenceHelper(requireContext()).themeMode
        binding.btnThemeToggle.text = getString(R.string.theme_label, getString(themeLabelRes(mode)))
    }

    /**
     * Any mode other than YES or NO, including FOLLOW_SYSTEM or an unexpected stored value, is
     * labelled as system.
     */
    private fun themeLabelRes(mode: Int): Int = when (mode) {
        AppCompatDelegate.MODE_NIGHT_YES -> R.string.theme_dark
        AppCompatDelegate.MODE_NIGHT_NO  -> R.string.theme_light
        else                             -> R.string.theme_system
    }

    /** 轮换主题并重建 Activity */
    private fun cycleTheme() {
        val helper = PreferenceHelper(requireContext())
        val current = helper.themeMode
        // FOLLOW_SYSTEM goes to YES, YES goes to NO, and NO or any other stored value goes back to
        // FOLLOW_SYSTEM.
        val next = when (current) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> AppCompatDelegate.MODE_NIGHT_YES
            AppCompatDelegate.MODE_NIGHT_YES -> AppCompatDelegate.MODE_NIGHT_NO
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // The new mode is saved before the toast and the activity recreation, so the recreated
        // screen reads the new value.
        helper.themeMode = next
        Toast.makeText(requireContext(), getString(R.string.theme_changed, getString(themeLabelRes(next))), Toast.LENGTH_SHORT).show()
        (requireActivity() as com.fenranix.cuso4__v1.MainActivity).recreate()
    }

    private fun clearCache() {
        val app = requireActivity().application as CUSO4Application
        // The size is measured before clearing, so the toast can report both what was deleted and
        // what the cache held.
        val cacheSize = app.cacheSizeBytes()
        val deletedBytes = app.clearAllCache()
        // 同时清除缩略图缓存
        ImageProcessor.clearThumbnailCache()
        Toast.makeText(
            requireContext(),
            getString(R.string.cache_cleared_detail, formatBytes(deletedBytes), formatBytes(cacheSize)),
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun confirmDeviceReset() {
        // The connection is checked before the dialog opens and not again when the reset is
        // confirmed.
        if (!isDeviceConnected()) { showNotConnected(); return }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.device_reset_confirm_title))
            .setMessage(getString(R.string.device_reset_confirm_message))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.device_reset_confirm_ok)) { _, _ ->
                viewModel.resetDevice()
                Toast.makeText(requireContext(), getString(R.string.device_reset_sent), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Binary units with integer KB: 1_572_864 gives "1.5 MB", 2_047 gives "1 KB", 1_023 gives
     * "1023 B". The MB figure uses the default locale's decimal separator.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1_024     -> "%d KB".format(bytes / 1_024)
        else               -> "%d B".format(bytes)
    }

    // ==========================================================
    // 更新检查
    // ==========================================================

    private fun checkSoftwareUpdate() {
        // Any progress left from an earlier download is hidden before the new check starts.
        binding.progressDownload.visibility = View.GONE
        binding.tvDownloadProgress.visibility = View.GONE

        // The result callback is pushed onto the UI thread; when the fragment has no activity any
        // more, the result is dropped silently.
        viewModel.checkSoftwareUpdate { result ->
            activity?.runOnUiThread {
                val asset = result.asset
                // A dialog is shown only when an update exists and an asset is present; failure
                // and the already-latest toast are the other two outcomes.
                if (result.hasUpdate && asset != null) {
                    val msg = updateMessage(asset, result.latestVersion, "7.2.0")
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.update_available))
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.cancel)) { _, _ -> }
                        .setNegativeButton(getString(R.string.update_download_btn)) { _, _ ->
                            downloadAndInstall(asset)
                        }
                        .show()
                } else if (result.failure != null || result.error != null) {
                    // The developer detail from a structured failure is preferred; otherwise the
                    // plain error string is used, and either may be null.
                    val detail = result.failure?.let { NetText.devDetailOf(it) } ?: result.error
                    Toast.makeText(requireContext(), updateFailureText(detail), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.already_latest), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun checkFirmwareUpdate() {
        // A firmware check needs a connection and a known current version, since that version is
        // sent as the comparison point.
        if (!isDeviceConnected()) { showNotConnected(); return }

        val fwVersion = viewModel.fwVersion.value ?: ""
        if (fwVersion.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.fw_version_unknown), Toast.LENGTH_SHORT).show()
            return
        }

        binding.progressDownload.visibility = View.GONE
        binding.tvDownloadProgress.visibility = View.GONE

        // Same three-way outcome as the software check, but a confirmed update goes through the
        // OTA battery gate instead of installing.
        viewModel.checkFirmwareUpdate(fwVersion) { result ->
            activity?.runOnUiThread {
                val asset = result.asset
                if (result.hasUpdate && asset != null) {
                    val msg = getString(R.string.update_fw_confirm, result.latestVersion, fwVersion)
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.update_available))
                        .setMessage(appendNotes(msg, asset))
                        .setPositiveButton(getString(R.string.cancel)) { _, _ -> }
                        .setNegativeButton(getString(R.string.update_upgrade_btn)) { _, _ ->
                            confirmOtaGate(asset)
                        }
                        .show()
                } else if (result.failure != null || result.error != null) {
                    val detail = result.failure?.let { NetText.devDetailOf(it) } ?: result.error
                    Toast.makeText(requireContext(), updateFailureText(detail), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.already_latest), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * OTA starts only while connected and with battery at or above OTA_MIN_BATTERY_PERCENT: 49% is
     * refused and 50% proceeds. With no reading yet, battery is requested and checked once more
     * after BATTERY_WAIT_MS, with no further retry.
     */
    private fun confirmOtaGate(asset: UpdateChecker.AssetInfo) {
        if (!isDeviceConnected()) {
            Toast.makeText(requireContext(), getString(R.string.update_need_connect_fw), Toast.LENGTH_LONG).show()
            return
        }
        val batteryPct = viewModel.batteryPercentage.value
        val min = OTA_MIN_BATTERY_PERCENT
        if (batteryPct == null) {
            Toast.makeText(requireContext(), getString(R.string.battery_querying), Toast.LENGTH_SHORT).show()
            viewModel.requestBattery()
            // 在后台延迟检查电量结果
            waitingBatteryJob?.cancel()
            // Runs on downloadScope, so destroying the view cancels the wait; a repeated request
            // cancels the earlier pending wait first.
            waitingBatteryJob = downloadScope.launch {
                delay(BATTERY_WAIT_MS)
                // The check repeats here because the fragment may have been removed during the
                // delay.
                if (!isAdded) return@launch
                val pct = viewModel.batteryPercentage.value
                if (pct != null && pct >= min) downloadAndOta(asset)
                else Toast.makeText(requireContext(), getString(R.string.update_need_battery_fw, min), Toast.LENGTH_LONG).show()
            }
            return
        }
        if (batteryPct < min) {
            Toast.makeText(requireContext(), getString(R.string.update_need_battery_fw, min), Toast.LENGTH_LONG).show()
            return
        }
        downloadAndOta(asset)
    }

    /** 等待电量回复后再决定是否开始 OTA 的协程，新请求会取消旧的。 */
    private var waitingBatteryJob: Job? = null

    /**
     * Adds the asset notes to the confirmation text, through appendNotes.
     */
    private fun updateMessage(asset: UpdateChecker.AssetInfo, latest: String, current: String): String {
        val base = getString(R.string.update_confirm, latest, current)
        return appendNotes(base, asset)
    }

    /**
     * Notes are appended only in developer mode and only when they are not blank, trimmed of
     * surrounding whitespace.
     */
    private fun appendNotes(base: String, asset: UpdateChecker.AssetInfo): String =
        if (!DeveloperMode.isEnabled() || asset.notes.isBlank()) base
        else getString(R.string.update_notes_fmt, base, asset.notes.trim())

    /**
     * Outside developer mode, or with a blank detail, only the generic failure text is returned;
     * otherwise the detail is appended in brackets.
     */
    private fun updateFailureText(detail: String?): String {
        var msg = getString(R.string.update_check_failed)
        if (DeveloperMode.isEnabled() && !detail.isNullOrBlank()) msg += " [$detail]"
        return msg
    }

    /**
     * Shows progress, downloads on downloadScope, hides progress, then either hands the file to
     * the installer or reports a hash mismatch or another download error.
     */
    private fun downloadAndInstall(asset: UpdateChecker.AssetInfo) {
        binding.progressDownload.visibility = View.VISIBLE
        binding.tvDownloadProgress.visibility = View.VISIBLE

        downloadScope.launch {
            val ctx = requireContext()
            // Progress updates are posted to the UI thread and skipped once _binding is null,
            // since the view may be gone while the download runs.
            val result = UpdateChecker.downloadAsset(ctx, asset) { pct ->
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    binding.progressDownload.progress = pct
                    binding.tvDownloadProgress.text = getString(R.string.update_downloading, pct)
                }
            }
            binding.progressDownload.visibility = View.GONE
            binding.tvDownloadProgress.visibility = View.GONE
            val file = result.file
            // A missing file with hashMismatch gets its own message; any other missing file shows
            // the generic failure with optional detail.
            if (file != null) UpdateChecker.installApk(ctx, file)
            else if (result.hashMismatch) {
                Toast.makeText(requireContext(), getString(R.string.update_hash_failed), Toast.LENGTH_LONG).show()
            } else Toast.makeText(requireContext(), downloadFailureText(result.error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The downloaded Intel HEX file is parsed into a flat image and written as a .bin next to it,
     * then the OTA transfer starts with that path and an encoded version. A parse failure stops
     * the flow with a toast that gives the reason only in developer mode.
     */
    private fun downloadAndOta(asset: UpdateChecker.AssetInfo) {
        binding.progressDownload.visibility = View.VISIBLE
        binding.tvDownloadProgress.visibility = View.VISIBLE

        downloadScope.launch {
            val ctx = requireContext()
            val result = UpdateChecker.downloadAsset(ctx, asset) { pct ->
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    binding.progressDownload.progress = pct
                    binding.tvDownloadProgress.text = getString(R.string.update_downloading, pct)
                }
            }
            binding.progressDownload.visibility = View.GONE
            binding.tvDownloadProgress.visibility = View.GONE
            val file = result.file
            // Hash mismatch is checked first so it gets the firmware-specific message instead of
            // the generic download failure.
            if (file == null && result.hashMismatch) {
                Toast.makeText(requireContext(), getString(R.string.update_hash_failed_fw), Toast.LENGTH_LONG).show()
                return@launch
            }
            if (file != null) {
                val app = requireActivity().application as CUSO4Application
                // 解析 Intel HEX 并写出 .bin 镜像
                when (val parsed = IntelHex.parseFile(file)) {
                    is IntelHex.Result.Fail -> {
                        val detail = if (DeveloperMode.isEnabled())
                            "${getString(R.string.ota_hex_parse_failed)} [${parsed.reason}]"
                        else getString(R.string.ota_hex_parse_failed)
                        Toast.makeText(requireContext(), detail, Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    is IntelHex.Result.Ok -> {
                        // Same folder and base name with a .bin extension, so "fw_1.2.hex" becomes
                        // "fw_1.2.bin", replacing any earlier file of that name.
                        val binFile = java.io.File(file.parentFile, "${file.nameWithoutExtension}.bin")
                        binFile.writeBytes(parsed.image.bytes)
                        // The log line gives HEX and image sizes in whole KB, plus the image base
                        // address and the count of data records.
                        app.bleClient.log(
                            "OTA: HEX ${file.length()/1024}KB → 镜像 ${parsed.image.size/1024}KB " +
                                    "(基址 0x%08X, %d 条数据记录)".format(
                                        parsed.image.baseAddress, parsed.recordCount
                                    )
                        )
                        // 启动 OTA 传输，版本号按 主版本 << 8 | 次版本 编码
                        val nibbles = asset.version.split(".").map { it.toIntOrNull() ?: 0 }
                        // Only the first two parts are used and non-numeric parts become 0: "1.2"
                        // gives (1 shl 8) or 2 = 258, "2.x.5" gives 512. A single-part version
                        // such as "3" falls back to 0x0100.
                        val fwVersion = if (nibbles.size >= 2) {
                            (((nibbles[0] shl 8) or nibbles[1]).toShort())
                        } else 0x0100.toShort()
                        // The transfer itself is handed to the app-wide file transfer manager,
                        // which is not tied to this view's lifetime.
                        app.fileTransferManager.startOtaTransfer(binFile.absolutePath, fwVersion)
                        Toast.makeText(requireContext(), getString(R.string.fw_update_starting), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } else {
                Toast.makeText(requireContext(), downloadFailureText(result.error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same rule as updateFailureText, but with the download failure message as the base.
     */
    private fun downloadFailureText(detail: String?): String {
        var msg = getString(R.string.update_download_failed)
        if (DeveloperMode.isEnabled() && !detail.isNullOrBlank()) msg += " [$detail]"
        return msg
    }

    // ==========================================================
    // 通用辅助
    // ==========================================================

    private fun isDeviceConnected(): Boolean =
        (requireActivity().application as CUSO4Application).bleClient.isConnected()

    private fun showNotConnected() {
        // Shared by every command that needs a connection; it only informs and changes no state.
        Toast.makeText(requireContext(), getString(R.string.not_connected_msg), Toast.LENGTH_SHORT).show()
    }

    /**
     * The binder reference is dropped, download and battery-wait coroutines are cancelled, and
     * _binding is cleared last, so progress callbacks still queued find it null and skip their
     * work.
     */
    override fun onDestroyView() {
        glassesCardBinder = null
        super.onDestroyView()
        // 取消下载相关协程
        downloadScope.cancel()
        _binding = null
    }

    /**
     * BATTERY_WAIT_MS is the single wait before the re-check in confirmOtaGate, and
     * OTA_MIN_BATTERY_PERCENT is the inclusive lower limit used both there and in the toast text.
     */
    private companion object {
        /** 等待电量回复的延迟时长（毫秒）。 */
        const val BATTERY_WAIT_MS = 1000L
        /** OTA 固件升级的最低电量百分比。 */
        const val OTA_MIN_BATTERY_PERCENT = 50
    }
}
