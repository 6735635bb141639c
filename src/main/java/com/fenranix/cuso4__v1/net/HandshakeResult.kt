package com.fenranix.cuso4__v1.net

/** 解析后的握手响应（[HandshakeCodec.parseResponse]）。 */
data class HandshakeResult(
    val serverTimeSec: Long,
    val ttlSec: Int,
    val reqs: List<HandshakeReq>,
    val notice: String?,
)
