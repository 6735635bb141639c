/*
 * Masks sensitive fragments in free-form strings with regex replacements: one public function per
 * kind of data, each returning a new string. all() chains them in a fixed order (email, phone,
 * MAC, token, local path, then file/content URLs) and maps null to an empty string.
 */
package com.fenranix.cuso4__v1.util

/**
 * Shared redaction helpers for logs, dumps and debug output.
 *
 * Rules:
 * - Never print complete tokens, passwords, emails, phones, MACs or local file paths.
 * - Prefer masked forms that stay useful for troubleshooting.
 * - Reuse these helpers everywhere instead of open-coding `...`.
 */
object Redact {
    const val MASK = "<redacted>"
    const val STAR = "**"
    const val PATH_PREFIX = "<path>"

    /** Token-like secret values, bearer headers, and query/body secrets. */
    fun token(s: String): String {
        var out = s
        out = out.replace(
            Regex("""(?i)\bauthorization\s*:\s*bearer\s+\S+"""),
            "Authorization: Bearer $MASK",
        )
        // The header-specific Bearer rule above runs first, so the whole "Authorization: Bearer"
        // form is rewritten as one unit.
        out = out.replace(
            Regex("""(?i)\bbearer\s+[A-Za-z0-9._~+/=-]+"""),
            "Bearer $MASK",
        )
        out = out.replace(
            Regex("""\beyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]*"""),
            MASK,
        )
        out = out.replace(
            Regex("""\b[A-Za-z0-9_-]{40,}\b"""),
            MASK,
        )
        // Keeps the key and its separator and masks the value up to the next space, &, ;, comma or
        // quote, so "password=abc123&x=1" becomes "password=<redacted>&x=1".
        out = out.replace(
            Regex("""(?i)\b(token|access_token|refresh_token|password|passwd|pwd|code|auth_code|email_code|secret|api_key|sign|signature)\b(\s*[=:]\s*)([^\s&;,"']+)"""),
            { m -> "${m.groupValues[1]}${m.groupValues[2]}$MASK" },
        )
        // The lookahead leaves the closing quote in place, so a JSON value stays quoted around the
        // mask.
        out = out.replace(
            Regex("""(?i)("(?:token|access_token|refresh_token|password|passwd|pwd|code|auth_code|email_code|secret|api_key|sign|signature)")(\s*:\s*")[^"]*(?=")"""),
            { m -> "${m.groupValues[1]}${m.groupValues[2]}$MASK" },
        )
        out = out.replace(
            Regex("""(?i)(\b[a-z][a-z0-9+.-]*://[^\s:/@]+):([^\s/@]+)@"""),
            { m -> "${m.groupValues[1]}:$MASK@" },
        )
        return out
    }

    /** `a***@b.com` style e-mail redaction. */
    fun email(s: String): String {
        return s.replace(Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")) {
            val at = it.value.indexOf('@')
            val name = it.value.substring(0, at)
            val domain = it.value.substring(at + 1)
            if (name.isEmpty()) it.value else "${name[0]}***@$domain"
        }
    }

    /** `138****5678` style phone redaction. */
    fun phone(s: String): String {
        // Matches 11-digit runs that start with 1 and then a digit from 3 to 9 and are not part of
        // a longer digit run. The first three and last four digits are kept.
        return s.replace(Regex("""(?<!\d)(1[3-9]\d)(\d{4})(\d{4})(?!\d)""")) { m ->
            "${m.groupValues[1]}****${m.groupValues[3]}"
        }
    }

    /** `aa:bb:**:**:**:ff` style MAC redaction that keeps prefix+suffix only. */
    fun mac(s: String): String {
        return s.replace(Regex("""(?i)(?<![0-9a-f:-])[0-9a-f]{2}([:-][0-9a-f]{2}){5}(?![0-9a-f:-])""")) {
            // Separators found in the match fill the first three gaps, so "aa:bb:cc:dd:ee:ff"
            // becomes "aa:bb:**:**:**:ff".
            val parts = it.value.split(*charArrayOf(':', '-'))
            val separator = it.value.filter { ch -> ch == ':' || ch == '-' }
            val s0 = separator.getOrElse(0) { ':' }
            val s1 = separator.getOrElse(1) { ':' }
            val s2 = separator.getOrElse(2) { ':' }
            "${parts[0]}$s0${parts[1]}$s1$STAR$s2$STAR:$STAR:${parts[5]}"
        }
    }

    /** `<path>/filename.ext` style local path redaction. */
    fun path(s: String): String {
        return s.replace(Regex("""(?<![^\s"'(=\[,])(?:/|[A-Za-z]:[\\/])[^\s"'<>|,;)\]]+""")) { m ->
            val prefix = pathPrefixOf(m.value) ?: return@replace m.value
            val fileName = fileNameOf(m.value)
            // A match without a file name, such as a bare "/", is left unchanged.
            if (fileName.isEmpty()) m.value else "$prefix/$fileName"
        }
    }

    /** Convenience for free-form logs and dumps. */
    fun all(s: String?): String {
        if (s == null) return ""
        return urlPaths(path(token(mac(phone(email(s))))))
    }

    private fun urlPaths(s: String): String =
        s.replace(Regex("""(?i)\b(?:file|content)://[^\s"'<>]+""")) { m ->
            val scheme = m.value.substringBefore("://")
            val tail = m.value.substringAfterLast('/')
            if (tail.isEmpty()) "$scheme:/$PATH_PREFIX"
            else "$scheme:/$PATH_PREFIX/$tail"
        }

    private fun pathPrefixOf(raw: String): String? {
        // Input starting with "//" is not treated as a local path, and the caller keeps the match
        // unchanged.
        if (raw.startsWith("/") && !raw.startsWith("//")) return PATH_PREFIX
        if (raw.length >= 3 &&
            raw[0].isLetter() &&
            raw[1] == ':' &&
            (raw[2] == '\\' || raw[2] == '/')
        ) {
            return PATH_PREFIX
        }
        return null
    }

    private fun fileNameOf(raw: String): String {
        // Trailing separators are trimmed first, so "/tmp/dir/" yields "dir". Both '/' and '\\'
        // split segments.
        val trimmed = raw.trimEnd(*charArrayOf('/', '\\'))
        return trimmed.substringAfterLast('/').substringAfterLast('\\')
    }
}
