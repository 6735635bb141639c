package com.fenranix.cuso4__v1.net

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** server_time 을 초 → 가독시각으로. 로컬 tz 기준. */
fun HandshakeResult.describe(): String {
    // serverTime is in seconds. Multiplying by 1000L keeps it a Long so large values do not
    // overflow. The time is shown in the device's default time zone.
    val serverDate = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
        .format(Date(serverTime * 1000L))
    val reqSummary = reqs.joinToString(",") { "${it.kindName}#${it.id}" }
    // A null notice adds nothing. Otherwise only the first 40 characters are kept.
    val noticeTail = notice?.let { " notice=${it.take(40)}" }.orEmpty()
    return "handshake ok server_time=$serverDate ttl=${ttlSec}s reqs=[$reqSummary]$noticeTail"
}
