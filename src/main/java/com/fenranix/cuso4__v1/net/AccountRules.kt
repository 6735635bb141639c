/*
 * Validates account form input locally. Each check returns the first failing rule id as a short
 * string, or null when the input passes. Every check except the password check trims its input
 * first. The length constants are also built into the regexes, so changing them changes both.
 * Purpose holds integer codes for verification-code requests.
 */
package com.fenranix.cuso4__v1.net

/**
 * 账号体系输入校验。
 *
 * 各方法返回不满足原因(rule id),通过时返回 null。
 */
object AccountRules {
    const val USERNAME_MIN = 3
    const val USERNAME_MAX = 20
    const val PASSWORD_MIN = 8
    const val PASSWORD_MAX = 64
    const val EMAIL_MAX = 254
    const val NICKNAME_MAX = 20
    const val CODE_LENGTH = 6

    // 3–20,字母(含中文)/数字/下划线;不含空格、斜杠、点等。
    private val USERNAME = Regex("^[A-Za-z0-9_\\u4e00-\\u9fa5]{$USERNAME_MIN,$USERNAME_MAX}\$")
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+\$")
    /**
     * The code must be exactly CODE_LENGTH digits after trimming, for example "012345".
     */
    private val CODE = Regex("^\\d{$CODE_LENGTH}\$")

    /** 用户名:空 → "empty";长度或字符非法 → "format"。 */
    fun usernameError(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return "empty"
        // Length limits live inside the regex, so "ab" reports "format", not a length id.
        if (!USERNAME.matches(s)) return "format"
        return null
    }

    /** 密码:长度 8–64、至少一个 ASCII 字母 + 一个 ASCII 数字。 */
    fun passwordError(raw: String): String? {
        // The length counts UTF-16 chars of the untrimmed input. "abc" stops at "short" before the
        // letter and digit checks run, and Chinese characters do not count as letters.
        if (raw.length < PASSWORD_MIN) return "short"
        if (raw.length > PASSWORD_MAX) return "long"
        if (!raw.any { it in 'A'..'Z' || it in 'a'..'z' }) return "no_letter"
        if (!raw.any { it in '0'..'9' }) return "no_digit"
        return null
    }

    fun emailError(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return "empty"
        // Length is checked before format, so a 300-char string reports "long".
        if (s.length > EMAIL_MAX) return "long"
        if (!EMAIL.matches(s)) return "format"
        return null
    }

    fun codeError(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return "empty"
        if (!CODE.matches(s)) return "format"
        return null
    }

    fun nicknameError(raw: String): String? {
        val s = raw.trim()
        // An empty nickname passes. Only the trimmed length is capped.
        if (s.length > NICKNAME_MAX) return "long"
        return null
    }

    /** password 与 confirm 是否不一致。 */
    fun passwordConfirmMismatch(password: String, confirm: String): Boolean = password != confirm

    fun loginIdError(raw: String): String? {
        val s = raw.trim()
        // Any non-blank id passes.
        if (s.isEmpty()) return "empty"
        // 不强制格式。
        return null
    }

    /** 验证码 purpose 常量。 */
    object Purpose {
        const val REGISTER = 1
        const val CHANGE_PASSWORD = 2
        const val CHANGE_EMAIL = 3
        const val RESET_PASSWORD = 4
    }
}
