package com.fenranix.cuso4__v1.net

import java.util.UUID

/** Стабильный идентификатор клиентской установки: создаётся один раз и сохраняется. */
object ClientId {

    /** Минимальная длина id. */
    const val MIN_LEN = 8

    /** Максимальная длина id. */
    const val MAX_LEN = 40

    /** Алфавит: буквы, цифры, `-` и `_`. */
    private val ALLOWED = Regex("""^[A-Za-z0-9_-]+$""")

    /** Удовлетворяет ли значение shape ([MIN_LEN]..[MAX_LEN], алфавит). */
    fun isValid(value: String?): Boolean {
        // Null becomes empty, which fails the length check.
        val trimmed = value?.trim().orEmpty()
        return trimmed.length in MIN_LEN..MAX_LEN && ALLOWED.matches(trimmed)
    }

    /** Существующий валидный id или свежий из [generator], сохранённый через [persist]. */
    fun getOrCreate(
        stored: String?,
        persist: (String) -> Unit,
        generator: () -> String = { UUID.randomUUID().toString() },
    ): String {
        val trimmed = stored?.trim()
        // The non-null assertion holds because isValid is false for null. The trimmed form is
        // returned.
        if (isValid(trimmed)) return trimmed!!
        // The generated value is saved without an isValid check; a UUID string is 36 characters of
        // hex and hyphens, so it passes.
        val fresh = generator()
        persist(fresh)
        return fresh
    }
}
