package com.fenranix.cuso4__v1.util

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What a feedback's log and diagnostics keep of the private values in them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class RedactTest {

    @Test
    fun eachKindOfPrivateValueIsMaskedAndTheRestKept() {
        assertEquals("mail a***@b.com, phone 138****5678, order 2024000112345",
            Redact.all("mail alice@b.com, phone 13812345678, order 2024000112345"))
        assertEquals("device C0:50:**:**:**:01", Redact.all("device C0:50:04:00:00:01"))
        assertEquals("Authorization: Bearer <redacted> code=<redacted>&sn=7", Redact.all("Authorization: Bearer x.y.z code=123456&sn=7"))
        assertEquals("""{"token": "<redacted>","sn":7}""", Redact.all("""{"token": "a b c","sn":7}"""))
        assertEquals("get https://me:<redacted>@host.example/api", Redact.all("get https://me:pw@host.example/api"))
        assertEquals("saved <path>/a.cu, picked content:/<path>/9, url https://host.example/api/v1",
            Redact.all("saved /data/user/0/app/cache/a.cu, picked content://media/external/images/9, url https://host.example/api/v1"))
        assertEquals("<path>/Temp", Redact.all("""C:\Users\me\Temp\"""))
        // a JSON text stays JSON
        assertEquals(7, JSONObject(Redact.all("""{"path":"\/sdcard\/x.cu","email":"bob@c.org","sn":7}""")).getInt("sn"))
    }
}
