/*
 * Keeps the app's list of paired devices as immutable lists that are rebuilt on each change,
 * matched on the trimmed, uppercased MAC. encode turns a list into tab-separated lines for storage
 * and decode parses them back. upsert, updateSn and remove each return a new list. encode and
 * upsert sort newest first and cut the list to MAX_RECORDS, while decode sorts and removes
 * duplicate MACs but keeps every valid line.
 */
package com.fenranix.cuso4__v1.ble

/**
 * 一台已被本应用配对过的设备（跨会话持久化）。
 *
 * ### 字段
 * - [mac]、[name]：连接时取得
 * - [sn]：0 表示尚未知道，可在之后回填
 * - [lastConnectedAt]：本次连接建立的时间戳
 *
 * 纯数据、无 Android 依赖——解码/合并/排序策略单测可覆盖。
 */
data class PairedDevice(
    val mac: String,
    /** 0L = 尚未知道 SN。 */
    val sn: Long = 0L,
    val name: String = "",
    val lastConnectedAt: Long = 0L,
) {
    /** 归一化键（去空白并统一大写比较）。 */
    fun normalizedMac(): String = mac.trim().uppercase()

    companion object {
        /** 持久化记录条数的上限。 */
        const val MAX_RECORDS = 16

        /** name 字段净化：去除会破坏行序列化的字符（TAB/换行）。 */
        fun sanitizeName(raw: String?): String =
            (raw ?: "").replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim()

        /**
         * 行式编码：`mac\tsn\tname\tlastConnectedAt`，条目以`\n`分隔，最近使用优先。
         * name 已净化，不会含分隔符。
         */
        fun encode(records: List<PairedDevice>): String =
            sortByRecent(records).take(MAX_RECORDS).joinToString("\n") { r ->
                listOf(r.mac.trim(), r.sn.toString(), sanitizeName(r.name), r.lastConnectedAt.toString())
                    .joinToString("\t")
            }

        /**
         * 行式解码。容错：空串→空；跳过 mac 为空或数字字段非法的行（宁丢坏行不整体丢）；
         * 同 MAC 去重保留 lastConnectedAt 最大者。不强制上限。
         */
        fun decode(raw: String?): List<PairedDevice> {
            if (raw.isNullOrBlank()) return emptyList()
            // Each line needs at least four tab-separated fields, and extra fields are ignored.
            // For example "AA:BB\t12\tLamp\t900" gives mac AA:BB, sn 12, name Lamp, last 900,
            // while a line with "x" as its sn is dropped on its own.
            val parsed = raw.lineSequence().mapNotNull { line ->
                val parts = line.split('\t')
                if (parts.size < 4) return@mapNotNull null
                val mac = parts[0].trim()
                if (mac.isEmpty()) return@mapNotNull null
                val sn = parts[1].trim().toLongOrNull() ?: return@mapNotNull null
                val last = parts[3].trim().toLongOrNull() ?: return@mapNotNull null
                // The MAC keeps the case it had in the line. Only the key used to find duplicates
                // is uppercased.
                PairedDevice(mac = mac, sn = sn, name = sanitizeName(parts[2]), lastConnectedAt = last)
            }.toList()
            // 同 MAC 去重：保留最近使用
            val keepLatest = mutableMapOf<String, PairedDevice>()
            for (r in parsed) {
                val key = r.normalizedMac()
                val existing = keepLatest[key]
                // Because the test is >=, the later of two lines with equal timestamps wins.
                if (existing == null || r.lastConnectedAt >= existing.lastConnectedAt) {
                    keepLatest[key] = r
                }
            }
            // Map order follows the input, so the sort is what makes the output order fixed.
            return sortByRecent(keepLatest.values.toList())
        }

        /** 按最近使用降序（同时间按 MAC 升序保确定性）。 */
        fun sortByRecent(records: List<PairedDevice>): List<PairedDevice> =
            records.sortedWith(
                compareByDescending<PairedDevice> { it.lastConnectedAt }.thenBy { it.normalizedMac() },
            )

        /**
         * 连接成功后写入/合并一条记录：同 MAC 更新 [record] 的 mac/name/last、
         * 保留已知的 sn（若 record 未知而旧记录已有）。结果按最近使用排序，
         * 总量裁到 [MAX_RECORDS]。
         */
        fun upsert(records: List<PairedDevice>, record: PairedDevice): List<PairedDevice> {
            val key = record.normalizedMac()
            // A blank MAC returns the input as is, without sorting or trimming it.
            if (key.isEmpty()) return records
            val existing = records.firstOrNull { it.normalizedMac() == key }
            // For example, an old entry (sn 42, name Lamp, last 500) plus a record (sn 0, empty
            // name, last 300) merges to sn 42, name Lamp, last 500. Only the MAC is taken in
            // uppercase form from the record.
            val merged = PairedDevice(
                mac = record.mac.trim().uppercase(),
                // record 带 sn 用 record 的，否则沿用已知 sn（不退化为 0）
                sn = if (record.sn > 0L) record.sn else (existing?.sn ?: 0L),
                name = sanitizeName(record.name).ifEmpty { existing?.name ?: "" },
                lastConnectedAt = maxOf(record.lastConnectedAt, existing?.lastConnectedAt ?: 0L),
            )
            // Drops every entry with this key, including duplicates written in a different case.
            val others = records.filterNot { it.normalizedMac() == key }
            return sortByRecent(others + merged).take(MAX_RECORDS)
        }

        /**
         * SN 回填：把 [sn] 写入 [mac] 对应记录（不存在则不变，不主动建记录）。
         */
        fun updateSn(records: List<PairedDevice>, mac: String, sn: Long): List<PairedDevice> {
            // An sn of zero or below is ignored, so a known SN is never cleared.
            if (sn <= 0L) return records
            val key = mac.trim().uppercase()
            if (key.isEmpty()) return records
            // Order is kept. If no MAC matches, the result has the same contents as the input.
            return records.map {
                if (it.normalizedMac() == key) it.copy(sn = sn) else it
            }
        }

        /** 删除某 MAC 的记录。 */
        fun remove(records: List<PairedDevice>, mac: String): List<PairedDevice> {
            val key = mac.trim().uppercase()
            if (key.isEmpty()) return records
            return records.filterNot { it.normalizedMac() == key }
        }
    }
}
