/*
 * Turns Chinese text into a list of toneless pinyin syllables using a fixed character table, then
 * compares two strings by edit distance over those syllable lists instead of over characters.
 * Unknown characters pass through as single-character entries and whitespace is dropped, so
 * homophones such as 亮 and 量 compare equal while unmapped text only matches itself. similar adds
 * an empty-input guard and a syllable-count gate before the distance check; distance applies
 * neither.
 */
package com.fenranix.cuso4__v1.glasses.voice

import kotlin.math.abs

/**
 * Minimal offline Mandarin syllable approximation for fuzzy voice-command matching.
 *
 * The bundled vocabulary is intentionally small and command-oriented. Characters
 * that are not in the table are kept as they are, so homophones of known command
 * words can still be matched by syllable distance.
 */
internal object VoicePinyin {

    /**
     * Keys are single characters, and several characters share one syllable (硫, 流 and 六 all map to
     * liu); that sharing is what lets homophones match.
     */
    private val syllables: Map<Char, String> = buildMap {
        // 硫酸 / 铜 / 设备
        addSyllables('硫' to "liu", '酸' to "suan", '铜' to "tong", '同' to "tong", '流' to "liu")
        addSyllables('设' to "she", '备' to "bei", '显' to "xian", '示' to "shi", '器' to "qi")
        addSyllables('屏' to "ping", '幕' to "mu", '眼' to "yan", '镜' to "jing", '台' to "tai")
        addSyllables('个' to "ge", '号' to "hao", '款' to "kuan", '当' to "dang", '前' to "qian")
        addSyllables('这' to "zhe", '那' to "na", '上' to "shang", '下' to "xia", '一' to "yi")
        addSyllables('二' to "er", '三' to "san", '四' to "si", '五' to "wu", '六' to "liu")
        addSyllables('七' to "qi", '八' to "ba", '九' to "jiu", '十' to "shi", '百' to "bai")
        addSyllables('零' to "ling", '两' to "liang", '半' to "ban")
        // 调节 / 方向
        addSyllables('亮' to "liang", '度' to "du", '调' to "diao", '高' to "gao", '低' to "di")
        addSyllables('升' to "sheng", '降' to "jiang", '提' to "ti", '增' to "zeng", '减' to "jian")
        addSyllables('太' to "tai", '最' to "zui", '背' to "bei", '光' to "guang", '被' to "bei")
        addSyllables('旋' to "xuan", '转' to "zhuan", '悬' to "xuan", '翻' to "fan", '方' to "fang")
        addSyllables('向' to "xiang", '横' to "heng", '竖' to "shu", '角' to "jiao")
        // 播放 / 开关
        addSyllables('暂' to "zan", '停' to "ting", '听' to "ting", '继' to "ji", '计' to "ji")
        addSyllables('续' to "xu", '播' to "bo")
        addSyllables('放' to "fang", '恢' to "hui", '复' to "fu", '接' to "jie", '着' to "zhe")
        addSyllables('别' to "bie", '关' to "guan", '开' to "kai", '启' to "qi", '闭' to "bi")
        // 拍照 / 生成 / 发送
        addSyllables('打' to "da", '灭' to "mie", '拍' to "pai", '照' to "zhao", '昭' to "zhao",
            '相' to "xiang", '机' to "ji", '张' to "zhang", '连' to "lian", '多' to "duo",
            '少' to "shao", '生' to "sheng", '成' to "cheng", '制' to "zhi", '作' to "zuo",
            '做' to "zuo", '发' to "fa", '送' to "song", '法' to "fa", '分' to "fen",
            '给' to "gei", '到' to "dao", '至' to "zhi", '传' to "chuan")
        // 投送 / 休眠 / 状态查询
        addSyllables('推' to "tui", '投' to "tou", '过' to "guo", '去' to "qu", '手' to "shou")
        addSyllables('熄' to "xi", '息' to "xi", '黑' to "hei", '休' to "xiu", '眠' to "mian")
        addSyllables('睡' to "shui", '觉' to "jiao", '唤' to "huan", '醒' to "xing")
        addSyllables('查' to "cha", '询' to "xun", '状' to "zhuang", '态' to "tai", '电' to "dian")
        addSyllables('量' to "liang", '情' to "qing", '况' to "kuang", '怎' to "zen", '么' to "me")
        addSyllables('样' to "yang", '还' to "hai", '有' to "you")
        // 常见辅助字，用于组句容错
        addSyllables('请' to "qing", '帮' to "bang", '忙' to "mang", '麻' to "ma", '烦' to "fan")
        addSyllables('我' to "wo", '你' to "ni", '把' to "ba", '将' to "jiang")
        addSyllables('吧' to "ba", '呢' to "ne", '啊' to "a", '哦' to "o", '嗯' to "en")
        addSyllables('的' to "de", '了' to "le", '是' to "shi", '不' to "bu", '要' to "yao")
        addSyllables('能' to "neng", '可' to "ke", '以' to "yi", '好' to "hao", '行' to "xing")
        addSyllables('确' to "que", '认' to "ren", '人' to "ren", '定' to "ding", '取' to "qu")
        addSyllables('消' to "xiao", '销' to "xiao")
        addSyllables('算' to "suan", '用' to "yong", '没' to "mei", '问' to "wen", '题' to "ti")
        addSyllables('对' to "dui", '错' to "cuo", '重' to "chong", '新' to "xin", '再' to "zai")
        addSyllables('说' to "shuo", '遍' to "bian", '稍' to "shao", '等' to "deng", '会' to "hui")
        addSyllables('儿' to "er")
    }

