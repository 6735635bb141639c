/*
 * Binds the glasses control card to the application's glasses session controller, and falls back
 * to GlassesPrefs while no controller exists. bind() fills the switches from prefs, wires the
 * switch and button listeners, then attaches LiveData observers, draws the card once and may show
 * a one-time guide. render() is the one refresh path: user actions and controller LiveData updates
 * both call it, and it redraws the state text, button visibility, switches, keep-alive line, voice
 * counters and photo age. The rendering flag is shared between the code that sets switches and the
 * listen and auto-sleep listeners, so values set from code are not written back. The keep-alive
 * helpers start system settings screens and show a toast when an intent cannot be started.
 */
package com.fenranix.cuso4__v1.ui.glasses

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.databinding.FragmentControlBinding
import com.fenranix.cuso4__v1.glasses.GlassesKeepAlivePolicy
import com.fenranix.cuso4__v1.glasses.GlassesKeepAliveStatus
import com.fenranix.cuso4__v1.glasses.GlassesPhase
import com.fenranix.cuso4__v1.glasses.GlassesPrefs
import com.fenranix.cuso4__v1.glasses.GlassesSessionController
import com.fenranix.cuso4__v1.glasses.GlassesVoiceStatus
import java.io.File

/**
 * The Glasses control-card logic.
 */
