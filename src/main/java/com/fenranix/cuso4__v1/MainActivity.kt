/*
 * Hosts the app's five-tab pager screen and acts as the Activity-side endpoint for the glasses
 * session and server handshake held by CUSO4Application. onCreate applies theme and locale, builds
 * the pager, installs a glasses queue port on the Application and starts observing handshake
 * outcomes. Each outcome may toast a status message, then toasts owner changes and opens dialogs
 * for join and update requests. Lifecycle callbacks, activity results and Bluetooth permission
 * results are forwarded to the glasses controller when one exists. onDestroy clears the port
 * again.
 */
package com.fenranix.cuso4__v1

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenranix.cuso4__v1.databinding.ActivityMainBinding
import com.fenranix.cuso4__v1.glasses.GlassesSessionController
import com.fenranix.cuso4__v1.net.ApiException
import com.fenranix.cuso4__v1.net.GroupApi
import com.fenranix.cuso4__v1.net.HandshakeOutcome
import com.fenranix.cuso4__v1.net.HandshakeReq
import com.fenranix.cuso4__v1.net.NetText
import com.fenranix.cuso4__v1.net.OwnerAction
import com.fenranix.cuso4__v1.ui.fragment.ControlFragment
import com.fenranix.cuso4__v1.ui.fragment.DeviceFragment
import com.fenranix.cuso4__v1.ui.fragment.ImageQueueFragment
import com.fenranix.cuso4__v1.ui.fragment.PreviewFragment
import com.fenranix.cuso4__v1.ui.fragment.TextViewFragment
import com.fenranix.cuso4__v1.ui.glasses.GlassesQueueBridge
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.LocaleHelper
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Empty until onCreate assigns the page list, so showPage is a no-op before then.
     */
    private var pageItems: List<PageItem> = emptyList()

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the context here means every getString call later, including the tab titles
        // built in onCreate, resolves in the chosen locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 主题在 super.onCreate 之前应用。
        applyTheme()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // binding is lateinit; the insets listener, the pager setup and showPage all read it, so
        // it must be assigned before any of them runs.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 把眼镜队列端口注入 Application，端口随 Activity 创建与销毁。
        val appRef = application as CUSO4Application
        // The port holds a reference to this Activity, which is why onDestroy sets it back to
        // null.
        appRef.glassesQueuePort = GlassesQueueBridge(this)

        // 在宿主上观察服务端握手回执。
        observeHandshake()

        // 顶部留出状态栏高度，底部取键盘与导航栏中较大者；输入法弹起时把当前焦点的输入框滚入可视区。
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Bottom padding takes the larger of the keyboard and nav bar insets. For example,
            // with the keyboard open at 800 and a nav bar of 48 it is 800; once the keyboard
            // closes it drops back to 48.
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(view.paddingLeft, bars.top, view.paddingRight, maxOf(imeBottom, navBottom))
            // Scrolling only when the keyboard inset grows means repeated dispatches at the same
            // height, or the keyboard closing, do not scroll again.
            val imeGrew = imeBottom > lastImeBottom
            if (imeGrew) keepFocusedEditorVisible(view)
            lastImeBottom = imeBottom
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        // List order fixes the tab positions. showPage matches pages by class, so each class
        // should appear once. Each create lambda builds a new instance on every call.
        val pages = listOf(
            PageItem(getString(R.string.tab_device), DeviceFragment::class.java) { DeviceFragment() },
            PageItem(getString(R.string.tab_queue), ImageQueueFragment::class.java) { ImageQueueFragment() },
            PageItem(getString(R.string.tab_text), TextViewFragment::class.java) { TextViewFragment() },
            PageItem(getString(R.string.tab_preview), PreviewFragment::class.java) { PreviewFragment() },
            PageItem(getString(R.string.tab_control), ControlFragment::class.java) { ControlFragment() }
        )
        pageItems = pages

        binding.viewPager.adapter = PagerAdapter(this, pages)
        // Keeps up to two pages on each side of the current one alive while off screen.
        binding.viewPager.offscreenPageLimit = 2

        val tabLayout = binding.tabLayout
        val viewPager = binding.viewPager
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = pages[position].title
        }.attach()

        // Runs on every creation and again from onNewIntent; at present it only writes a log line.
        handleGlassesIntent(intent)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)
        Log.i(
            GLASSES_DEV_TAG,
            "onNewIntent extras=${intent.extras}",
        )
        handleGlassesIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        (application as CUSO4Application).glassesOrNull()?.onAppForeground()
    }

    override fun onPause() {
        (application as CUSO4Application).glassesOrNull()?.onAppBackground()
        super.onPause()
    }

    override fun onDestroy() {
        // 端口指向本 Activity；销毁时清空。
        (application as CUSO4Application).glassesQueuePort = null
        super.onDestroy()
    }

    // ── 开发期眼镜控制入口：当前构建只记日志并跳过 ──────────────────────────────
    private fun handleGlassesIntent(intent: Intent?) {
        // Logs only whether an intent was passed. No extras are read.
        Log.i(GLASSES_DEV_TAG, "handleGlassesIntent skipped debug=false intent=${intent != null}")
    }

    /**
     * 在前台把 glasses.notice 的一次性事件 Toast 出来，并经 onNoticeShown() 标记已送达。
     */
    private var glassesObserved = false

    /**
     * The last IME bottom inset seen. It starts at 0, so the first time the keyboard appears it
     * counts as growth.
     */
    private var lastImeBottom = 0

    internal fun observeGlassesNotices() {
        // The flag is never reset, so one Activity instance registers at most one notice observer
        // and later calls return at once.
        if (glassesObserved) return
        glassesObserved = true
        val appRef = application as CUSO4Application
        // Tied to this Activity's lifecycle, so notices are only toasted while it is at least
        // started.
        appRef.glasses.notice.observe(this) { notice ->
            if (notice == null) return@observe
            // With no args the resource is used as is; otherwise the args are spread as format
            // arguments, so a template with one %s and textArgs ["A"] yields the filled string.
            val base = if (notice.textArgs.isEmpty()) {
                getString(notice.textRes)
            } else {
                getString(notice.textRes, *notice.textArgs.toTypedArray())
            }
            // Detail is appended in brackets only when developer mode is on and the detail is
            // non-blank, giving "base [detail]".
            val msg = if (DeveloperMode.isEnabled() && !notice.devDetail.isNullOrBlank()) {
                "$base [${notice.devDetail}]"
            } else {
                base
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            appRef.glasses.onNoticeShown()
        }
    }

    /** CXR-L 授权结果仍经 onActivityResult 回传；必须保留 override。 */
    @Suppress("DEPRECATION")
    @Deprecated("CXR-L 授权结果仍经 onActivityResult 回传；必须保留 override。")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (application as CUSO4Application).glassesOrNull()?.onActivityResult(resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 只把眼镜会话的权限请求码转交给会话控制器。
        if (requestCode == GlassesSessionController.REQUEST_BT_PERMISSIONS) {
            (application as CUSO4Application).glassesOrNull()
                ?.onPermissionsResult(this, requestCode, grantResults)
        }
    }

    fun showPage(page: Class<out Fragment>) {
        // Matches by exact class equality. If the class is unknown, or pageItems is still empty,
        // index is -1 and nothing happens.
        val index = pageItems.indexOfFirst { it.pageClass == page }
        if (index < 0) return
        // Skipping the call when the page is already current avoids a redundant smooth-scroll
        // request.
        if (binding.viewPager.currentItem != index) {
            binding.viewPager.setCurrentItem(index, true)
        }
    }

    /**
     * Holds a tab title, the fragment class used by showPage to locate the page, and a factory the
     * adapter calls to build it.
     */
    data class PageItem(
        val title: String,
        val pageClass: Class<out Fragment>,
        val create: () -> Fragment
    )

    private class PagerAdapter(
        activity: AppCompatActivity,
        private val pages: List<PageItem>
    ) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = pages.size
        /**
         * FragmentStateAdapter can call this again after a page's fragment is destroyed, so the
         * factory must return a new instance on each call, which the lambdas in onCreate do.
         */
        override fun createFragment(position: Int): Fragment = pages[position].create.invoke()
    }

    // 按用户存储的主题偏好设定浅 / 深色模式。
    fun applyTheme() {
        // The stored themeMode is passed straight to setDefaultNightMode, so it must hold one of
        // AppCompatDelegate's night-mode constants.
        val mode = PreferenceHelper(this).themeMode
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /**
     * 观察服务端握手回执：失败或客户端过旧时 Toast 提示，并经 onHandshakeShown 标记已展示；
     * 随后处理回执里的各类请求。
     */
    private fun observeHandshake() {
        val appRef = application as CUSO4Application
        // Null values are ignored, so nothing below runs for them.
        appRef.handshakeEvent.observe(this) { outcome ->
            if (outcome == null) return@observe
            // A failure shows the generic unavailable text, plus " [detail]" only in developer
            // mode with a non-blank detail. ClientTooOld gets its own text. Any other outcome
            // produces no toast but still goes through the request handlers.
            val msg = when (outcome) {
                is HandshakeOutcome.Failed ->
                    getString(R.string.net_unavailable) +
                        ((if (DeveloperMode.isEnabled()) NetText.devDetailOf(outcome.failure) else null)
                            ?.takeIf { it.isNotBlank() }
                            ?.let { " [$it]" } ?: "")
                is HandshakeOutcome.ClientTooOld -> getString(R.string.net_client_too_old)
                else -> null
            }
            // Called for every non-null outcome, whether or not a toast follows, and before any
            // request dialogs open.
            appRef.onHandshakeShown()
            if (msg != null) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            // 依次提示归属变化、加入申请与升级请求。
            notifyOwnerChanges(outcome)
            notifyJoinRequests(outcome)
            notifyUpdateRequests(outcome)
        }
    }

    /**
     * 对本轮回执里设备归属 / 群成员的变化逐条 Toast 告知（SnOwnerChanged）。
     */
    private fun notifyOwnerChanges(outcome: HandshakeOutcome) {
        // Only entries yielded by freshOrEmpty are considered; each SnOwnerChanged produces its
        // own toast.
        outcome.freshOrEmpty.filterIsInstance<HandshakeReq.SnOwnerChanged>().forEach { changed ->
            showOwnerChange(changed.action, changed.sn)
        }
    }

    /** 把一条归属变化渲染成 Toast 文案（含 sn，按动作选用格式化串）。 */
    private fun showOwnerChange(action: OwnerAction, sn: Long) {
        val text = when (action) {
            OwnerAction.BOUND -> getString(R.string.devices_owner_bound_fmt, sn)
            OwnerAction.RELEASED -> getString(R.string.devices_owner_released_fmt, sn)
            OwnerAction.MOVED -> getString(R.string.devices_owner_moved_fmt, sn)
            OwnerAction.MEMBER_JOINED -> getString(R.string.devices_owner_member_joined_fmt, sn)
            OwnerAction.MEMBER_LEFT -> getString(R.string.devices_owner_member_left_fmt, sn)
            OwnerAction.GROUP_DISSOLVED -> getString(R.string.devices_owner_group_dissolved_fmt, sn)
            // The UNKNOWN case uses the title string and omits the SN.
            OwnerAction.UNKNOWN -> getString(R.string.devices_owner_changed_title)
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * 对本轮回执里的设备加入申请逐条弹出确认窗，由用户同意或拒绝；确认窗不可取消。
     */
    private fun notifyJoinRequests(outcome: HandshakeOutcome) {
        // Opens one dialog per request, so several requests in one outcome stack several dialogs.
        outcome.freshOrEmpty.filterIsInstance<HandshakeReq.GroupJoinReq>().forEach { req ->
            AlertDialog.Builder(this)
                .setTitle(R.string.req_group_join_title)
                // 开发模式带 SN；常规模式只给概要。
                .setMessage(joinRequestMessage(req.sn))
                .setCancelable(false)
                .setPositiveButton(R.string.req_approve) { _, _ -> answerJoinRequest(req, true) }
                .setNegativeButton(R.string.req_deny) { _, _ -> answerJoinRequest(req, false) }
                .show()
        }
    }

    /** 加入申请弹窗文案：开发模式带 SN，常规只给概要短句。 */
    private fun joinRequestMessage(sn: Long): String =
        if (DeveloperMode.isEnabled()) {
            getString(R.string.req_group_join_msg_dev_fmt, sn)
        } else {
            getString(R.string.req_group_join_msg_short)
        }

    /** 发起加入申请的应答；成功 Toast 回执、失败 Toast 失败信息。 */
    private fun answerJoinRequest(req: HandshakeReq.GroupJoinReq, approve: Boolean) {
        val appRef = application as CUSO4Application
        lifecycleScope.launch {
            // runCatching also catches coroutine cancellation, so it is rethrown below; otherwise
            // a cancelled launch, such as on destroy, would try to show a failure toast.
            val res = runCatching { GroupApi.answerRequest(appRef.serverClient, req.id, approve) }
            val msg = res.fold(
                onSuccess = {
                    // 已答：记入握手门闸，同意记 1、拒绝记 0。
                    appRef.handshakeGate.markActed(req.id, if (approve) 1 else 0)
                    getString(R.string.req_answer_ok)
                },
                onFailure = { e ->
                    if (e is CancellationException) throw e
                    if (e is ApiException) NetText.reasonWithDetail(this@MainActivity, e.failure)
                    else getString(R.string.net_network_unavailable)
                },
            )
            // Runs on the lifecycleScope dispatcher, so the toast is shown on the main thread.
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 对本轮回执里的固件 / App 升级请求弹出确认窗。两类只差标题文案，复用同一渲染点。
     */
    private fun notifyUpdateRequests(outcome: HandshakeOutcome) {
        // Firmware dialogs are built before app-update dialogs for the same outcome.
        outcome.freshOrEmpty.filterIsInstance<HandshakeReq.FwUpdate>().forEach { u ->
            showUpdateRequest(u.id, getString(R.string.req_fw_update_title), u.ver)
        }
        outcome.freshOrEmpty.filterIsInstance<HandshakeReq.AppUpdate>().forEach { u ->
            showUpdateRequest(u.id, getString(R.string.req_app_update_title), u.ver)
        }
    }

    /** 固件 / App 升级对话框：现在升级记 1 并切到控制页，永不提醒记 0，稍后不记。 */
    private fun showUpdateRequest(reqId: Long, title: String, ver: String) {
        val appRef = application as CUSO4Application
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(getString(R.string.req_update_msg_fmt, ver))
            .setPositiveButton(R.string.req_update_go) { _, _ ->
                // 现在升级：记为已处理，并切到控制页。
                appRef.handshakeGate.markActed(reqId, 1)
                showPage(ControlFragment::class.java)
            }
            .setNegativeButton(R.string.req_update_later, null)
            .setNeutralButton(R.string.req_update_never) { _, _ ->
                appRef.handshakeGate.markActed(reqId, 0)
            }
            .show()
    }

    /**
     * 把当前焦点所在的输入框滚入可视区；无焦点或焦点不是输入框时不动。
     */
    private fun keepFocusedEditorVisible(root: View) {
        // findFocus searches from the root, so any focused descendant is found; it returns null
        // when nothing is focused.
        val focused = root.findFocus() ?: return
        if (!focused.onCheckIsTextEditor()) return
        // The rectangle covers the whole focused view in its own coordinates. Passing false asks
        // for a non-immediate scroll, which may be animated.
        focused.requestRectangleOnScreen(Rect(0, 0, focused.width, focused.height), false)
    }

    // 重建前重新应用主题。
    override fun recreate() {
        // Reapplying the theme first means the night mode is already set when the new instance is
        // created; onCreate applies it again as well.
        applyTheme()
        super.recreate()
    }

    companion object {
        /**
         * Log tag used by onNewIntent and handleGlassesIntent.
         */
        private const val GLASSES_DEV_TAG = "CUSO4_GLASSES_DEV"
        /**
         * Public constants naming intent extra keys for the glasses developer path;
         * handleGlassesIntent currently reads none of them.
         */
        const val EXTRA_GLASSES_DEV_MODE = "glasses_dev_mode"
        const val EXTRA_GLASSES_DEV_FIXTURE = "glasses_dev_fixture"
        const val EXTRA_GLASSES_DEV_NOTICE = "glasses_dev_notice"
        const val EXTRA_GLASSES_DEV_SCREEN = "glasses_dev_screen"
        const val EXTRA_GLASSES_DEV_SWITCH = "glasses_dev_switch"
        const val EXTRA_GLASSES_DEV_CONNECT = "glasses_dev_connect"
        const val EXTRA_GLASSES_DEV_LISTEN = "glasses_dev_listen"
        const val EXTRA_GLASSES_DEV_AUTO_GEN = "glasses_dev_auto_gen"
        const val EXTRA_GLASSES_DEV_GENERATE = "glasses_dev_generate"
        const val EXTRA_GLASSES_DEV_NOTICE_INTERRUPT = "glasses_dev_notice_interrupt"
        const val EXTRA_GLASSES_DEV_AUTO_SLEEP = "glasses_dev_auto_sleep"
        const val EXTRA_GLASSES_DEV_SLEEP = "glasses_dev_sleep"
        const val EXTRA_GLASSES_DEV_WAKE = "glasses_dev_wake"
        const val EXTRA_GLASSES_DEV_WAKE_SLEEP = "glasses_dev_wake_sleep"
        const val EXTRA_GLASSES_DEV_BACK = "glasses_dev_back"
        const val EXTRA_GLASSES_DEV_DISCONNECT = "glasses_dev_disconnect"
        const val EXTRA_GLASSES_DEV_PROBE = "glasses_dev_probe"
        const val EXTRA_GLASSES_DEV_AUTO_SEND_PROBE = "glasses_dev_auto_send_probe"
        const val EXTRA_GLASSES_DEV_VOICE_COMMAND = "glasses_dev_voice_command"
        const val EXTRA_GLASSES_DEV_VOICE_REPORT = "glasses_dev_voice_report"
        const val EXTRA_GLASSES_DEV_VOICE_STATUS = "glasses_dev_voice_status"
        const val EXTRA_GLASSES_DEV_FILE_STATUS = "glasses_dev_file_status"
        const val EXTRA_GLASSES_DEV_ALLOW_SWITCH = "glasses_dev_allow_switch"
        const val EXTRA_GLASSES_DEV_PHOTO = "glasses_dev_photo"
        const val EXTRA_GLASSES_DEV_DUMP = "glasses_dev_dump"
        const val EXTRA_GLASSES_DEV_AUTO_SEND = "glasses_dev_auto_send"
    }
}
