/*
 * Exercises CuRelay upload and download against a local AppServer that is started before and
 * stopped after each test. A fresh account is registered to get a token. Then 2500 seeded random
 * bytes are uploaded in 1024-byte parts and fetched back in 1000-byte ranges. A download with a
 * wrong hash, and one after the server clock passes the blob's expiry, must each throw and leave
 * no file.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.AccountApi
import com.fenranix.cuso4__v1.net.AccountRules
import com.fenranix.cuso4__v1.net.ServerClient
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Stage
import standin.server.AppServer

/** The .cu relay against the server stand-in: upload by parts, download by ranges, hash and expiry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class CuRelayTest {

    private lateinit var server: AppServer
    private val dir: File get() = RuntimeEnvironment.getApplication().cacheDir

    @Before
    fun setUp() { server = Stage.startServer() }

    @After
    fun tearDown() = Stage.stop(server)

    /**
     * The code is read from the server's outbox, so emailCode must come first. The returned client
     * supplies the registration token through its token provider.
     */
    private suspend fun loggedIn(): ServerClient {
        val anon = ServerClient(ServerClient.resolveBaseUrl(ServerClient.devOverride()))
        AccountApi.emailCode(anon, "carol@example.com", AccountRules.Purpose.REGISTER)
        val code = server.outbox.last().code
        val token = AccountApi.register(anon, "carol", "secret123", "carol@example.com", code, "test-client-0002").token
        return ServerClient(anon.baseUrl, tokenProvider = { token })
    }

    @Test
    fun blobComesBackByRangesUntilTheEndWithItsHashChecked() = runBlocking {
        val client = loggedIn()
        server.state.partSize = 1024
        server.state.blobChunk = 1000
        val bytes = Random(7).nextBytes(2500)
        val src = File(dir, "src.cu").apply { writeBytes(bytes) }
        val session = CuRelay.upload(client, src)
        // 2500 bytes in 1024-byte parts need three parts: 1024, 1024 and 452.
        assertEquals(3, session.partCount(bytes.size.toLong()))

        val progress = mutableListOf<Pair<Long, Long>>()
        val got = CuRelay.download(client, session.blobId, CuRelay.sha256Hex(src), File(dir, "got.cu")) { d, t ->
            progress += d to t
        }
        assertArrayEquals(bytes, got.readBytes())
        // Each 1000-byte range reports its running total with -1 as the size, the last range
        // carrying the 500-byte rest. Once done, a final report gives 2500 of 2500.
        assertEquals(listOf(1000L to -1L, 2000L to -1L, 2500L to -1L, 2500L to 2500L), progress)

        val bad = File(dir, "bad.cu")
        try {
            CuRelay.download(client, session.blobId, "0".repeat(64), bad)
            fail("hash mismatch not caught")
        } catch (e: CuRelay.ChecksumMismatch) {
            assertFalse(bad.exists())
        }

        // Moves only the server's clock eight days ahead, which the test expects to be past the
        // blob's expiry.
        server.state.clock = { System.currentTimeMillis() + 8 * 24 * 3600_000L }
        try {
            CuRelayDownloader(client).download(session.blobId, dir.path)
            fail("expired blob downloaded")
        } catch (e: CuRelay.Expired) {
            // The downloader's temporary files start with PREFIX, and none may remain after the
            // failure.
            assertTrue(dir.listFiles()!!.none { it.name.startsWith(CuRelayDownloader.PREFIX) })
        }
    }
}
