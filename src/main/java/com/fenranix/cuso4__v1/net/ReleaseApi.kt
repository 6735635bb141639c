package com.fenranix.cuso4__v1.net

import org.json.JSONObject

/**
 * Typed client for the firmware/app release registry (`release/latest`).
 * Parsing ([Manifest.parse]) is pure, so it can be tested against hand-written JSON.
 */
object ReleaseApi {

    const val CLASS_FW = "fw"
    const val CLASS_APP = "app"
    const val PRODUCT_CUSO4 = "CUSO4"

    /** A published release. Size and hashes are nullable: absent or empty values map to null. */
    data class Manifest(
        val classCode: String,
        val fileName: String,
        val ver: String,
        val channel: String,
        val url: String,
        val size: Long?,
        val sha256: String?,
        val md5: String?,
        val notes: String,
    ) {
        /** The digest to verify against: MD5 for firmware, SHA-256 otherwise. Null = not recorded. */
        val expectedHash: String? get() = if (classCode == CLASS_FW) md5 else sha256
        /**
         * Keyed on the same classCode test as expectedHash, so the algorithm name always matches
         * the digest chosen; change both together.
         */
        val hashAlgo: String get() = if (classCode == CLASS_FW) "MD5" else "SHA-256"

        companion object {
            /** Parses the server's `release` object. Returns null when a required field is absent or empty. */
            fun parse(json: JSONObject?): Manifest? {
                if (json == null) return null
                val ver = json.optString("ver")
                val url = json.optString("url")
                val classCode = json.optString("class")
                val channel = json.optString("channel")
                // These four are required, while fileName and notes may stay empty strings.
                // optString yields an empty string for a missing key, so a missing field and an
                // empty one are rejected alike.
                if (ver.isEmpty() || url.isEmpty() || classCode.isEmpty() || channel.isEmpty()) return null
                // A size of zero or below, or a missing one (optLong falls back to 0), becomes
                // null. For example, "size": 0 gives null.
                return Manifest(
                    classCode = classCode,
                    fileName = json.optString("file_name"),
                    ver = ver,
                    channel = channel,
                    url = url,
                    size = json.optLong("size", 0L).takeIf { it > 0 },
                    sha256 = json.optString("sha256").takeIf { it.isNotEmpty() },
                    md5 = json.optString("md5").takeIf { it.isNotEmpty() },
                    notes = json.optString("notes"),
                )
            }
        }
    }

    /**
     * `GET release/latest`. Absent filters (null/blank) are left out, and [sn] is sent only when > 0.
     * Null = the response carries no valid `release` object.
     */
    suspend fun latest(
        client: ServerClient,
        classCode: String,
        product: String? = null,
        target: String? = null,
        sn: Long? = null,
        channel: String? = null,
    ): Manifest? {
        // Blank strings and an sn of zero or below map to null in this map. For example, sn = 0
        // gives "sn" to null. The class is always passed as given.
        val q = mapOf(
            "class" to classCode,
            "product" to product?.takeIf { it.isNotBlank() },
            "target" to target?.takeIf { it.isNotBlank() },
            "sn" to sn?.takeIf { it > 0 }?.toString(),
            "channel" to channel?.takeIf { it.isNotBlank() },
        )
        val json = client.getJson("release/latest", q.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
        // A missing or null `release` yields Manifest.parse(null) = null.
        return Manifest.parse(json.optJSONObject("release"))
    }
}
