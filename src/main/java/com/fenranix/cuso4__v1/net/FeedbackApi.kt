/*
 * Builds the JSON body for a feedback submission, posts it through a ServerClient, and turns the
 * reply into a ticket. FeedbackPayload.toJson always writes category, text, trimmed contact and
 * three 0/1 flags, then adds optional fields gated by those flags. submit posts that object and
 * reads the reply with FeedbackTicket.parse.
 */
package com.fenranix.cuso4__v1.net

import org.json.JSONArray
import org.json.JSONObject

object FeedbackApi {
    const val PATH = "feedback"

    const val MAX_TEXT_CHARS = 8000

    enum class Category(val wire: String) {
        BUG("bug"),
        SUGGESTION("suggestion"),
        OTHER("other")
    }

    /**
     * Everything [submit] needs. [diagJson] and [log] are passed in ready-made.
     * [diagJson] is sent only when it parses as a JSON object and [withDiag] is on.
     * [sns] is sent only when [withDevice] is on.
     */
    data class FeedbackPayload(
        val category: Category,
        val text: String,
        val contact: String,
        val withLog: Boolean,
        val withDiag: Boolean,
        val withDevice: Boolean,
        val diagJson: String?,
        val log: String?,
        val sns: List<Long> = emptyList(),
        val appVer: String = "",
        val locale: String = ""
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("category", category.wire)
            .put("text", text)
            .put("contact", contact.trim())
            .put("include_logs", if (withLog) 1 else 0)
            .put("include_diagnostics", if (withDiag) 1 else 0)
            .put("include_device", if (withDevice) 1 else 0)
            .apply {
                // Blank values are left out and longer ones are cut to 16 characters, so a
                // 20-character version sends only its first 16.
                if (appVer.isNotBlank()) put("app_ver", appVer.take(16))
                if (locale.isNotBlank()) put("locale", locale.take(16))
                // The diag key is added only when withDiag is on and diagJson parses as an object.
                parseBlock(diagJson)?.let { if (withDiag) put("diag", it) }
                // Non-positive serial numbers are dropped, so [0, 5, -1] is sent as [5].
                if (withDevice) put("sns", JSONArray(sns.filter { it > 0 }))
                // A requested but null log still sends an empty log_text.
                if (withLog) put("log_text", log ?: "")
            }

        private fun parseBlock(raw: String?): JSONObject? {
            val t = raw?.trim().orEmpty()
            if (t.isEmpty()) return null
            // Malformed JSON yields null instead of throwing.
            return runCatching { JSONObject(t) }.getOrNull()
        }
    }

    data class FeedbackTicket(val ticket: String, val retainDays: Int) {
        companion object {
            const val DEFAULT_RETAIN_DAYS = 180
            fun parse(json: JSONObject) = FeedbackTicket(
                ticket = json.optString("ticket"),
                retainDays = json.optInt("retain_days", DEFAULT_RETAIN_DAYS).let {
                    // A missing, zero or negative retain_days falls back to 180.
                    if (it > 0) it else DEFAULT_RETAIN_DAYS
                }
            )
        }
    }

    /**
     * Submit one piece of feedback. Returns the ticket.
     */
    suspend fun submit(
        client: ServerClient,
        payload: FeedbackPayload
    ): FeedbackTicket = FeedbackTicket.parse(client.postJson(PATH, payload.toJson()))
}
