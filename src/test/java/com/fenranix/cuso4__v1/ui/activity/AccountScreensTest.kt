/*
 * Drives the account screens through Robolectric the way a user reaches them, against the server
 * the AppTest base provides. newAccount creates a user through the same API calls the app makes,
 * and it can also store that user's session on the phone. openAccount follows the Control tab's
 * account button to whichever screen it opens. Steps that depend on a server reply wait with
 * idleUntil on a condition about the screen, a toast or the server's outbox. Each test then checks
 * both what the screen shows and what the server recorded about users, devices or feedback.
 */
package com.fenranix.cuso4__v1.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenranix.cuso4__v1.AppTest
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.net.AccountApi
import com.fenranix.cuso4__v1.net.AccountRules.Purpose
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.ApiResult
import com.fenranix.cuso4__v1.net.DeviceApi
import com.fenranix.cuso4__v1.net.ServerClient
import com.fenranix.cuso4__v1.net.apiCallSuspend
import com.fenranix.cuso4__v1.ui.fragment.ControlFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The one password every account made here gets, so tests can log in with it.
 */
private const val PASSWORD = "secret123"

/** An account made on the server as the app registers one; its session stored on this phone when [signIn]. */
fun AppTest.newAccount(name: String, signIn: Boolean = true): String {
    val email = "$name@example.com"
    // Blocks the test thread on the app's own client. The code is taken from the last mail the
    // server sent to this address.
    val session = runBlocking {
        AccountApi.emailCode(app.serverClient, email, Purpose.REGISTER)
        AccountApi.register(app.serverClient, name, PASSWORD, email, AppTest.server.outbox.last { it.email == email }.code, "client-$name")
    }
    // With signIn false, the account exists on the server but the phone holds no session, as the
    // login tests need.
    if (signIn) app.tokenVault.save(session.token, session.expiresInSec)
    return email
}

