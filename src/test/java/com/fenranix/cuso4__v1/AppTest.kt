package com.fenranix.cuso4__v1

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.Stage
import standin.server.AppServer

/**
 * Base of the job tests: the real CUSO4Application (built by Robolectric from the manifest) with
 * the stand-ins around it, as the start command sets them up. Subclasses add
 * `@RunWith(RobolectricTestRunner::class)`.
 */
abstract class AppTest {

    companion object {
        lateinit var server: AppServer

        @BeforeClass @JvmStatic fun startServer() { server = Stage.startServer() }

        @AfterClass @JvmStatic fun stopServer() = Stage.stop(server)
    }

    val app: CUSO4Application get() = RuntimeEnvironment.getApplication() as CUSO4Application
    lateinit var things: Stage.Things
    val device get() = things.device
    val glasses get() = things.glasses

    @Before
    fun installThings() {
        // The default ViewModel factory keeps the first Application it met; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // FileProvider keeps the roots it first read (the first test's app dirs) for each authority.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        things = Stage.install(app)
    }

    /**
     * Runs the main looper until [done], moving its clock on 10 ms a step (delayed posts fall due)
     * while background work (network, BLE) goes on in real time.
     */
    fun idleUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(2)
        }
        fail("timed out waiting for $what")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()

    /** Screens close with their test, so late work of theirs (a verify, a post) reaches no view. */
    @After
    fun closeScreens() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Opens tab [index] (Device, Queue, Text, Preview, Control) and returns its fragment. */
    fun <T : Fragment> MainActivity.openTab(index: Int): T {
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(index, false)
        idle()
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentByTag("f$index") as T
    }

    /** The device connected the way the app's connect button asks for it (through the arbiter). */
    fun connectDevice() {
        app.connectionArbiter.requestUserConnect(device.mac)
        idleUntil("connected") { app.bleClient.isConnected() }
    }
}
