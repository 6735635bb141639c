/*
 * Abstracts audio PCM streaming and brightness control on an attached CxrSession.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CxrSession

interface GlassesSessionIo {
    fun attach(session: CxrSession)
    fun startAudio(onPcm: (ByteArray) -> Unit): Boolean
    fun stopAudio()
    fun setBrightness(level: Int): Boolean
    fun detach()
}
