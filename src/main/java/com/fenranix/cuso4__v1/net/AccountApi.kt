/*
 * Wraps the account endpoints as suspend calls on a ServerClient. Each method trims the
 * user-entered text, builds a JSONObject body, then posts it or fetches JSON and turns the reply
 * into plain values. Register and login replies go through sessionOf into an AuthSession. Its
 * profile comes from Profile.parse and may be null. No state is kept between calls, and storing or
 * clearing the token is left to callers.
 */
package com.fenranix.cuso4__v1.net

import org.json.JSONObject

/**
 * 账号 API 封装。
 *
 * 每个方法都返回普通数据;token 的写入与清除由调用方负责。
 */
object AccountApi {
    data class Profile(
        val username: String,
        val nickname: String,
        val emailMasked: String,
        val createdAtSec: Long,
    ) {
        /**
         * A blank nickname falls back to the username. For example, nickname " " with username
         * "amy" gives "amy".
         */
        val displayName: String get() = nickname.ifBlank { username }

        companion object {
            fun parse(json: JSONObject?): Profile? {
                if (json == null) return null
                // optString gives "" for a missing key, so a reply without a username parses to
                // null rather than to a Profile with an empty name.
                val username = json.optString("username"); if (username.isEmpty()) return null
                // A missing nickname or email_masked becomes "", and a missing created_at becomes
                // 0.
                return Profile(
                    username = username,
                    nickname = json.optString("nickname"),
                    emailMasked = json.optString("email_masked"),
                    createdAtSec = json.optLong("created_at", 0),
                )
            }
        }
    }

    data class AuthSession(val token: String, val expiresInSec: Long, val profile: Profile?)

    /** 发验证码;返回建议冷却秒数。 */
    suspend fun emailCode(client: ServerClient, email: String, purpose: Int): Int {
        /**
         * Only the email is trimmed. The purpose integer is sent unchanged, for example
         * AccountRules.Purpose.REGISTER.
         */
        val resp = client.postJson("auth/email_code", JSONObject().put("email", email.trim()).put("purpose", purpose), false)
        /**
         * If the reply has no cooldown_sec, the caller is told 60.
         */
        return resp.optInt("cooldown_sec", 60)
    }

    /** 注册,返回会话。 */
    suspend fun register(client: ServerClient, username: String, password: String, email: String, code: String, clientId: String): AuthSession {
        // The password is sent untrimmed, so its spaces count, while the username, email and code
        // are trimmed.
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("email", email.trim())
            .put("code", code.trim())
            .put("client_id", clientId)
        return sessionOf(client.postJson("auth/register", body, false))
    }

    /** 账号密码登录。 */
    suspend fun login(client: ServerClient, id: String, password: String, clientId: String): AuthSession {
        val body = JSONObject().put("id", id.trim()).put("password", password).put("client_id", clientId)
        return sessionOf(client.postJson("auth/login", body, false))
    }

    /** 登出。 */
    suspend fun logout(client: ServerClient) { client.postJson("auth/logout", JSONObject()) }

    /**
     * 修改密码。[email] 非空白时一并提交;[loggedIn] 透传给 postJson。
     */
    suspend fun changePassword(client: ServerClient, mode: String, newPassword: String, code: String, email: String? = null, loggedIn: Boolean = true) {
        val body = JSONObject().put("mode", mode).put("new_password", newPassword).put("code", code.trim())
        // A null, empty or all-space email leaves the key out of the body entirely.
        if (!email.isNullOrBlank()) body.put("email", email.trim())
        client.postJson("auth/password", body, loggedIn)
    }

    /** 修改邮箱(凭验证码)。 */
    suspend fun changeEmail(client: ServerClient, newEmail: String, code: String) {
        client.postJson("auth/email", JSONObject().put("new_email", newEmail.trim()).put("code", code.trim()))
    }

    /** 拉自己的小档案。 */
    suspend fun profile(client: ServerClient): Profile? {
        val resp = client.getJson("auth/profile")
        // A reply without a profile object, or one lacking a username, yields null.
        return Profile.parse(resp.optJSONObject("profile"))
    }

    /** 设置昵称。 */
    suspend fun setNickname(client: ServerClient, nickname: String) {
        client.postJson("auth/profile", JSONObject().put("nickname", nickname.trim()))
    }

    // 复用 Profile 但只换 nickname。
    fun withNickname(profile: Profile?, nickname: String): Profile? = profile?.copy(nickname = nickname.trim())

    /**
     * Nothing is checked here: a missing token becomes "", a missing expires_in becomes 0, and a
     * session is still returned.
     */
    private fun sessionOf(json: JSONObject): AuthSession = AuthSession(
        token = json.optString("token"),
        expiresInSec = json.optLong("expires_in", 0),
        profile = Profile.parse(json.optJSONObject("profile")),
    )
}
