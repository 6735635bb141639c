/*
 * Decides from raw BLE advertising bytes whether a device advertises pairing mode. It walks the
 * length-type-value structures, takes the payload of 16-bit Service Data for UUID 0xFFE0, then
 * checks the version and state bytes.
 */
package com.fenranix.cuso4__v1.ble

object PairingAdv {
    const val AD_TYPE_SERVICE_DATA_16 = 0x16
    const val SERVICE_UUID_16 = 0xFFE0

    const val PROTOCOL_VERSION = 1
    const val STATE_PAIRING = 1
    const val PAYLOAD_BYTES = 2

    fun extractServiceData(rawAd: ByteArray?): ByteArray? {
        if (rawAd == null || rawAd.size < 3) return null
        var i = 0
        while (i < rawAd.size) {
            val structLen = rawAd[i].toInt() and 0xFF
            // A zero length stops the scan and gives null.
            if (structLen == 0) return null
            val typeIdx = i + 1
            val afterStruct = typeIdx + structLen
            if (afterStruct > rawAd.size) return null
            val adType = rawAd[typeIdx].toInt() and 0xFF
            // A length of at least 5 covers the type byte, two UUID bytes and two payload bytes.
            if (adType == AD_TYPE_SERVICE_DATA_16 && structLen >= 5) {
                // The UUID is little-endian, so the bytes E0 FF read as 0xFFE0.
                val uuid = (rawAd[i + 2].toInt() and 0xFF) or
                    ((rawAd[i + 3].toInt() and 0xFF) shl 8)
                if (uuid == SERVICE_UUID_16) {
                    // For example, 05 16 E0 FF 01 01 gives the payload [01, 01], which counts as
                    // pairing.
                    return rawAd.copyOfRange(i + 4, i + structLen + 1)
                }
            }
            i = afterStruct
        }
        return null
    }

    fun isPairingPayload(payload: ByteArray?): Boolean {
        if (payload == null || payload.size < PAYLOAD_BYTES) return false
        val version = payload[0].toInt() and 0xFF
        val state = payload[1].toInt() and 0xFF
        // Any state value of STATE_PAIRING or higher is accepted.
        return version == PROTOCOL_VERSION && state >= STATE_PAIRING
    }

    fun isPairingMode(rawAd: ByteArray?): Boolean = isPairingPayload(extractServiceData(rawAd))
}
