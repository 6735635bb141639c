package com.fenranix.cuso4__v1.ui.group

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEConstants
import com.fenranix.cuso4__v1.net.AccountApi
import com.fenranix.cuso4__v1.net.AccountRules
import com.fenranix.cuso4__v1.net.DeviceApi
import com.fenranix.cuso4__v1.net.GroupApi
import com.fenranix.cuso4__v1.net.ServerClient
import com.fenranix.cuso4__v1.service.AgentService
import com.fenranix.cuso4__v1.ui.fragment.DeviceFragment
import com.fenranix.cuso4__v1.ui.fragment.DeviceGroupFragment
import com.fenranix.cuso4__v1.util.TextSpec
import com.fenranix.cuso4__v1.util.generateTextCuFile
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.ServerState

/**
 * The Groups jobs on the Device tab's group page, and the agent that carries them out on the
 * member's phone. The two phones are this one app: a test logs it in as one account or the other;
 * the other account's own phone is its API calls. Remote control runs against the controller's
 * own device in its group, so that one login serves both the controller's page and the agent.
 */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest : AppTest() {

    private class Account(val name: String, val token: String, val api: ServerClient)

    private val prefs get() = app.preferenceHelper
    /** The account that claimed the display device; it unbinds it after the test. */
    private var owner: Account? = null
    private var agent: ServiceController<AgentService>? = null

    @After
    fun tearDown() = runBlocking {
        agent?.destroy()
        owner?.let { DeviceApi.unbind(it.api, device.sn) }
        Unit
    }

    /** A new account, registered from its own phone. */
    private fun account(name: String): Account = runBlocking {
        val user = name + ++seq
        val email = "$user@example.com"
        val anon = ServerClient(server.baseUrl)
        AccountApi.emailCode(anon, email, AccountRules.Purpose.REGISTER)
        val code = server.outbox.last { it.email == email }.code
        val token = AccountApi.register(anon, user, "secret123", email, code, "phone-of-$user").token
        Account(user, token, ServerClient(server.baseUrl, tokenProvider = { token }))
    }

    /** [a] binds the display device to its account. */
    private fun claimDevice(a: Account) = runBlocking {
        DeviceApi.claim(a.api, device.sn, 8_388_608)
        owner = a
    }

    /** The app logged in as [a], as the login page leaves it. */
    private fun logIn(a: Account) = app.tokenVault.save(a.token, 3600)

    /** A controller whose group holds its own display device (joined from its own phone), logged in. */
    private fun controllerOfOwnDevice(): Account = account("ctl").also {
        claimDevice(it)
        assertTrue(runBlocking { GroupApi.joinRequest(it.api, device.sn) }.autoJoined)
        logIn(it)
    }

    /** MainActivity on the Device tab's group page. */
    private fun groupPage(): DeviceGroupFragment {
        val tab: DeviceFragment = launch().openTab(0)
        tab.requireView().findViewById<ViewPager2>(R.id.devicePager).setCurrentItem(2, false)
        idle()
        return tab.childFragmentManager.findFragmentByTag("f2") as DeviceGroupFragment
    }

    private fun <T : View> DeviceGroupFragment.view(id: Int): T = requireView().findViewById(id)
    private fun DeviceGroupFragment.text(id: Int) = view<TextView>(id).text.toString()
    private fun DeviceGroupFragment.shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun DeviceGroupFragment.click(id: Int) { view<View>(id).performClick(); idle() }

    /** The member row's views: [check box, permission link, text lines]. */
    private fun DeviceGroupFragment.memberRow(): ViewGroup {
        idleUntil("member row") { view<RecyclerView>(R.id.recyclerMembers).childCount == 1 }
        return view<RecyclerView>(R.id.recyclerMembers).getChildAt(0) as ViewGroup
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

    /** The agent the app asked the system to start, run as the system runs it. */
    private fun runStartedAgent() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(AgentService::class.java.name, intent.component?.className)
        agent = Robolectric.buildService(AgentService::class.java, intent).create().startCommand(0, 1)
        idleUntil("agent online") { server.state.presence.any { it.heldSn == device.sn && it.agentEnabled } }
    }

    /** Logged in as the controller of its own device, connected, the agent switched on and running. */
    private fun controllerWithAgent(): DeviceGroupFragment {
        controllerOfOwnDevice()
        server.state.pollSec = 1
        val page = groupPage()
        connectDevice()
        idleUntil("device SN") { app.deviceGateway.heldSn() == device.sn }
        idleUntil("agent switch") { page.shown(R.id.cardAgent) }
        page.click(R.id.switchAgent)
        runStartedAgent()
        return page
    }

    @Test
    fun searchBySnAndAskToJoinSendsTheRequestToTheOwner() {
        val member = account("mem").also(::claimDevice)
        val controller = account("ctl")
        logIn(controller)
        val page = groupPage()
        idleUntil("search card") { page.shown(R.id.cardSearch) }

        page.view<EditText>(R.id.inputSn).setText(" ${device.sn} ")
        page.click(R.id.btnSearch)
        idleUntil("search result") { page.text(R.id.tvSearchResult).isNotEmpty() }
        assertEquals(page.getString(R.string.group_search_result_fmt, "m***" + member.name.last()),
            page.text(R.id.tvSearchResult))

        page.click(R.id.btnRequestJoin)
        idleUntil("request sent") { toastIs(page.getString(R.string.group_join_sent)) }
        val request = server.state.joinRequests.single { it.sn == device.sn }
        assertEquals(controller.name, server.users.single { it.id == request.fromUserId }.username)
        assertEquals(null, request.allowed)
    }

    @Test
    fun allowingAJoinRequestPutsTheDeviceInTheGroupAndTurnsTheAgentOn() {
        val member = account("mem").also(::claimDevice)
        val controller = account("ctl")
        runBlocking { GroupApi.joinRequest(controller.api, device.sn) }
        logIn(member)
        val page = groupPage()
        idleUntil("request shown") { page.shown(R.id.cardRequests) }

        val row = page.view<ViewGroup>(R.id.layoutRequestActions).getChildAt(0) as ViewGroup
        val allow = row.getChildAt(2) as TextView
        assertEquals(page.getString(R.string.group_approve_allow), allow.text.toString())
        allow.performClick()
        idleUntil("agent switched on") { page.view<CompoundButton>(R.id.switchAgent).isChecked }

        val group = server.groups.single { g -> server.users.single { it.id == g.controllerId }.username == controller.name }
        assertEquals(listOf(device.sn), group.members.keys.toList())
        assertTrue(prefs.isAgentEnabled)
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        idleUntil("member view") { page.text(R.id.tvRole) == page.getString(R.string.group_role_member) }
    }

    @Test
    fun ownerNarrowsItsDevicesPermissionsAndAStaleGroupGetsTheDeniedDialog() {
        val controller = controllerOfOwnDevice()
        val page = groupPage()
        page.memberRow().getChildAt(1).performClick() // the permission link
        idle()
        val perms = dialog()
        perms.listView.performItemClick(null, 2, 0) // rotation off
        perms.press(AlertDialog.BUTTON_POSITIVE)
        idleUntil("saved") { toastIs(page.getString(R.string.group_perm_saved)) }
        assertEquals(1 or 2 or 8, server.groups.single { g -> device.sn in g.members }.members.getValue(device.sn).allowMask)

        // the member selected: rotation is greyed out, the rest stays
        page.memberRow().getChildAt(0).performClick()
        page.click(R.id.btnBatchMenu)
        idleUntil("mask applied") { page.shown(R.id.tvPermHint) }
        assertFalse(page.view<View>(R.id.btnRotate90).isEnabled)
        assertTrue(page.view<View>(R.id.btnBrightness).isEnabled)

        // the group dissolved from the controller's other phone: this page's next change is refused (3002)
        runBlocking { GroupApi.leave(controller.api) }
        page.memberRow().getChildAt(1).performClick()
        idle()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val denied = page.getString(R.string.dialog_leave_group_denied)
        idleUntil("denied dialog") { dialog().findViewById<TextView>(android.R.id.message)?.text?.toString() == denied }
    }

    @Test
    fun dissolvingTheGroupClearsItsCachesAndStopsTheAgent() {
        val controller = controllerOfOwnDevice()
        val page = groupPage()
        idleUntil("agent switch") { page.shown(R.id.cardAgent) }
        page.click(R.id.switchAgent)
        assertTrue(prefs.isAgentEnabled)
        assertTrue(prefs.groupAllowRaw!!.startsWith("${device.sn}:"))

        page.click(R.id.btnLeave)
        val confirm = dialog()
        assertEquals(page.getString(R.string.action_delete_group), confirm.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        confirm.press(AlertDialog.BUTTON_POSITIVE)
        idleUntil("dissolved") { toastIs(page.getString(R.string.group_deleted)) }

        assertTrue(server.groups.none { g -> server.users.single { it.id == g.controllerId }.username == controller.name })
        assertFalse(prefs.isAgentEnabled)
        assertEquals("", prefs.groupAllowRaw.orEmpty())
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        idleUntil("no group shown") { !page.shown(R.id.btnLeave) && page.shown(R.id.cardSearch) }
    }

    @Test
    fun brightnessAndPauseSentToASelectedMemberReachItsDeviceThroughTheAgent() {
        val page = controllerWithAgent()
        page.memberRow().getChildAt(0).performClick()
        page.click(R.id.btnBatchMenu)
        page.view<SeekBar>(R.id.seekBrightness).progress = 40
        page.click(R.id.btnBrightness)

        idleUntil("device brightness") { device.brightness == 40 }
        idleUntil("member result") { page.text(R.id.tvCmdResult).endsWith(page.getString(R.string.group_result_ok)) }
        val cmd = server.commands.last()
        assertEquals(ServerState.OK, cmd.targets.getValue(device.sn).state)
        assertEquals(page.getString(R.string.group_progress_fmt, 1, 1), page.text(R.id.tvProgress))

        // the next command, once the agent has given the link back: pause, confirmed by the device's status
        page.memberRow().getChildAt(0).performClick()
        page.click(R.id.btnPause)
        idleUntil("device paused") { device.paused }
        idleUntil("pause reported") { server.commands.last().let { it.id > cmd.id && it.targets.getValue(device.sn).state == ServerState.OK } }
        assertEquals(server.commands.last().id, prefs.cmdSince) // the agent's cursor, for its next start
    }

    @Test
    fun cuPickedOnTheGroupPageIsPlayedOnTheMembersDeviceWhileTheBannerShows() {
        val page = controllerWithAgent()
        val cu = runBlocking {
            generateTextCuFile(TextSpec(text = "Hi"), app.cacheDir, BLEConstants.GenTier.TIER_8M)
        }.let { r -> r.file ?: error(r.error.toString()) }
        page.memberRow().getChildAt(0).performClick()
        page.click(R.id.btnBatchMenu)

        page.click(R.id.btnSendCuLocal)
        val activity = page.requireActivity()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cu)))
        idle()
        dialog().press(AlertDialog.BUTTON_POSITIVE)

        val banner = (page.parentFragment as DeviceFragment).requireView().findViewById<TextView>(R.id.tvRemoteExecuting)
        idleUntil("remote banner") { banner.visibility == View.VISIBLE }
        assertEquals(page.getString(R.string.remote_executing_banner), banner.text.toString())
        idleUntil("file on the device", 60_000) { device.receivedFile() != null }
        assertArrayEquals(cu.readBytes(), device.receivedFile())
        idleUntil("member result") { page.text(R.id.tvCmdResult).endsWith(page.getString(R.string.group_result_ok)) }
        assertEquals(View.GONE, banner.visibility)

        // a .cu just generated on this phone, with no one-shot result left to hold it
        val generated = runBlocking {
            generateTextCuFile(TextSpec(text = "Yo", stayDelayMs = 4_321), app.cacheDir, BLEConstants.GenTier.TIER_8M)
        }.file!!.readBytes()
        assertFalse(generated.contentEquals(cu.readBytes()))
        page.memberRow().getChildAt(0).performClick()
        page.click(R.id.btnSendCuGenerated)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        idleUntil("generated file on the device", 60_000) { device.receivedFile()?.contentEquals(generated) == true }
    }

    @Test
    fun agentSwitchedOnGoesOnlineAndItsNotificationPausesIt() {
        controllerWithAgent()
        val service = agent!!.get()
        val notification = shadowOf(service).lastForegroundNotification
        val pause = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals("com.fenranix.cuso4__v1.action.AGENT_PAUSE", pause.action)

        service.onStartCommand(pause, 0, 2)
        assertFalse(prefs.isAgentEnabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private companion object {
        var seq = 0
    }
}
