/*
 * Exercises the app's net layer against a server started fresh for each test and stopped after it.
 * The tests cover registration through a mailed code, refused logins and their messages, session
 * verification, the client-too-old handshake, rate limiting, and sealed token storage. Each test
 * builds its vault and client from the helpers below. A second vault() call reads what an earlier
 * one saved, as the app would after a restart. Refusals are read back by unwrapping ApiResult.Err
 * into a business failure, then checking its code, its field and the message NetText derives from
 * it.
 */
package com.fenranix.cuso4__v1.net

import android.content.Context
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.util.PreferenceHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Stage
import standin.server.AppServer

/** Accounts and the session against the server stand-in, through the app's net layer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class AccountSessionTest {

    /**
     * Fresh for each test. Its outbox holds the codes that emailCode mails, and its state lets a
     * test disable a user or raise the minimum app version.
     */
    private lateinit var server: AppServer
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() { server = Stage.startServer() }

    @After
    fun tearDown() { runCatching { Stage.stop(server) } } // one test stops the server early

    /** The vault and client as the Application wires them, on a fresh PreferenceHelper ("restart"). */
    private fun vault() = TokenVault(KeystoreAeadBox(), PrefsTokenKv(PreferenceHelper(ctx)))
    /**
     * The token provider is a lambda over the vault, so the client never has to be rebuilt.
     * Whatever the vault holds when the lambda is called is the token used, including one saved or
     * cleared after this point.
     */
    private fun client(vault: TokenVault) =
        ServerClient(ServerClient.resolveBaseUrl(ServerClient.devOverride()), tokenProvider = { vault.load() })

    /**
     * Does what a user does: asks for a register code, reads that code from the server's outbox
     * and registers with it. last throws if no mail reached that address, which fails the test at
     * that point.
     */
    private suspend fun register(client: ServerClient, name: String, password: String): AccountApi.AuthSession {
        val email = "$name@example.com"
        AccountApi.emailCode(client, email, AccountRules.Purpose.REGISTER)
        val code = server.outbox.last { it.email == email }.code
        return AccountApi.register(client, name, password, email, code, CLIENT_ID)
    }

    /**
     * Throws ClassCastException, failing the test, when the call succeeded or when it failed in a
     * way other than a business refusal.
     */
    private fun failureOf(r: ApiResult<*>) = (r as ApiResult.Err).failure as ApiFailure.Business

    @Test
    fun wrongPasswordAndEmptyFieldAreRefusedWithTheirMessages() = runBlocking {
        val client = client(vault())
        register(client, "alice", "secret123")

        // One character off the registered password.
        val wrong = failureOf(apiCallSuspend { AccountApi.login(client, "alice", "secret124", CLIENT_ID) })
        assertEquals(ApiCode.BAD_CREDENTIALS, wrong.code)
        assertEquals(R.string.net_bad_credentials, NetText.messageOf(wrong).resId)

        // The code 123456 was never mailed, yet the refusal names the blank email field with
        // BAD_PARAM.
        val empty = failureOf(apiCallSuspend { AccountApi.register(client, "bob", "secret123", " ", "123456", CLIENT_ID) })
        assertEquals(ApiCode.BAD_PARAM, empty.code)
        assertEquals("email", empty.field)
        assertEquals(R.string.net_bad_param, NetText.messageOf(empty).resId)
    }

    @Test
    fun sessionAnswered2001Or2008IsCleared() = runBlocking {
        val vault = vault()
        val client = client(vault)
        var invalidated = 0
        // Counts each time this guard clears the session. The guards built below without a
        // callback add nothing to it.
        val guard = SessionGuard(client, vault) { invalidated++ }

        // A token the server never issued is refused, so the guard clears the vault and
        // invalidated becomes 1.
        vault.save("not-a-token-the-server-knows", 3600)
        assertEquals(SessionGuard.Verdict.NO_SESSION, guard.ensureVerified())
        assertNull(vault.load())

        vault.save(register(client, "carol", "secret123").token, 3600)
        // A separate guard confirms the fresh token first, so the NO_SESSION two lines down comes
        // from disabling carol alone.
        assertEquals(SessionGuard.Verdict.VERIFIED, SessionGuard(client, vault).ensureVerified())
        server.state.setDisabled("carol", true)
        // Disabling the user invalidates a token that had just verified. The counting guard clears
        // it, bringing invalidated to 2.
        assertEquals(SessionGuard.Verdict.NO_SESSION, guard.ensureVerified())
        assertNull(vault.load())
        assertEquals(2, invalidated)

        // Unreachable is not a verdict on the session: the token stays.
        vault.save("kept-while-offline", 3600)
        // Stopped here so the next call cannot reach the server. The runCatching in tearDown
        // absorbs the second stop.
        server.stop()
        assertEquals(SessionGuard.Verdict.OFFLINE, SessionGuard(client, vault).ensureVerified())
        assertEquals("kept-while-offline", vault.load())
    }

    @Test
    fun code1001MarksTheClientTooOld() = runBlocking {
        val client = client(vault())
        // The server demands 8.0 while the gate reports app version 7.2.0 and no firmware version.
        server.state.minAppVer = "8.0"
        val gate = HandshakeGate(client, PrefsHandshakeStore(PreferenceHelper(ctx)), appVer = { "7.2.0" }, fwVer = { null })
        val outcome = gate.handshake(force = true)
        assertTrue(outcome is HandshakeOutcome.ClientTooOld)
        // reachable stays true because the server did answer; it refused this client.
        assertTrue(outcome.reachable)
    }

    @Test
    fun status429BecomesCode1003WithItsRetryTime() = runBlocking {
        val vault = vault()
        val client = client(vault)
        vault.save(register(client, "dave", "secret123").token, 3600)
        val verify = org.json.JSONObject().put("cmd", "verify").put("sn", 42L).put("flash_total", 1L)
        // Eleven identical authenticated warranty posts. The first ten are expected to pass and
        // the eleventh to be limited.
        val results = (1..11).map { apiCallSuspend { client.postJson("warranty", verify) } }
        assertTrue(results.take(10).all { it is ApiResult.Ok })
        val limited = failureOf(results.last())
        assertEquals(ApiCode.RATE_LIMITED, limited.code)
        // The !! fails the test if the limited answer carried no retry time.
        val sec = limited.retryAfterSec!!
        assertTrue(sec in 1..60)
        // The retry seconds become the single argument of the rate-limit format; for example, 30
        // gives NetMessage(net_rate_limited_fmt, [30]).
        assertEquals(NetText.NetMessage(R.string.net_rate_limited_fmt, listOf(sec)), NetText.messageOf(limited))
    }

    @Test
    fun tokenSurvivesRestartSealedNeverInPlainText() = runBlocking {
        val session = register(client(vault()), "erin", "secret123")
        vault().save(session.token, session.expiresInSec)

        // Every value in the preferences file, joined together, so the token is searched for
        // wherever the vault put it.
        val stored = ctx.getSharedPreferences("cuso4_prefs", Context.MODE_PRIVATE).all.values.joinToString("\n")
        assertFalse(stored.contains(session.token))
        assertTrue(stored.contains(TokenVault.PREFIX))

        // A new vault on a new PreferenceHelper stands for the app after a restart, and it must
        // unseal what the first vault stored.
        val restarted = vault()
        assertEquals(session.token, restarted.load())
        // The server accepts the restored token, and the profile comes back as erin's.
        assertEquals("erin", AccountApi.profile(client(restarted))!!.username)
    }

    private companion object {
        const val CLIENT_ID = "test-client-0001"
    }
}