    /**
     * Uses put, so a character listed twice would keep the last syllable given.
     */
    private fun MutableMap<Char, String>.addSyllables(vararg pairs: Pair<Char, String>) {
        pairs.forEach { (ch, syl) -> put(ch, syl) }
    }

    /**
     * Example: "调 量" becomes [diao, liang], the same list as "调亮"; "ok" becomes [o, k] because
     * each unmapped character is its own entry.
     */
    fun syllables(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        return buildList(text.length) {
            text.forEach { ch ->
                if (!ch.isWhitespace()) add(syllables[ch] ?: ch.toString())
            }
        }
    }

    fun distance(a: String, b: String): Int = listDistance(syllables(a), syllables(b))

    /**
     * Levenshtein distance where each syllable is one symbol, kept in two rolling rows; prev
     * starts as 0..b.size, the cost of building each prefix of b from nothing.
     */
    private fun listDistance(a: List<String>, b: List<String>): Int {
        // An empty side needs every element of the other inserted, so the distance is the other
        // list's size.
        if (a.isEmpty()) return b.size
        if (b.isEmpty()) return a.size
        var prev = IntArray(b.size + 1) { it }
        var cur = IntArray(b.size + 1)
        for (i in a.indices) {
            cur[0] = i + 1
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                // Takes the cheapest of deletion, insertion, or substitution/match; e.g. [zan,
                // ting] against [zan, ting, bo] ends at 1.
                cur[j + 1] = minOf(
                    prev[j + 1] + 1,
                    cur[j] + 1,
                    prev[j] + cost
                )
            }
            // After the swap prev holds the row just finished, which is why the result is read
            // from prev.
            val tmp = prev; prev = cur; cur = tmp
        }
        return prev[b.size]
    }

    fun similar(candidate: String, canonical: String, maxDistance: Int = 1): Boolean {
        // Unlike distance, empty input never counts as similar, even when both strings are empty.
        if (candidate.isEmpty() || canonical.isEmpty()) return false
        val ca = syllables(candidate)
        val cb = syllables(canonical)
        // Lists whose sizes differ by more than one syllable are rejected before any distance is
        // computed, whatever maxDistance is: with maxDistance 3, 暂停 against 暂停播放 (2 vs 4
        // syllables) is false though the distance is 2.
        if (abs(ca.size - cb.size) > 1) return false
        return listDistance(ca, cb) <= maxDistance
    }
}
