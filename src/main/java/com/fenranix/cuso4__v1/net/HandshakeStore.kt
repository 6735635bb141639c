package com.fenranix.cuso4__v1.net

/** [HandshakeGate] 的持久化：client_id、seen/acted 原始串、最近握手时间、公告与是否持有 token。 */
interface HandshakeStore {
    fun clientIdOrNull(): String?
    fun setClientId(value: String)
    fun seenIdsRaw(): String
    fun setSeenIdsRaw(raw: String)
    fun actedRaw(): String
    fun setActedRaw(raw: String)
    fun lastHandshakeMs(): Long
    fun setLastHandshakeMs(ms: Long)
    fun setServerNotice(text: String)
    fun hasToken(): Boolean
}
