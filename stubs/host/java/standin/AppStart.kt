/*
 * The start command (README): starts the stand-ins, creates the real CUSO4Application (Robolectric
 * builds it from the manifest) and MainActivity, opens each of the five tabs and writes a PNG of
 * each screen under target/screens/, printing the paths. Run by surefire as
 * `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`. It holds no logic of the app.
 */
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.fenranix.cuso4__v1.MainActivity
import com.fenranix.cuso4__v1.R
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.server.AppServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    companion object {
        private lateinit var server: AppServer

        @BeforeClass @JvmStatic fun startServer() { server = Stage.startServer() }

        @AfterClass @JvmStatic fun stopServer() = Stage.stop(server)
    }

    @Test
    fun start() {
        Stage.install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val dir = File("target/screens").apply { mkdirs() }
        for (i in 0 until tabs.tabCount) {
            pager.setCurrentItem(i, false)
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            root.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2340, android.view.View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2340)
            val bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(dir, "tab-${i + 1}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${tabs.getTabAt(i)?.text}: ${file.absolutePath}")
        }
    }
}
