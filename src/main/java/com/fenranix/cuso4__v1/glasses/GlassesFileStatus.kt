package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.R

/**
 * 文件的四种状态：未生成、生成中、已生成、已发送。
 *
 * @property id 状态的字符串表示，可由 [fromId] 还原。
 * @property textRes 状态文案的字符串资源。
 */
enum class GlassesFileStatus(
    val id: String,
    val textRes: Int,
) {
    /** 未生成。 */
    NOT_GENERATED("not_generated", R.string.glasses_file_status_none),

    /** 生成中。 */
    GENERATING("generating", R.string.glasses_file_status_generating),

    /** 已生成，尚未发送。 */
    GENERATED("generated", R.string.glasses_file_status_generated),

    /** 已发送。 */
    SENT("sent", R.string.glasses_file_status_sent),
    ;

    companion object {
        /**
         * 由三个布尔按优先级折出单状态：生成中 > 未生成 > 已发送 > 已生成。
         */
        fun resolve(generating: Boolean, generated: Boolean, sent: Boolean): GlassesFileStatus = when {
            // Order is priority: generating overrides the other flags, and sent counts only when
            // generated is true, so generated=false with sent=true resolves to NOT_GENERATED.
            generating -> GENERATING
            !generated -> NOT_GENERATED
            // Reached only when generated is true; sent then decides between SENT and GENERATED.
            sent -> SENT
            else -> GENERATED
        }

        /** 由 [GlassesFacts] 的三个布尔折出，与 [GlassesFacts.fileStatus] 同源。 */
        fun of(facts: GlassesFacts): GlassesFileStatus =
            resolve(facts.generating, facts.generated, facts.sent)

        /** 由 id 还原（去空白、不区分大小写，"none" 视同未生成）；无法识别为 null。 */
        fun fromId(raw: String?): GlassesFileStatus? = when (raw?.trim()?.lowercase()) {
            "not_generated", "none" -> NOT_GENERATED
            "generating" -> GENERATING
            "generated" -> GENERATED
            "sent" -> SENT
            else -> null
        }
    }
}
