/*
 * Implements HandshakeStore by forwarding each call to one PreferenceHelper getter, setter or
 * property. The only added behaviour is that the raw-string getters turn a stored null into an
 * empty string. hasToken comes from the injected hasTokenCheck lambda instead of from the
 * preferences.
 */
package com.fenranix.cuso4__v1.net

import com.fenranix.cuso4__v1.util.PreferenceHelper

/**
 * 把 [PreferenceHelper] 的握手相关偏好适配成 [HandshakeStore]。
 *
 * **token 是否在场由外部注入的 [hasTokenCheck] 提供**（默认恒 false）。
 */
class PrefsHandshakeStore(
    private val prefs: PreferenceHelper,
    private val hasTokenCheck: () -> Boolean = { false },
) : HandshakeStore {

    override fun clientIdOrNull(): String? = prefs.getClientId()

    override fun setClientId(value: String) {
        prefs.setClientId(value)
    }

    // orEmpty means callers never get null, even before anything has been stored.
    override fun seenIdsRaw(): String = prefs.getSeenReqIdsRaw().orEmpty()

    override fun setSeenIdsRaw(raw: String) {
        prefs.setSeenReqIdsRaw(raw)
    }

    // Also made non-null through orEmpty.
    override fun actedRaw(): String = prefs.getReqActedRaw().orEmpty()

    override fun setActedRaw(raw: String) {
        prefs.setReqActedRaw(raw)
    }

    override fun lastHandshakeMs(): Long = prefs.lastHandshakeMs

    override fun setLastHandshakeMs(ms: Long) {
        prefs.lastHandshakeMs = ms
    }

    override fun setServerNotice(text: String) {
        prefs.serverNotice = text
    }

    // The lambda runs again on every call, so the answer follows whatever it checks at that
    // moment. The default lambda always answers false.
    override fun hasToken(): Boolean = hasTokenCheck()
}
