package com.fenranix.cuso4__v1.net

import org.json.JSONArray
import org.json.JSONObject

/** Границы параметра part_size от сервера (1 КиБ – 4 МиБ). */
private const val PART_SIZE_MIN = 1024

private const val PART_SIZE_MAX = 4 * 1024 * 1024

/**
 * Blob API сервера: загрузка блоба по сегментам (init → part → commit)
 * и скачивание его байтов.
 */
object BlobApi {

    /** Путь начала загрузки. */
    const val PATH_INIT = "blob/init"

    /** Путь загрузки сегмента. */
    const val PATH_PART = "blob/part"

    /** Путь фиксации блоба. */
    const val PATH_COMMIT = "blob/commit"

    /** Путь скачивания блоба. */
    fun pathOf(blobId: String): String = "blob/${blobId.trim()}"

    /**
     * Начать загрузку блоба: сервер возвращает сессию с id блоба, размером сегмента
     * и уже загруженными сегментами.
     */
    suspend fun init(client: ServerClient, sha256: String, size: Long): BlobSession {
        val json = JSONObject().put("sha256", sha256.trim()).put("size", size)
        val response = client.postJson(PATH_INIT, json)
        return BlobSession.of(InitResult.parse(response))
    }

    /** Загрузить сегмент [index] блоба. */
    suspend fun putPart(client: ServerClient, blobId: String, index: Int, bytes: ByteArray) {
        client.postBytes(
            PATH_PART,
            bytes,
            query = linkedMapOf("blob_id" to blobId, "index" to index.toString()),
        )
    }

    /** Зафиксировать блоб после загрузки всех сегментов. */
    suspend fun commit(client: ServerClient, blobId: String) {
        client.postJson(PATH_COMMIT, JSONObject().put("blob_id", blobId))
    }

    /** Скачать байты блоба; положительный [rangeFrom] задаёт начальное смещение. */
    suspend fun download(client: ServerClient, blobId: String, rangeFrom: Long? = null): ByteArray =
        client.getBytes(pathOf(blobId), rangeFrom = rangeFrom?.takeIf { it > 0L })

    /** Лимит размера блоба (33 554 432). */
    const val MAX_BLOB_BYTES: Long = 32L * 1024 * 1024

    /** Дефолт размера сегмента; размер каждого сегмента берётся из [InitResult.partSize]. */
    const val DEFAULT_PART_SIZE: Int = 256 * 1024

    /** Сессия загрузки: id блоба + параметры сегментирования + уже загруженное. */
    data class BlobSession(
        val blobId: String,
        val partSize: Int = DEFAULT_PART_SIZE,
        val uploadedParts: List<Int> = emptyList(),
    ) {
        /**
         * Built once so that isUploaded is a set lookup; duplicates collapse here.
         */
        private val uploadedSet = uploadedParts.toSet()

        /** Загружен ли сегмент. */
        fun isUploaded(index: Int): Boolean = index in uploadedSet

        /** Количество сегментов для файла размера [size]. */
        fun partCount(size: Long): Int =
            if (size <= 0L || partSize <= 0) 0 else ((size - 1) / partSize + 1).toInt()

        /** Байты сегмента по номеру (последний может быть короче). */
        fun partLength(size: Long, index: Int): Long {
            // Negative indices and indices past the end have length 0.
            if (index < 0 || partSize <= 0) return 0L
            val offset = index.toLong() * partSize
            if (offset >= size) return 0L
            // Only the last part is shorter: size 600000, index 2 → offset 524288 → 75712 bytes.
            return minOf(partSize.toLong(), size - offset)
        }

        /** Сколько байтов уже на сервере (без повторов и номеров вне диапазона). */
        fun uploadedBytes(size: Long): Long {
            val count = partCount(size)
            // Duplicates and indices outside 0 until count are dropped, so a noisy server list
            // cannot push the total past size.
            return uploadedParts.distinct()
                .filter { it in 0 until count }
                .sumOf { partLength(size, it) }
        }

        /** Номера сегментов, которые ещё не загружены. */
        fun missingParts(size: Long): List<Int> {
            val count = partCount(size)
            return (0 until count).filterNot(::isUploaded)
        }

        companion object {
            fun of(result: InitResult): BlobSession =
                BlobSession(result.blobId, result.partSize, result.uploadedParts)
        }
    }

    /** Ответ blob/init: id блоба, размер сегмента и уже загруженные сегменты. */
    data class InitResult(
        val blobId: String,
        val partSize: Int,
        val uploadedParts: List<Int>,
    ) {
        companion object {
            fun parse(json: JSONObject): InitResult {
                val blobId = json.optString("blob_id").trim()
                // A missing part_size, or one outside 1024..4194304, falls back to 262144.
                val partSize = json.optInt("part_size", DEFAULT_PART_SIZE)
                    .takeIf { it in PART_SIZE_MIN..PART_SIZE_MAX } ?: DEFAULT_PART_SIZE
                // Thrown as ApiException so that apiCallSuspend passes this Malformed failure on
                // as it is.
                if (blobId.isEmpty()) throw ApiException(ApiFailure.Malformed("blob init without blob_id"))
                return InitResult(blobId, partSize, parseParts(json.optJSONArray("uploaded_parts")))
            }

            private fun parseParts(array: JSONArray?): List<Int> {
                if (array == null || array.length() == 0) return emptyList()
                val result = ArrayList<Int>(array.length())
                for (i in 0 until array.length()) {
                    // Non-numeric entries read as -1 and are skipped along with negative ones.
                    val idx = array.optInt(i, -1)
                    if (idx >= 0) result.add(idx)
                }
                return result
            }
        }
    }
}
