/*
 * Checks that CmdExecutor refuses expired commands, and commands outside the device's allow mask,
 * before anything reaches the device. It also checks that a command id runs at most once, both
 * across the remote path and across a rebuilt executor. A test device records every call that
 * reaches it, so a refusal shows as an empty record. The executor reads its allow mask and its
 * executed-id ledger through lambdas over PreferenceHelper. A test can therefore change the mask
 * between calls, and a second executor sees the first one's ledger. The remote path sends
 * RemoteCommandDispatcher through a ConnectionArbiter whose remote executor is a RemoteCmdRunner
 * calling the executor.
 */
package com.fenranix.cuso4__v1.service

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.util.CmdExecutor
import com.fenranix.cuso4__v1.util.CuPlayResult
import com.fenranix.cuso4__v1.util.DeviceGateway
import com.fenranix.cuso4__v1.util.ExecOutcome
import com.fenranix.cuso4__v1.util.ExecutedLedger
import com.fenranix.cuso4__v1.util.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The agent's device side: CmdExecutor's refusals, and the remote path as AgentService wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class RemoteCommandTest {

    /**
     * Shared by every executor the tests build, which is how a rebuilt executor inherits the
     * ledger.
     */
    private val prefs = PreferenceHelper(RuntimeEnvironment.getApplication())

    /** The held device; records what reaches it. */
    private class Device(val sn: Long) : DeviceGateway {
        // Each entry names the call and its argument, so an assertion shows both that the device
        // was reached and with what value.
        val calls = mutableListOf<String>()
        override suspend fun playCu(path: String) = CuPlayResult.Ok.also { calls += "cu" }
        override fun deviceState(): Int? = 0
        override fun batteryPercent(): Int? = 80
        override fun userAreaBytes(): Long? = 1L shl 20
        override fun heldSn(): Long? = sn
        override suspend fun setBacklight(on: Boolean) = true.also { calls += "backlight" }
        override suspend fun setBrightness(level: Int) = true.also { calls += "brightness $level" }
        override suspend fun setRotation(angle: Int) = true.also { calls += "rotation $angle" }
        override suspend fun pauseResume(pause: Boolean) = true.also { calls += "pause $pause" }
        override fun transferBusy() = false
    }

    /** The executor with its ledger and allow mirror in prefs, as AgentService builds it. */
    private fun executor(device: Device) = CmdExecutor(
        gateway = device, downloader = null, cacheDir = "unused",
        ledger = ExecutedLedger(store = { prefs.executedCmdIdsRaw }, persist = { prefs.executedCmdIdsRaw = it }),
        groupAllowRaw = { prefs.groupAllowRaw },
    )

    /**
     * Every command targets SN. expiresAtSec defaults to 0, and the second test relies on 0 not
     * being refused as expired.
     */
    private fun cmd(id: Long, kind: CmdApi.Kind, expiresAtSec: Long = 0, params: JSONObject = JSONObject()) =
        CmdApi.PendingCmd(id, SN, kind, kind.code, params, expiresAtSec, 0, "a***")

    @Test
    fun commandPastItsTtlOrOutsideTheMaskIsRefusedBeforeTheDevice() = runBlocking {
        val device = Device(SN)
        val exec = executor(device)
        val now = System.currentTimeMillis() / 1000
        // The mask entry for SN. The test expects rotation to fall outside it.
        prefs.groupAllowRaw = "$SN:${1 or 8}" // brightness and pause allowed

        val expired = exec.execute(cmd(1, CmdApi.Kind.BRIGHTNESS, expiresAtSec = now - 1), true)
        // now - 1 is already past, so the command is reported EXPIRED with error 4008 and its
        // message.
        assertEquals(ExecOutcome(CmdApi.ReportState.EXPIRED, 4008, "指令已过期"), expired)
        // Not expired, but ROTATION is outside the mask, so it is refused with 3013.
        assertEquals(3013, exec.execute(cmd(2, CmdApi.Kind.ROTATION, now + 60), true).errorCode)
        prefs.groupAllowRaw = "7:15" // this device is no longer in the group
        // The only entry now is for device 7, so SN has no mask at all and even brightness is
        // refused, this time with 3014.
        assertEquals(3014, exec.execute(cmd(4, CmdApi.Kind.BRIGHTNESS, now + 60), true).errorCode)
        // None of the three refusals reached the device.
        assertEquals(emptyList<String>(), device.calls)

        prefs.groupAllowRaw = "$SN:${1 or 8}"
        // With the mask restored, an allowed PAUSE passes every check and reaches the device once.
        assertTrue(exec.execute(cmd(5, CmdApi.Kind.PAUSE, now + 60), true).ok)
        assertEquals(listOf("pause true"), device.calls)
    }

    @Test
    fun executedCommandIdReachesTheDeviceOnceEvenAfterARestart() = runBlocking {
        val device = Device(SN)
        // Builds the remote path. arbiter is lateinit so that connectAction can refer to it and
        // report the connection at once.
        fun remotePath(exec: CmdExecutor): ConnectionArbiter {
            lateinit var arbiter: ConnectionArbiter
            val runner = RemoteCmdRunner(device, CoroutineScope(Dispatchers.Default), { c, on -> exec.execute(c, on) })
            arbiter = ConnectionArbiter(connectAction = { arbiter.notifyConnected(it) }, disconnectAction = {},
                remoteExecutor = runner)
            return arbiter
        }
        // Wraps the command for the device at MAC with agentEnabled on, hands it to the dispatcher
        // and returns the executor's outcome.
        suspend fun send(arbiter: ConnectionArbiter, c: CmdApi.PendingCmd) = RemoteCommandDispatcher.execute(
            arbiter, ConnectionArbiter.RemoteCommand(MAC, c.cmdId, RemoteCmdRunner.Payload(c, agentEnabled = true)))
        // Asks for level 150. The device is expected to receive 100.
        val brighten = cmd(11, CmdApi.Kind.BRIGHTNESS, params = JSONObject().put("level", 150))

        val arbiter = remotePath(executor(device))
        assertTrue(send(arbiter, brighten).ok)
        // Same id on the same path: the call still reports ok, but the device is not reached
        // again.
        assertTrue(send(arbiter, brighten).ok)
        assertTrue(send(remotePath(executor(device)), brighten).ok) // a new service: ledger from prefs
        // One call in all, carrying the level as the executor passed it.
        assertEquals(listOf("brightness 100"), device.calls)
    }

    private companion object {
        const val SN = 42L
        const val MAC = "AA:BB:CC:DD:EE:01"
    }
}
