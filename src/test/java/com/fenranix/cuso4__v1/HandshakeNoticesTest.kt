/*
 * A JUnit rule looks up the running test's name and puts the server, or the base URL, into the
 * state that test needs. Because the Application loads lazily, this happens before the app starts
 * and makes its handshake. Each test then launches MainActivity and waits for the resulting toast
 * or update dialog. The rule's finally block restores the default base URL and minAppVer
 * afterwards.
 */
package com.fenranix.cuso4__v1

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.fenranix.cuso4__v1.net.HandshakeOutcome
import com.fenranix.cuso4__v1.net.ServerClient
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The handshake the app makes as it starts, and what MainActivity tells the user of it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the server is set up for each test before the Application starts
class HandshakeNoticesTest : AppTest() {

    /** How the server (or the way to it) is when the app starts, per test. */
    private val atStart = mapOf(
        "anUnreachableServerIsTold" to {
            // Port 0 binds a free port and use closes the socket right away, so connections to
            // that port are refused.
            val closedPort = ServerSocket(0).use { it.localPort }
            System.setProperty(ServerClient.BASE_URL_PROPERTY, "http://127.0.0.1:$closedPort/api/app/v1/")
        },
        "aClientTooOldIsTold" to { server.state.minAppVer = "8.0" },
        "aNewReleaseAsksToUpdateAndGoOpensTheControlTab" to { server.state.publishRelease("app", "7.3.0", "cuso4.apk", ByteArray(16)); Unit },
    )

    @get:Rule
    val serverAtStart = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                // A test with no entry in atStart runs against the server as it is.
                atStart[d.methodName]?.invoke()
                // Restoring in finally keeps a failing test from leaving its server setup to the
                // tests that run after it.
                try { base.evaluate() } finally {
                    System.setProperty(ServerClient.BASE_URL_PROPERTY, server.baseUrl)
                    server.state.minAppVer = null
                }
            }
        }
    }

    /**
     * Waits until the latest toast equals the string, read from the launched activity's resources.
     */
    private fun toldAtStart(res: Int) {
        val text = launch().getString(res)
        idleUntil(text) { ShadowToast.getTextOfLatestToast() == text }
    }

    @Test
    fun anUnreachableServerIsTold() = toldAtStart(R.string.net_unavailable)

    @Test
    fun aClientTooOldIsTold() = toldAtStart(R.string.net_client_too_old)

    @Test
    fun aNewReleaseAsksToUpdateAndGoOpensTheControlTab() {
        val main = launch()
        idleUntil("update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.req_update_msg_fmt, "7.3.0"), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Index 4 is the last of the five tabs, the Control tab.
        assertEquals(4, main.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        // the answer goes with the next handshake, and the server stops asking
        val next = runBlocking { app.handshakeGate.handshake(force = true) } as HandshakeOutcome.Ok
        assertTrue(next.result.reqs.isEmpty())
    }
}