/** Login, register, reset (LoginActivity) and the account page (ProfileActivity), as a user reaches them from the Control tab. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : AppTest() {

    /** The Control tab's account button, and the screen it opens. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> openAccount(): T {
        // Launches MainActivity and opens tab 4, the ControlFragment.
        val main = launch()
        main.openTab<ControlFragment>(4).requireView().findViewById<View>(R.id.btnProfile).performClick()
        // The button only starts an intent. The activity it names is built from that intent's
        // class, so T must match that class or the cast fails at the caller.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * Waits for the username to appear, because the profile is filled in from the server after the
     * screen opens.
     */
    private fun profile(name: String): ProfileActivity = openAccount<ProfileActivity>().also { p ->
        idleUntil("profile of $name") { p.text(R.id.tvUsername) == name }
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares against the latest toast only, formatted with args.
     */
    private fun toastIs(res: Int, vararg args: Any) = ShadowToast.getTextOfLatestToast() == app.getString(res, *args)
    private fun awaitToast(res: Int) = idleUntil(app.getString(res)) { toastIs(res) }
    /** Taps [send], waits for the code-sent notice and types the code the server mailed to [email] into [field]. */
    private fun Activity.enterMailedCode(send: Int, email: String, purpose: Int, field: Int) {
        click(send)
        awaitToast(R.string.account_code_sent)
        // Read only after the code-sent toast has shown, so the outbox already holds the mail.
        type(field, server.outbox.last { it.email == email && it.purpose == purpose }.code)
    }
    private fun Activity.typeTwice(a: Int, b: Int, s: String) { type(a, s); type(b, s) }
    /**
     * Presses the positive button of the dialog shown last. The cast fails if that dialog is not
     * an AlertDialog.
     */
    private fun confirmDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * single fails the test unless exactly one server user has this name.
     */
    private fun user(name: String) = server.users.single { it.username == name }

    @Test
    fun logInFromTheControlTab() {
        // The account exists but the phone holds no session, so the button opens LoginActivity.
        newAccount("alice", signIn = false)
        val login = openAccount<LoginActivity>()
        login.type(R.id.inputId, "alice")
        login.type(R.id.inputPassword, PASSWORD)
        login.click(R.id.btnLogin)
        // The screen finishing marks the login as done.
        idleUntil("logged in") { login.isFinishing }
        assertTrue(toastIs(R.string.account_login_ok))
        // the stored token is a session the server knows
        assertEquals("alice", runBlocking { AccountApi.profile(app.serverClient) }!!.username)
    }

    @Test
    fun anEmptyFieldIsRefusedOnTheFormWithItsMessage() {
        val login = openAccount<LoginActivity>()
        login.type(R.id.inputId, "alice")
        // No password typed.
        login.click(R.id.btnLogin)
        idle()
        // The refusal is the password's message, checked right after idle().
        assertTrue(toastIs(R.string.account_err_password))

        login.click(R.id.btnToRegister)
        login.type(R.id.inputUsername, "zoe")
        login.typeTwice(R.id.inputPasswordReg, R.id.inputPassword2, PASSWORD)
        login.type(R.id.inputEmail, "zoe@example.com")
        login.click(R.id.btnRegister)
        idle()
        // Every field but the code is filled, so the refusal is the code's message and no session
        // gets stored.
        assertTrue(toastIs(R.string.account_err_code))
        assertNull(app.tokenVault.load())
    }

    @Test
    fun registerWithTheMailedCode() {
        val login = openAccount<LoginActivity>()
        login.click(R.id.btnToRegister)
        login.type(R.id.inputUsername, "bob")
        login.typeTwice(R.id.inputPasswordReg, R.id.inputPassword2, PASSWORD)
        login.type(R.id.inputEmail, "bob@example.com")
        login.enterMailedCode(R.id.btnSendCode, "bob@example.com", Purpose.REGISTER, R.id.inputCode)
        // The send button stays disabled while the resend countdown runs.
        assertTrue(!login.findViewById<View>(R.id.btnSendCode).isEnabled) // the resend countdown runs
        login.click(R.id.btnRegister)
        idleUntil("registered") { login.isFinishing }
        assertEquals("bob@example.com", user("bob").email)
        // Registering also signs the phone in: the app's client now reads bob's profile.
        assertEquals("bob", runBlocking { AccountApi.profile(app.serverClient) }!!.username)
    }

    @Test
    fun resetTheForgottenPasswordThenLogInWithTheNewOne() {
        val email = newAccount("carol", signIn = false)
        val login = openAccount<LoginActivity>()
        login.click(R.id.btnToReset)
        login.type(R.id.inputResetEmail, email)
        login.enterMailedCode(R.id.btnSendResetCode, email, Purpose.RESET_PASSWORD, R.id.inputResetCode)
        login.typeTwice(R.id.inputNewPassword, R.id.inputNewPassword2, "newpass456")
        login.click(R.id.btnResetSubmit)
        awaitToast(R.string.account_reset_done)
        // After the reset, the screen is back on the login page.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.pageLogin).visibility)

        // The email serves as the login id.
        login.type(R.id.inputId, email)
        login.type(R.id.inputPassword, "newpass456")
        login.click(R.id.btnLogin)
        idleUntil("logged in with the new password") { login.isFinishing }
    }

    @Test
    fun theProfileShowsTheServersAccount() {
        newAccount("dave")
        val p = profile("dave")
        // The email is masked to the first and last letters of its local part, so dave gives
        // d***e.
        assertEquals("d***e@example.com", p.text(R.id.tvEmail))
        // A new account owns no devices, so the empty-list text shows.
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.textDevicesEmpty).visibility)
    }

    @Test
    fun changeTheNickname() {
        newAccount("erin")
        val p = profile("erin")
        p.type(R.id.inputNickname, "Neo")
        p.click(R.id.btnSaveNickname)
        idleUntil("nickname shown") { p.text(R.id.tvDisplayName) == "Neo" }
        // The nickname was saved on the server, not only shown on screen.
        assertEquals("Neo", user("erin").nickname)
    }

    @Test
    fun changeThePasswordWithACodeToTheAccountsEmail() {
        val email = newAccount("frank")
        val p = profile("frank")
        p.type(R.id.inputPwdEmail, email)
        // The code goes to the account's own email with the change-password purpose. newAccount's
        // earlier register code to the same address is skipped by the purpose filter.
        p.enterMailedCode(R.id.btnSendPwdCode, email, Purpose.CHANGE_PASSWORD, R.id.inputPwdCode)
        p.typeTwice(R.id.inputNewPwd, R.id.inputNewPwd2, "changed789")
        p.click(R.id.btnChangePassword)
        awaitToast(R.string.account_password_changed)
        // Called outside apiCallSuspend, so a refused login throws and fails the test.
        runBlocking { AccountApi.login(app.serverClient, "frank", "changed789", "client-frank") }
    }

    @Test
    fun changeTheEmailWithACodeToTheNewAddress() {
        newAccount("gina")
        val p = profile("gina")
        p.type(R.id.inputNewEmail, "gina2@example.com")
        // The code goes to the new address.
        p.enterMailedCode(R.id.btnSendEmailCode, "gina2@example.com", Purpose.CHANGE_EMAIL, R.id.inputEmailCode)
        p.click(R.id.btnChangeEmail)
        // Masked the same way: gina2 gives g***2.
        idleUntil("new email shown") { p.text(R.id.tvEmail) == "g***2@example.com" }
        assertEquals("gina2@example.com", user("gina").email)
    }

    @Test
    fun pickAndClearTheEmojiAvatar() {
        newAccount("hank")
        val p = profile("hank")
        p.click(R.id.tvAvatar)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        idle()
        // The item at position 1 of the avatar list is the cat, and the choice is also kept in
        // preferences.
        assertEquals("🐱", p.text(R.id.tvAvatar))
        assertEquals("🐱", app.preferenceHelper.avatar)
        p.click(R.id.tvAvatar)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button clears the avatar back to the placeholder text.
        assertEquals(app.getString(R.string.avatar_placeholder), p.text(R.id.tvAvatar))
    }

    @Test
    fun claimTheConnectedDevice() {
        newAccount("ivy")
        connectDevice()
        // The claim uses the connected device, so its info must be known first.
        idleUntil("device info") { app.bleClient.deviceInfo.value != null }
        val p = profile("ivy")
        p.click(R.id.btnClaimDevice)
        val list = p.findViewById<RecyclerView>(R.id.recyclerDevices)
        idleUntil("bound device listed") { list.childCount == 1 }
        // The server now records ivy as the owner of the connected device's sn.
        assertEquals(user("ivy").id, server.state.devices.single { it.sn == device.sn }.ownerId)
        // Each row shows the sn modulo 10,000; for example, 30_000_777 would show 777.
        assertEquals(p.getString(R.string.device_tail_fmt, (device.sn % 10_000).toInt()), list.getChildAt(0).findViewById<TextView>(R.id.tvBoundSn).text.toString())
    }

    @Test
    fun unbindADeviceFromItsRow() {
        newAccount("jack")
        // Bound through the app's client, which carries jack's session, before the profile opens.
        // The list therefore starts with one row.
        runBlocking { DeviceApi.claim(app.serverClient, 30_000_777L, 8_388_608L) }
        val p = profile("jack")
        val list = p.findViewById<RecyclerView>(R.id.recyclerDevices)
        idleUntil("bound device listed") { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.btnUnbind).performClick()
        // The unbind asks first, and confirming is what sends it.
        confirmDialog()
        idleUntil("list empty") { p.findViewById<View>(R.id.textDevicesEmpty).visibility == View.VISIBLE }
        // The server no longer records an owner for that device.
        assertNull(server.state.devices.single { it.sn == 30_000_777L }.ownerId)
    }

    @Test
    fun logOutEndsTheSessionOnTheServerToo() {
        newAccount("kate")
        // Kept so it can be replayed after logout.
        val token = app.tokenVault.load()!!
        val p = profile("kate")
        p.click(R.id.btnLogout)
        confirmDialog()
        idleUntil("logged out") { p.isFinishing }
        assertTrue(toastIs(R.string.account_logout_ok))
        assertNull(app.tokenVault.load())
        // A client carrying the old token. The server answers 2001, so the session ended on the
        // server and not only on the phone.
        val old = ServerClient(server.baseUrl, tokenProvider = { token })
        val r = runBlocking { apiCallSuspend { AccountApi.profile(old) } }
        assertEquals(2001, ((r as ApiResult.Err).failure as ApiFailure.Business).code)
    }

    @Test
    fun sendFeedbackWithTheLogAndDiagnosticsRedacted() {
        newAccount("liam")
        connectDevice()
        idleUntil("device info") { app.bleClient.deviceInfo.value != null }
        // a crash whose message names an address and a secret lands in the log ring
        Thread { throw IllegalStateException("sync failed for liam@example.com token=abc123") }.apply { start(); join() }
        val p = profile("liam")
        p.click(R.id.btnFeedback)
        // The profile only starts FeedbackActivity, which is built here from that intent.
        val f = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(p).nextStartedActivity).setup().get()
        f.type(R.id.etText, "The screen flickers")
        // Ticks the diagnostics box as well.
        f.click(R.id.checkDiag) // the log and the device are ticked already
        f.click(R.id.btnPreview)
        idle()
        confirmDialog()
        // Done when the latest dialog's message starts with the sent text for ticket FB000001.
        idleUntil("ticket shown") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.startsWith(f.getString(R.string.feedback_sent_fmt, "FB000001")) == true }

        val sent = server.feedback.single()
        assertEquals("liam", sent.username)
        assertEquals("The screen flickers", sent.body.getString("text"))
        val log = sent.body.getString("log_text")
        // The address is masked as l***@example.com and the token value is replaced, so abc123
        // appears nowhere. The log itself is the assertion's message if this fails.
        assertTrue(log, "sync failed for l***@example.com token=<redacted>" in log && "abc123" !in log)
        // The connected device's sn appears both in sns and in the diagnostics' device list.
        assertEquals(device.sn, sent.body.getJSONArray("sns").getLong(0))
        assertEquals(device.sn, sent.body.getJSONObject("diag").getJSONArray("devices").getJSONObject(0).getLong("sn"))
    }
}
