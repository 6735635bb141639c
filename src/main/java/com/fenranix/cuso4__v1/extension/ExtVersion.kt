package com.fenranix.cuso4__v1.extension

/**
 * Чистое сравнение версий расширения: от 1 до 4 неотрицательных целых сегментов через точку.
 * Возвращает false, когда любая сторона не распарсена.
 */
object ExtVersion {
    /** Парсит точечную строку версии в сегменты, или null, если формат неверный. */
    fun parse(ver: String?): List<Int>? {
        if (ver.isNullOrBlank()) return null
        val parts = ver.split('.')
        // More than four segments is rejected, so "1.2.3.4.5" gives null.
        if (parts.isEmpty() || parts.size > 4) return null
        val out = ArrayList<Int>(parts.size)
        for (p in parts) {
            // Spaces around segments are allowed, but an empty segment such as "4..7" gives null.
            val n = p.trim().toIntOrNull() ?: return null
            if (n < 0) return null
            out.add(n)
        }
        return out
    }

    /**
     * True, когда [remote] > [local] при посегментном сравнении. Если любая сторона не
     * парсится -> false. Недостающие сегменты считаются нулями: 4.7 против 4.7.0 -> false.
     */
    fun isNewer(remote: String?, local: String?): Boolean {
        val r = parse(remote) ?: return false
        val l = parse(local) ?: return false
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val a = if (i < r.size) r[i] else 0
            val b = if (i < l.size) l[i] else 0
            // The first differing segment decides, so 4.10 against 4.9 is newer because 10 > 9.
            if (a != b) return a > b
        }
        return false
    }
}
