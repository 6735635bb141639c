/*
 * Checks the glasses' rule objects directly, each with hand-built input. VoiceIntentParser turns a
 * spoken phrase into Ok with a command of one or more steps, or into Clarify. VoiceConfirmation
 * maps an answer to confirm or cancel. SleepMachine and GlassesPhaseMachine are reducers that take
 * a state and an event and return the next state with effects for the caller to carry out.
 * GlassesDispatchPolicy and GlassesPhotoPolicy turn a gate snapshot into Allow or a Deny carrying
 * one reason.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.ble.ConnectionArbiter
import com.fenranix.cuso4__v1.glasses.voice.CaptureModeSlot
import com.fenranix.cuso4__v1.glasses.voice.DeviceRef
import com.fenranix.cuso4__v1.glasses.voice.VoiceConfirmDecision
import com.fenranix.cuso4__v1.glasses.voice.VoiceConfirmation
import com.fenranix.cuso4__v1.glasses.voice.VoiceIntent
import com.fenranix.cuso4__v1.glasses.voice.VoiceIntentParser
import com.fenranix.cuso4__v1.glasses.voice.VoiceParseResult
import com.fenranix.cuso4__v1.glasses.voice.VoicePrompt
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionErrorCode
import com.qualerix.cxr.session.TerminatingReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The glasses' rules: voice commands, the sleep and session phase machines, the send and photo gates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class GlassesRulesTest {

    /**
     * The cast makes a phrase that yields Clarify fail with ClassCastException instead of a wrong
     * assertion.
     */
    private fun ok(text: String) = VoiceIntentParser().parse(text) as VoiceParseResult.Ok

    @Test
    fun spokenCommandsBecomeTheirIntentsAndAnUnknownPhraseIsNotParsed() {
        assertEquals(VoiceIntent.BRIGHTNESS_UP, ok("调亮一点").command.intent)
        // The number in the phrase lands in numberPercent of the single step.
        assertEquals(50, ok("亮度50").command.steps.single().numberPercent)
        assertEquals(VoiceIntent.PAUSE, ok("暂停播放").command.intent)
        assertEquals(VoiceIntent.PHOTO, ok("拍照").command.intent)
        val switch = ok("切换到第二台").command
        assertEquals(VoiceIntent.SWITCH_INDEX, switch.intent)
        // The spoken ordinal becomes DeviceRef.Index(2) as the step's target.
        assertEquals(DeviceRef.Index(2), switch.steps.single().targetDevice)
        // A phrase with three actions becomes three steps in the order spoken.
        assertEquals(
            listOf(VoiceIntent.PHOTO, VoiceIntent.GENERATE, VoiceIntent.SEND),
            ok("拍照生成发送").command.steps.map { it.intent },
        )

        // An unrelated sentence gives Clarify with ASK_AGAIN rather than a failure.
        assertEquals(VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN), VoiceIntentParser().parse("今天天气怎么样"))
        // a mode word holding the photo character still switches the mode
        assertEquals(CaptureModeSlot.MULTI, ok("切换到多拍模式").command.slots.captureMode)
        // a refusal that holds a confirm word cancels the send it answers
        assertEquals(VoiceConfirmDecision.CANCEL, VoiceConfirmation.decide("不行"))
        assertEquals(VoiceConfirmDecision.CONFIRM, VoiceConfirmation.decide("可以"))
    }

    @Test
    fun sleepMachineSleepsWhenIdleShowsNoticesAndWakes() {
        // lastActivityMs is 0, so each now passed below is also the idle time.
        val awake = SleepState(lastActivityMs = 0L)
        // Idle less than the window, or auto-sleep off: stays awake.
        assertEquals(SleepPhase.AWAKE, SleepMachine.reduce(awake, SleepEvent.Tick, 9_999L, autoSleep = true).state.phase)
        // Idle for 60000 ms but with autoSleep false stays awake; 9999 ms above stays awake too,
        // so with autoSleep on sleep starts at 10000 ms.
        assertEquals(SleepPhase.AWAKE, SleepMachine.reduce(awake, SleepEvent.Tick, 60_000L, autoSleep = false).state.phase)

        // At exactly 10000 ms it sleeps with ENTER_SLEEP as its only effect, recording
        // currentScreen as the screen to return to.
        val asleep = SleepMachine.reduce(awake, SleepEvent.Tick, 10_000L, autoSleep = true, currentScreen = GlassesScreen.Camera)
        assertEquals(SleepPhase.ASLEEP, asleep.state.phase)
        assertEquals(listOf(SleepEffect.ENTER_SLEEP), asleep.effects)

        // A notice while asleep interrupts; shown at 20000 it still holds at 29999 and ends at
        // 30000, a deadline 10000 ms later.
        val notice = SleepMachine.reduce(asleep.state, SleepEvent.NoticeShown, 20_000L, autoSleep = true)
        assertEquals(SleepPhase.NOTICE_INTERRUPT, notice.state.phase)
        assertEquals(listOf(SleepEffect.NOTICE_INTERRUPT), notice.effects)
        // The notice ends on its deadline and sleep goes on, back to the screen from before sleep.
        assertEquals(SleepPhase.NOTICE_INTERRUPT, SleepMachine.reduce(notice.state, SleepEvent.Tick, 29_999L, true).state.phase)
        val back = SleepMachine.reduce(notice.state, SleepEvent.Tick, 30_000L, autoSleep = true)
        assertEquals(SleepPhase.ASLEEP, back.state.phase)
        assertEquals(GlassesScreen.Camera, back.state.returnScreen)

        // Wake from asleep returns to AWAKE with EXIT_SLEEP as its only effect.
        val woken = SleepMachine.reduce(back.state, SleepEvent.Wake, 31_000L, autoSleep = true)
        assertEquals(SleepPhase.AWAKE, woken.state.phase)
        assertEquals(listOf(SleepEffect.EXIT_SLEEP), woken.effects)
    }

    @Test
    fun phaseMachineFollowsTheSessionAndKeepsTheTokenOnlyWhenItStillHolds() {
        // reduce returns the next phase and its effects; the loop feeds each phase into the next
        // step.
        fun step(from: GlassesPhase, event: GlassesEvent) = GlassesPhaseMachine.reduce(from, event)
        var phase = GlassesPhase.IDLE
        // A full session from auth to close and back to IDLE; each assertion names its event in
        // the failure message.
        for ((event, expected) in listOf(
            GlassesEvent.AuthSucceeded to GlassesPhase.STARTING,
            GlassesEvent.SessionStarted to GlassesPhase.STARTED,
            GlassesEvent.SessionPaused(PausedReason.BT_DISCONNECTED) to GlassesPhase.PAUSED,
            GlassesEvent.SessionResumed to GlassesPhase.STARTED,
            GlassesEvent.SessionTerminating(TerminatingReason.GLASSES_APP_EXIT) to GlassesPhase.TERMINATING,
            GlassesEvent.SessionClosed(CloseReason.USER_CLOSED) to GlassesPhase.IDLE,
        )) {
            phase = step(phase, event).phase
            assertEquals(event.toString(), expected, phase)
        }
        // Pausing a started session includes STOP_RENDERING among its effects.
        assertTrue(GlassesEffect.STOP_RENDERING in step(GlassesPhase.STARTED, GlassesEvent.SessionPaused(PausedReason.AI_ASSIST)).effects)
        // An event that does not fit the phase leaves it as it is.
        assertEquals(GlassesPhase.IDLE, step(GlassesPhase.IDLE, GlassesEvent.SessionStarted).phase)

        // A user close keeps the token and a lost link clears it; an expired token during start
        // clears it and returns to IDLE, while a link timeout keeps it.
        assertFalse(GlassesEffect.CLEAR_TOKEN in step(GlassesPhase.STARTED, GlassesEvent.SessionClosed(CloseReason.USER_CLOSED)).effects)
        assertTrue(GlassesEffect.CLEAR_TOKEN in step(GlassesPhase.STARTED, GlassesEvent.SessionClosed(CloseReason.LINK_LOST)).effects)
        val expired = step(GlassesPhase.STARTING, GlassesEvent.ConnectFailed(SessionErrorCode.TOKEN_EXPIRED))
        assertEquals(GlassesPhase.IDLE, expired.phase)
        assertTrue(GlassesEffect.CLEAR_TOKEN in expired.effects)
        assertFalse(GlassesEffect.CLEAR_TOKEN in step(GlassesPhase.STARTING, GlassesEvent.ConnectFailed(SessionErrorCode.LINK_TIMEOUT)).effects)
    }

    @Test
    fun dispatchGateRefusesWhatItsPolicyRefuses() {
        // A 100-byte file, whose length is the size compared against capacity.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "latest.cu").apply { writeBytes(ByteArray(100)) }
        // The defaults describe a send that passes: Ready dispatch, battery 50, capacity 1000,
        // valid file.
        fun decide(
            dispatch: ConnectionArbiter.LocalDispatch = ConnectionArbiter.LocalDispatch.Ready("AA:BB:CC:00:00:01"),
            battery: Int? = 50,
            capacity: Long? = 1_000L,
            valid: Boolean = true,
        ) = GlassesDispatchPolicy.decide(GlassesDispatchGate(dispatch, file, valid, file.length(), capacity, battery))

        assertEquals(GlassesDispatchDecision.Allow("AA:BB:CC:00:00:01", file), decide())
        // Battery 10 passes and 9 is refused, so 10 is the lowest allowed.
        assertEquals(GlassesDispatchDecision.Allow("AA:BB:CC:00:00:01", file), decide(battery = 10))
        assertEquals(GlassesDispatchDecision.Deny(GlassesDispatchFailure.LOW_BATTERY), decide(battery = 9))
        // Capacity 99 is one byte short of the file's 100.
        assertEquals(GlassesDispatchDecision.Deny(GlassesDispatchFailure.OVER_CAPACITY), decide(capacity = 99L))
        assertEquals(GlassesDispatchDecision.Deny(GlassesDispatchFailure.INVALID_FILE), decide(valid = false))
        // Arbiter rejections map to their own failures: NOT_CONNECTED to NOT_CONNECTED,
        // TRANSFER_IN_PROGRESS to TRANSFER_BUSY.
        assertEquals(
            GlassesDispatchDecision.Deny(GlassesDispatchFailure.NOT_CONNECTED),
            decide(ConnectionArbiter.LocalDispatch.Rejected(ConnectionArbiter.RejectReason.NOT_CONNECTED)),
        )
        assertEquals(
            GlassesDispatchDecision.Deny(GlassesDispatchFailure.TRANSFER_BUSY),
            decide(ConnectionArbiter.LocalDispatch.Rejected(ConnectionArbiter.RejectReason.TRANSFER_IN_PROGRESS)),
        )
    }

    @Test
    fun photoGateRefusesWhatItsPolicyRefuses() {
        // Every check open: connected, not generating or transferring, port available, queue 2 of
        // 5, no other material.
        val open = GlassesPhotoGate(
            connected = true, singleGenerating = false, transferring = false, portAvailable = true,
            queueSize = 2, capacity = 5, otherMaterial = false,
        )
        fun deny(reason: GlassesPhotoDeny) = GlassesPhotoDecision.Deny(reason)

        assertEquals(GlassesPhotoDecision.Allow, GlassesPhotoPolicy.decide(open))
        // Not connected wins over every other refusal.
        assertEquals(deny(GlassesPhotoDeny.NOT_CONNECTED), GlassesPhotoPolicy.decide(open.copy(connected = false, capturing = true)))
        // A queue at capacity is full, but with replaceQueue set the photo is allowed.
        assertEquals(deny(GlassesPhotoDeny.QUEUE_FULL), GlassesPhotoPolicy.decide(open.copy(queueSize = 5)))
        assertEquals(GlassesPhotoDecision.Allow, GlassesPhotoPolicy.decide(open.copy(queueSize = 5, replaceQueue = true)))
        assertEquals(deny(GlassesPhotoDeny.OTHER_MATERIAL), GlassesPhotoPolicy.decide(open.copy(otherMaterial = true)))
        assertEquals(deny(GlassesPhotoDeny.TRANSFERRING), GlassesPhotoPolicy.decide(open.copy(transferring = true)))
        assertEquals(deny(GlassesPhotoDeny.BUSY), GlassesPhotoPolicy.decide(open.copy(capturing = true)))
        // A queue of 7 over capacity 5 leaves 0 slots, not a negative count.
        assertEquals(0, GlassesPhotoPolicy.remainingSlots(open.copy(queueSize = 7)))
    }
}