class GlassesCardBinder(
    private val activity: FragmentActivity,
    private val binding: FragmentControlBinding,
    private val owner: LifecycleOwner,
) {
    /**
     * A getter rather than a stored value, so each access reads activity.application again.
     */
    private val app get() = activity.application as CUSO4Application
    private val prefs by lazy { GlassesPrefs(activity) }
    /**
     * Set once the observers have been attached to a controller, so repeated bind or connect calls
     * never register them twice.
     */
    private var observing = false
    private var rendering = false  // 程序化赋值期间屏蔽 listener 回写 controller

    fun bind() {
        // Let the host activity observe glasses notices.
        (activity as? MainActivity)?.observeGlassesNotices()
        // Mirror the persisted prefs into the switches (controller may not exist yet). rendering 闸门
        // 保证这批程序化 setChecked 不触发 listener 把刚读出的值回写。
        rendering = true
        binding.switchGlassesAutoGen.isChecked = prefs.autoGen
        binding.switchGlassesAutoSend.isChecked = prefs.autoSend
        binding.switchGlassesAllowSwitch.isChecked = prefs.allowGlassesSwitch
        binding.switchGlassesListen.isChecked = prefs.listenEnabled
        binding.switchGlassesAutoSleep.isChecked = prefs.autoSleep
        rendering = false
        // Each switch change goes to the live controller when there is one, else straight to
        // prefs.
        binding.switchGlassesAutoGen.setOnCheckedChangeListener { _, on ->
            val ctrl = app.glassesOrNull()
            if (ctrl != null) ctrl.isAutoGenEnabled = on else prefs.autoGen = on
        }
        binding.switchGlassesAutoSend.setOnCheckedChangeListener { _, on -> prefs.autoSend = on }
        binding.switchGlassesAllowSwitch.setOnCheckedChangeListener { _, on -> prefs.allowGlassesSwitch = on }
        // After the value is stored, render() runs so the keep-alive and voice lines show the new
        // listen state.
        binding.switchGlassesListen.setOnCheckedChangeListener { _, on ->
            if (rendering) return@setOnCheckedChangeListener
            val ctrl = app.glassesOrNull()
            if (ctrl != null) ctrl.isListenEnabled = on else prefs.listenEnabled = on
            render()
        }
        binding.switchGlassesAutoSleep.setOnCheckedChangeListener { _, on ->
            if (rendering) return@setOnCheckedChangeListener
            val ctrl = app.glassesOrNull()
            if (ctrl != null) ctrl.isAutoSleepEnabled = on else prefs.autoSleep = on
            render()
        }
        binding.btnGlassesConnect.setOnClickListener {
            // observeController() runs after connect because glassesOrNull() may have returned
            // null earlier, leaving no observers attached.
            app.glasses.connect(activity); observeController(); render()
        }
        binding.btnGlassesDisconnect.setOnClickListener { app.glassesOrNull()?.disconnect(); render() }
        binding.btnGlassesSleep.setOnClickListener {
            app.glassesOrNull()?.requestSleep(); render()
        }
        binding.btnGlassesNotify.setOnClickListener { requestNotificationPermission() }
        binding.btnGlassesBattery.setOnClickListener { requestIgnoreBatteryOptimizations() }
        binding.btnGlassesOem.setOnClickListener { openVendorSettingsHelp() }
        // Observers are attached before the first render, and the guide comes last, once the card
        // already shows the current state.
        observeController(); render(); maybeShowKeepAliveGuide()
    }

    /** First entry into the card: one-shot keep-alive guide. */
    private fun maybeShowKeepAliveGuide() {
        val ctrl = app.glassesOrNull() ?: return
        // The guide flag is set before needsGuide is checked, so the dialog appears at most once
        // even when no guide was needed. If keepAliveSnapshot throws, runCatching swallows it and
        // the flag stays unset, so the next bind tries again.
        if (prefs.keepAliveGuideShown) return
        runCatching {
            val keep = ctrl.keepAliveSnapshot()
            prefs.keepAliveGuideShown = true
            if (!GlassesKeepAlivePolicy.needsGuide(keep)) return
            AlertDialog.Builder(activity)
                .setTitle(R.string.glasses_guide_title)
                .setMessage(R.string.glasses_guide_msg)
                .setPositiveButton(R.string.glasses_guide_ok) { _, _ ->
                    requestNotificationPermission()
                    requestIgnoreBatteryOptimizations()
                }
                .setNegativeButton(R.string.glasses_guide_later, null)
                .show()
        }
    }

    private fun observeController() {
        val ctrl = app.glassesOrNull() ?: return
        if (observing) return
        observing = true
        // Every one of these LiveData sources triggers a full render() and stops with the owner's
        // lifecycle.
        ctrl.status.observe(owner) { render() }
        ctrl.notice.observe(owner) { render() }
        ctrl.voiceStatus.observe(owner) { render() }
        ctrl.keepAliveStatus.observe(owner) { render() }
    }

    private fun render() {
        val ctrl = app.glassesOrNull()
        val st = ctrl?.status?.value
        binding.tvGlassesState.setText(GlassesCardStatus.stateRes(st))
        // A missing controller or a missing status counts as not live, so only Connect is shown.
        val live = st != null && st.phase != GlassesPhase.IDLE
        binding.btnGlassesConnect.visibility = if (live) View.GONE else View.VISIBLE
        binding.btnGlassesDisconnect.visibility = if (live) View.VISIBLE else View.GONE
        binding.btnGlassesSleep.visibility = if (live) View.VISIBLE else View.GONE
        // listener 闸门：程序化刷新开关，避免写回 controller（同 bind 初始化）。
        rendering = true
        // Controller values take priority over prefs. Prefs are used only when no controller
        // exists.
        binding.switchGlassesAutoGen.isChecked = ctrl?.isAutoGenEnabled ?: prefs.autoGen
        binding.switchGlassesListen.isChecked = ctrl?.isListenEnabled ?: prefs.listenEnabled
        binding.switchGlassesAutoSleep.isChecked = ctrl?.isAutoSleepEnabled ?: prefs.autoSleep
        rendering = false
        renderKeepAlive(ctrl)                                 // 保活状态恒可见（与连接无关）
        renderVoice(ctrl)                                     // 语音运行时（监听关时仍回显）
        val photo: File? = ctrl?.lastPhoto()
        if (photo != null && photo.isFile) {
            // Example: a photo last modified 90,500 ms ago gives 90 seconds. A timestamp in the
            // future is clamped to 0 instead of going negative.
            val secs = ((System.currentTimeMillis() - photo.lastModified()).coerceAtLeast(0L)) / 1000L
            binding.tvGlassesLatestPhoto.text = activity.getString(R.string.glasses_label_photo, secs)
        } else {
            binding.tvGlassesLatestPhoto.setText(R.string.glasses_label_photo_none)
        }
    }

    /** 语音运行时回显（唤醒次数 / 指令数）——监听关闭时也回显。 */
    private fun renderVoice(ctrl: GlassesSessionController?) {
        // Without a controller, a status built from the saved listen flag stands in for the
        // counters.
        val st = ctrl?.voiceSnapshot() ?: GlassesVoiceStatus(prefs.listenEnabled)
        binding.tvGlassesVoiceStat.text =
            activity.getString(R.string.glasses_voice_stat_fmt, st.kwsHits, st.commands)
    }

    /**
     * 保活可见面：监听模式与电池优化状态。通知/电池未放行时露出对应按钮，点开系统设置；
     * 供应商提醒确认后隐藏。
     */
    private fun renderKeepAlive(ctrl: GlassesSessionController?) {
        val listen = ctrl?.isListenEnabled ?: prefs.listenEnabled
        // Without a controller, the snapshot is built locally from the current permission and
        // battery checks.
        val snap = ctrl?.keepAliveSnapshot()
            ?: GlassesKeepAliveStatus(notificationsGranted(), batteryUnrestricted())
        val mode = GlassesKeepAlivePolicy.listenMode(listen, snap.serviceRunning)
        val batteryRes = if (snap.batteryUnrestricted) R.string.glasses_perm_battery_on
            else R.string.glasses_perm_battery_off
        binding.tvGlassesKeepAlive.text = activity.getString(
            R.string.glasses_perm_line_fmt,
            activity.getString(GlassesCardStatus.listenModeRes(mode)),
            activity.getString(batteryRes),
        )
        binding.btnGlassesNotify.visibility =
            if (snap.notificationsGranted) View.GONE else View.VISIBLE
        binding.btnGlassesBattery.visibility =
            if (snap.batteryUnrestricted) View.GONE else View.VISIBLE
        // The vendor-settings button stays visible until openVendorSettingsHelp has started the
        // settings screen once.
        binding.btnGlassesOem.visibility = if (!prefs.keepAliveOemAck) View.VISIBLE else View.GONE
    }

    /**
     * Below API 33 notifications need no runtime permission, so they count as granted.
     */
    private fun notificationsGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= 33) ContextCompat.checkSelfPermission(
            activity, android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED else true

    /**
     * Any failure reading PowerManager counts as restricted, which keeps the battery button
     * visible.
     */
    private fun batteryUnrestricted(): Boolean = runCatching {
        (activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(activity.packageName)
    }.getOrDefault(false)

    private fun requestNotificationPermission() {
        // The runtime prompt is used only on API 33+ while the permission is missing. Otherwise
        // the app's notification settings open, for example when the user has turned notifications
        // off there.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATIONS,
            )
        } else openAppNotificationSettings()
    }

    /** 直接请求豁免；直接 intent 打不开时回退电池优化总览。 */
    private fun requestIgnoreBatteryOptimizations() {
        val direct = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${activity.packageName}"))
        // If the per-package exemption request cannot start, the general battery-optimization list
        // is tried. If that also fails, only a toast is shown.
        if (runCatching { activity.startActivity(direct) }.isFailure) {
            runCatching {
                activity.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }.onFailure { toast(R.string.glasses_notice_bg_hint) }
        }
    }

    private fun openVendorSettingsHelp() {
        // 落到本应用详情页；打开成功即记为已确认，并 toast 引导。
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${activity.packageName}"))
        // The acknowledgement is recorded only when the settings screen actually starts. A failed
        // start leaves the OEM button visible.
        if (runCatching { activity.startActivity(intent) }.isSuccess) {
            prefs.keepAliveOemAck = true
            app.glassesOrNull()?.acknowledgeOemReminder()
            toast(R.string.glasses_hint_oem)
        } else toast(R.string.glasses_btn_oem)
    }

    private fun openAppNotificationSettings() {
        val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
        // A failed start falls back to a toast and nothing else.
        if (runCatching { activity.startActivity(intent) }.isFailure) toast(R.string.glasses_perm_notify_off)
    }

    private fun toast(res: Int) = Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()

    companion object {
        // Request code passed with the notification permission prompt, which identifies it when
        // the activity receives the permission result.
        const val REQUEST_NOTIFICATIONS = 27665
    }
}
