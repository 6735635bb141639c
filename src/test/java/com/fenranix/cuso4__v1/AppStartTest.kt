/*
 * Launches MainActivity once and switches its ViewPager2 to tabs 0 through 4 in order. Each tab
 * has to show the expected fragment class holding a view from its own layout that is attached to
 * the window. The test then checks that the Application built its server client, handshake gate
 * and device gateway, and points at the test server on loopback.
 */
package com.fenranix.cuso4__v1

import android.view.View
import androidx.fragment.app.Fragment
import com.fenranix.cuso4__v1.ui.fragment.ControlFragment
import com.fenranix.cuso4__v1.ui.fragment.DeviceFragment
import com.fenranix.cuso4__v1.ui.fragment.ImageQueueFragment
import com.fenranix.cuso4__v1.ui.fragment.PreviewFragment
import com.fenranix.cuso4__v1.ui.fragment.TextViewFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it starts: the real Application, MainActivity and its five tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun eachOfTheFiveTabsOpensWithItsFragmentsViews() {
        val activity = launch()
        assertEquals(5, activity.findViewById<TabLayout>(R.id.tabLayout).tabCount)

        // each tab's fragment class, and one view of its own layout
        val tabs = listOf(
            DeviceFragment::class.java to R.id.tvConnectionState,
            ImageQueueFragment::class.java to R.id.btnGenerateCu,
            TextViewFragment::class.java to R.id.etTextContent,
            PreviewFragment::class.java to R.id.playerView,
            ControlFragment::class.java to R.id.seekbarBrightness,
        )
        // openTab sets the page without animation, idles the main looper, and finds the fragment
        // by the tag "f" plus the index.
        tabs.forEachIndexed { i, (type, viewId) ->
            val shown: Fragment? = activity.openTab(i)
            assertTrue("tab $i shows ${type.simpleName}", type.isInstance(shown))
            val view = shown!!.requireView().findViewById<View>(viewId)
            assertNotNull("tab $i has its view", view)
            // Being attached to the window means the fragment's view is really on screen, not only
            // inflated.
            assertTrue(view.isAttachedToWindow)
        }
        // the Application joined its parts at start
        assertNotNull(app.serverClient)
        assertNotNull(app.handshakeGate)
        assertNotNull(app.deviceGateway)
        assertTrue(server.baseUrl.startsWith("http://127.0.0.1:"))
    }
}
