/*
 * The stand-ins set up around the app for the start command and the tests under Robolectric: the
 * AndroidKeyStore provider and the server replacement before CUSO4Application is created (it reads
 * the server setting when it starts), then the display device and the glasses' companion app. It
 * holds no logic of the app.
 */
package standin

import android.app.Application
import com.fenranix.cuso4__v1.net.ServerClient
import standin.ble.DisplayDevice
import standin.glasses.CompanionMediaService
import standin.glasses.GlassesCompanion
import standin.keystore.AndroidKeyStoreStandIn
import standin.server.AppServer

object Stage {

    /** Before the Application exists (a JUnit @BeforeClass under Robolectric); [stop] ends it. */
    fun startServer(): AppServer {
        AndroidKeyStoreStandIn.install()
        val server = AppServer.start(0)
        System.setProperty(ServerClient.BASE_URL_PROPERTY, server.baseUrl)
        return server
    }

    fun stop(server: AppServer) {
        System.clearProperty(ServerClient.BASE_URL_PROPERTY)
        server.stop()
    }

    /** The outside things on the phone: the display device (in reach, advertising) and the glasses. */
    class Things(val device: DisplayDevice, val glasses: CompanionMediaService)

    fun install(app: Application): Things =
        Things(DisplayDevice(app).install(), GlassesCompanion.install(app))
}
