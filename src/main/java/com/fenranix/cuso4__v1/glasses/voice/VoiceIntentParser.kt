/*
 * Turns one spoken utterance into a VoiceParseResult: either Ok, which wraps a VoiceCommand
 * holding the intent, slots, ordered steps and confidence, or Clarify, which names a prompt and
 * sometimes the intent and the missing slot. parse normalizes the text once and then tests intents
 * in a fixed priority order, and the first branch that matches returns. Keyword hits come from
 * best over Term lists, which scores an exact substring at 0.97 and a same-pinyin window at 0.90.
 * The slot helpers read the same normalized string, and the character range that extractDevice
 * returns is passed on so that device-number digits are not read as brightness values. Between
 * calls the parser holds no mutable state; its only instance field is a precompiled regex.
 */
package com.fenranix.cuso4__v1.glasses.voice

/**
 * 语音意图解析器：
 * 1) 统一归一化（全角转半角、去除空白与标点、去语气词）；
 * 2) 关键词命中置信度阈值 0.60，无法识别时统一返回单一模糊提示 [VoicePrompt.ASK_AGAIN]；
 * 3) 必填槽位缺失或取值无效时返回澄清，不执行；
 * 4) 组合指令拆为结构化步骤列表（单指令 1 步、组合 2~3 步）；
 * 5) 切换设备缺少明确设备上下文时澄清。
 */
class VoiceIntentParser {

    /**
     * Group 1 is the number text, digits or Chinese numerals, that sits between "第" and a measure
     * word. parseChineseNumber turns it into an index, so "第二台" gives group "二" and index 2.
     */
    private val deviceIndexRegex =
        Regex("第([0-9零一二三四五六七八九十百两]+)(台|个|号|款)")

    /**
     * Branch order decides ties between intents. For example, a switch word wins over photo or
     * send words, and a photo+send pair is handled before brightness, backlight, rotation or
     * playback is looked at.
     */
    fun parse(raw: String): VoiceParseResult {
        val normalized = normalize(raw)
        if (normalized.isBlank()) {
            return VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN)
        }

        // 取消
        if (VoiceConfirmation.isBareCancel(raw)) {
            // The cancel and confirm checks receive the raw text, not the normalized one. A match
            // returns a fixed 0.99 confidence with an empty step list.
            return ok(raw, normalized, VoiceIntent.CANCEL, VoiceSlots(), emptyList(), 0.99)
        }
        // 确认
        if (VoiceConfirmation.isBareConfirm(raw)) {
            return ok(raw, normalized, VoiceIntent.CONFIRM, VoiceSlots(), emptyList(), 0.99)
        }

        // 废弃连拍口令是"拍照+张数"的组合（如"拍三张"），
        // 必须先于 PHOTO 命中路径识别，否则它会被当成单张拍摄。
        if (isRemovedMultiShotCommand(normalized)) {
            // A rejected multi-shot phrase gets the same generic ASK_AGAIN prompt as text that
            // cannot be understood. No intent or slot is reported.
            return VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN)
        }

        // 全局类优先于枚举匹配
        val sleepHit = best(normalized, SLEEP_TERMS)
        // best only produces scores of 0.97 or 0.90, so any non-null hit clears MIN_ACCEPT. The
        // threshold comparisons throughout parse therefore act as presence checks.
        if (sleepHit != null && sleepHit.score >= MIN_ACCEPT) {
            return ok(raw, normalized, VoiceIntent.SLEEP, VoiceSlots(), listOf(VoiceStep(VoiceIntent.SLEEP)),
                sleepHit.score)
        }
        val wakeHit = best(normalized, WAKE_TERMS)
        // The brightness scan is computed here so the wake test can compare start positions. The
        // same Match is reused later as brightLane instead of being searched again.
        val brightnessScan = best(normalized, BRIGHTNESS_TERMS)
        // Wake is skipped when the wake hit and the brightness hit begin at the same index. Text
        // claimed from that position by a brightness term then falls through to the brightness
        // branch.
        if (wakeHit != null && wakeHit.score >= MIN_ACCEPT &&
            (brightnessScan == null || wakeHit.start != brightnessScan.start)
        ) {
            return ok(raw, normalized, VoiceIntent.WAKE, VoiceSlots(), listOf(VoiceStep(VoiceIntent.WAKE)), wakeHit.score)
        }
        val statusHit = best(normalized, STATUS_TERMS)
        if (statusHit != null && statusHit.score >= MIN_ACCEPT) {
            return ok(raw, normalized, VoiceIntent.STATUS, VoiceSlots(), listOf(VoiceStep(VoiceIntent.STATUS)), statusHit.score)
        }
        // Capture mode is tested before any photo, send or device slot. It never fires on text
        // containing "拍" or "照" outside its own mode words, so photo commands are not read as
        // mode switches.
        extractCaptureMode(normalized)?.let { requested ->
            return ok(
                raw,
                normalized,
                VoiceIntent.CAPTURE_MODE,
                VoiceSlots(captureMode = requested),
                listOf(VoiceStep(intent = VoiceIntent.CAPTURE_MODE, captureMode = requested)),
                confidence = 0.95,
            )
        }

        // 解析命名槽位
        val deviceSlot = extractDevice(normalized)
        // All four keyword hits are computed before any branch runs, because the combined-command
        // branches below need to know about several of them at once.
        val sendHit = best(normalized, SEND_TERMS)
        val photoHit = best(normalized, PHOTO_TERMS)
        val generateHit = best(normalized, GENERATE_TERMS)
        val switchHit = best(normalized, SWITCH_TERMS)

        val hasSend = (sendHit?.score ?: 0.0) >= MIN_ACCEPT
        val hasPhoto = (photoHit?.score ?: 0.0) >= MIN_ACCEPT
        val hasGenerate = (generateHit?.score ?: 0.0) >= MIN_ACCEPT
        // The count is always 1 when a photo word is present, because utterances with an explicit
        // count above one were already rejected by isRemovedMultiShotCommand.
        val photoCount = if (hasPhoto) 1 else null
        // The target is only looked at when a send word is present. Any occurrence of "手机" makes
        // it Phone, and that case ends in the clarification just below.
        val target = if (hasSend) extractTarget(normalized) else null

        // 目标为手机时不可执行 → 澄清
        if (hasSend && target == TargetRef.Phone) {
            return VoiceParseResult.Clarify(VoicePrompt.ASK_TARGET, VoiceIntent.SEND, "target")
        }

        // 设备引用是否为第N台/上一台/下一台
        val isIndexedRef = deviceSlot.ref is DeviceRef.Index ||
            deviceSlot.ref == DeviceRef.Prev ||
            deviceSlot.ref == DeviceRef.Next

        // 显式切换指令
        if ((switchHit?.score ?: 0.0) >= MIN_ACCEPT) {
            // 切换必须有明确的设备上下文，否则澄清
            if (!deviceSlot.explicit) {
                // A switch word with no explicit device, such as a bare "切换", asks which device is
                // meant instead of guessing.
                return VoiceParseResult.Clarify(VoicePrompt.ASK_DEVICE, VoiceIntent.SWITCH_CURRENT, "device")
            }
            // Example: "切换到第二台" hits both "切换" at index 0 and "换到" at index 1, each scoring 0.97.
            // better keeps "切换" because it starts earlier. The device slot is Index(2) with 0.95,
            // so the result is SWITCH_INDEX with confidence max(0.97, 0.95) = 0.97.
            return switchCommand(raw, normalized, deviceSlot.ref, maxOf(switchHit!!.score, deviceSlot.score))
        }

        // 单独发送时的目标，缺失时默认发往设备
        val sendTarget = target ?: TargetRef.Cuso4Device
        // 指令作用的目标设备
        val targetRef = deviceSlot.ref

        // 组合指令
        if (hasPhoto && hasSend) {
            // Photo plus send always expands to three steps, PHOTO, GENERATE and SEND, even when
            // no generate word was spoken. The send target is fixed to Cuso4Device because Phone
            // has already been turned away. This branch runs first, so photo+generate+send also
            // ends up here.
            val slots = VoiceSlots(
                targetDevice = targetRef,
                explicitlyNamedDevice = deviceSlot.explicit,
                target = TargetRef.Cuso4Device,
                photoCount = photoCount,
            )
            // The confidence of a combined command is the lower of its two keyword scores, so one
            // fuzzy pinyin hit caps the whole command at 0.90.
            return ok(
                raw, normalized, VoiceIntent.PHOTO_SEND, slots,
                listOf(
                    VoiceStep(VoiceIntent.PHOTO, photoCount = photoCount),
                    VoiceStep(VoiceIntent.GENERATE),
                    VoiceStep(VoiceIntent.SEND, target = TargetRef.Cuso4Device),
                ),
                confidence = minOf(photoHit?.score ?: 0.9, sendHit!!.score),
            )
        }
        // This branch produces two steps, PHOTO then GENERATE. It is only reached when no send
        // word was found.
        if (hasPhoto && hasGenerate) {
            val slots = VoiceSlots(
                targetDevice = targetRef,
                explicitlyNamedDevice = deviceSlot.explicit,
                photoCount = photoCount,
            )
            return ok(
                raw, normalized, VoiceIntent.PHOTO_GENERATE, slots,
                listOf(VoiceStep(VoiceIntent.PHOTO, photoCount = photoCount), VoiceStep(VoiceIntent.GENERATE)),
                confidence = minOf(photoHit?.score ?: 0.9, generateHit!!.score),
            )
        }
        if (hasGenerate && hasSend) {
            val slots = VoiceSlots(
                targetDevice = targetRef,
                explicitlyNamedDevice = deviceSlot.explicit,
                target = TargetRef.Cuso4Device,
            )
            // The step order here is GENERATE then SEND. confidence is the lower of the two hit
            // scores, just as for the other pairs.
            return ok(
                raw, normalized, VoiceIntent.GENERATE_SEND, slots,
                listOf(VoiceStep(VoiceIntent.GENERATE), VoiceStep(VoiceIntent.SEND, target = TargetRef.Cuso4Device)),
                confidence = minOf(generateHit!!.score, sendHit!!.score),
            )
        }

        // 单指令
        if (hasPhoto) {
            return ok(raw, normalized, VoiceIntent.PHOTO,
                VoiceSlots(
                    targetDevice = targetRef,
                    explicitlyNamedDevice = deviceSlot.explicit,
                    photoCount = photoCount,
                ),
                listOf(VoiceStep(VoiceIntent.PHOTO, photoCount = photoCount)),
                photoHit?.score ?: 0.9)
        }
        if (hasGenerate) {
            return ok(raw, normalized, VoiceIntent.GENERATE,
                VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                listOf(VoiceStep(VoiceIntent.GENERATE)), generateHit!!.score)
        }
        if (hasSend) {
            // By this point target is either null or Cuso4Device, so sendTarget resolves to
            // Cuso4Device.
            return ok(raw, normalized, VoiceIntent.SEND,
                VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit, target = sendTarget),
                listOf(VoiceStep(VoiceIntent.SEND, target = sendTarget)), sendHit!!.score)
        }

        // 亮度（命中背光词时交给背光处理）
        val backlightHit = best(normalized, BACKLIGHT_TERMS)
        val brightLane = brightnessScan
        // Brightness is only handled when no backlight word is present. For example, "背光调亮"
        // contains the brightness term "调亮", but it goes to the backlight branch, where "调亮"
        // counts as an ON word.
        if (brightLane != null && brightLane.score >= MIN_ACCEPT &&
            backlightHit == null
        ) {
            // The device range keeps index digits out of the value. For "第二台亮度调到八十", the "二"
            // inside "第二台" is skipped and "八十" gives 80. The steps are then SWITCH_INDEX to 2
            // followed by BRIGHTNESS_SET 80.
            val numberSlot = extractBrightnessNumber(normalized, deviceSlot.range)
            if (numberSlot != null) {
                // A value outside 0..100, such as "亮度150" or "二百", is not clamped. The parser asks
                // for the number again instead.
                if (numberSlot.value !in 0..100) {
                    return VoiceParseResult.Clarify(VoicePrompt.ASK_BRIGHTNESS, VoiceIntent.BRIGHTNESS_SET, "number")
                }
                val steps = mutableListOf<VoiceStep>()
                // A device switch step is prepended only for Index references. Prev, Next, Product
                // and Current references are reported in the slots but add no switch step.
                if (deviceSlot.explicit && targetRef is DeviceRef.Index) {
                    steps += VoiceStep(VoiceIntent.SWITCH_INDEX, targetDevice = targetRef)
                }
                steps += VoiceStep(VoiceIntent.BRIGHTNESS_SET, numberPercent = numberSlot.value)
                return ok(
                    raw,
                    normalized,
                    VoiceIntent.BRIGHTNESS_SET,
                    VoiceSlots(
                        numberPercent = numberSlot.value,
                        numberRaw = numberSlot.raw,
                        targetDevice = targetRef,
                        explicitlyNamedDevice = deviceSlot.explicit,
                    ),
                    steps,
                    maxOf(brightLane.score, numberSlot.score),
                )
            }
            // With no number present, the words are tried in this order: maximum, minimum, up,
            // down. The first list with any substring present decides the intent.
            if (hasWord(normalized, BRIGHTNESS_MAX_TERMS)) {
                return ok(raw, normalized, VoiceIntent.BRIGHTNESS_SET,
                    VoiceSlots(numberPercent = 100, numberRaw = "最亮", targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                    listOf(VoiceStep(VoiceIntent.BRIGHTNESS_SET, numberPercent = 100)),
                    brightLane.score)
            }
            if (hasWord(normalized, BRIGHTNESS_MIN_TERMS)) {
                return ok(raw, normalized, VoiceIntent.BRIGHTNESS_SET,
                    VoiceSlots(numberPercent = 0, numberRaw = "最暗", targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                    listOf(VoiceStep(VoiceIntent.BRIGHTNESS_SET, numberPercent = 0)),
                    brightLane.score)
            }
            if (hasWord(normalized, BRIGHTNESS_UP_TERMS)) {
                return ok(raw, normalized, VoiceIntent.BRIGHTNESS_UP,
                    VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                    listOf(VoiceStep(VoiceIntent.BRIGHTNESS_UP)),
                    brightLane.score)
            }
            if (hasWord(normalized, BRIGHTNESS_DOWN_TERMS)) {
                return ok(raw, normalized, VoiceIntent.BRIGHTNESS_DOWN,
                    VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                    listOf(VoiceStep(VoiceIntent.BRIGHTNESS_DOWN)),
                    brightLane.score)
            }
            // A brightness word with no value and no direction, such as "亮度" alone, asks for a
            // number.
            return VoiceParseResult.Clarify(VoicePrompt.ASK_BRIGHTNESS, VoiceIntent.BRIGHTNESS_SET, "number")
        }

        if (backlightHit != null && backlightHit.score >= MIN_ACCEPT) {
            val onOff = resolveOnOff(normalized, backlightHit)
            if (onOff == null) {
                // Backlight without any on or off word asks again. The reported intent is
                // BACKLIGHT_ON with slot "on" in every such case.
                return VoiceParseResult.Clarify(VoicePrompt.ASK_BACKLIGHT, VoiceIntent.BACKLIGHT_ON, "on")
            }
            val intent = if (onOff) VoiceIntent.BACKLIGHT_ON else VoiceIntent.BACKLIGHT_OFF
            return ok(
                raw, normalized, intent,
                VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit, backlightOn = onOff),
                listOf(VoiceStep(intent, backlightOn = onOff)),
                backlightHit.score,
            )
        }

        val rotationHit = best(normalized, ROTATION_TERMS)
        // The rotation terms include the single character "转". It can only match as an exact
        // substring, because the pinyin tolerance in best needs words of at least two characters.
        if (rotationHit != null && rotationHit.score >= MIN_ACCEPT) {
            // extractAngle only returns 0, 90, 180 or 270, so any other spoken angle ends up as
            // null and a clarification.
            val angle = extractAngle(normalized)
            if (angle == null) {
                return VoiceParseResult.Clarify(VoicePrompt.ASK_ROTATION, VoiceIntent.ROTATE, "angle")
            }
            if (angle !in setOf(0, 90, 180, 270)) {
                return VoiceParseResult.Clarify(VoicePrompt.ASK_ROTATION, VoiceIntent.ROTATE, "angle")
            }
            return ok(
                raw, normalized, VoiceIntent.ROTATE,
                VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit, angle = angle),
                listOf(VoiceStep(VoiceIntent.ROTATE, angle = angle)),
                rotationHit.score,
            )
        }

        // 暂停/继续：两者都命中且位置不重叠时无法判断，澄清
        val pauseHit = best(normalized, PAUSE_TERMS)
        val resumeHit = best(normalized, RESUME_TERMS)
        val hasPause = (pauseHit?.score ?: 0.0) >= MIN_ACCEPT
        val hasResume = (resumeHit?.score ?: 0.0) >= MIN_ACCEPT
        // An overlap does not count as a conflict. In "暂停播放", the pause hit "暂停播放" (0..4) overlaps
        // the resume hit "播放" (2..4), so the utterance is taken as PAUSE because pause is checked
        // first. Only separate pause and resume words trigger a clarification.
        if (hasPause && hasResume && !overlaps(pauseHit!!, resumeHit!!)) {
            return VoiceParseResult.Clarify(VoicePrompt.ASK_PLAY_STATE, VoiceIntent.PAUSE, "play")
        }
        if (hasPause) {
            return ok(
                raw, normalized, VoiceIntent.PAUSE,
                VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                listOf(VoiceStep(VoiceIntent.PAUSE)), pauseHit!!.score,
            )
        }
        if (hasResume) {
            return ok(
                raw, normalized, VoiceIntent.RESUME,
                VoiceSlots(targetDevice = targetRef, explicitlyNamedDevice = deviceSlot.explicit),
                listOf(VoiceStep(VoiceIntent.RESUME)), resumeHit!!.score,
            )
        }

        // 单独的设备切换指令（如只说"第二台"）
        if (!hasSend && !hasPhoto && !hasGenerate && deviceSlot.explicit && isIndexedRef) {
            // A bare positional reference such as "第二台" or "下一台" becomes a switch. Product and
            // Current references are not indexed, so "硫酸铜" alone falls through to ASK_AGAIN.
            return switchCommand(raw, normalized, targetRef, deviceSlot.score)
        }

        return VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN)
    }

    /**
     * Prev and Next map to their own intents, Index maps to SWITCH_INDEX, and Product or Current
     * maps to SWITCH_CURRENT. The slot is always marked as explicitly named.
     */
    private fun switchCommand(raw: String, normalized: String, ref: DeviceRef, score: Double): VoiceParseResult.Ok {
        val intent = when (ref) {
            DeviceRef.Prev -> VoiceIntent.SWITCH_PREV
            DeviceRef.Next -> VoiceIntent.SWITCH_NEXT
            is DeviceRef.Index -> VoiceIntent.SWITCH_INDEX
            else -> VoiceIntent.SWITCH_CURRENT
        }
        return ok(
            raw, normalized, intent,
            VoiceSlots(targetDevice = ref, explicitlyNamedDevice = true),
            listOf(VoiceStep(intent, targetDevice = ref)),
            score,
        )
    }

    // region 归一化

    /**
     * 全角数字/字母→半角小写、去除空白与标点、去掉"紫铜"与语气词。
     * 输出仅保留字母数字（含 %）与中文，语气词剔除两轮。
     */
    internal fun normalize(raw: String): String {
        // Blank input returns "" straight away, and parse answers "" with ASK_AGAIN.
        if (raw.isBlank()) return ""
        val sb = StringBuilder(raw.length)
        // Lowercasing happens before full-width mapping. Letters and digits of any script, plus
        // '%', are kept, and everything else is dropped. For example, "拍照，发送！" becomes "拍照发送".
        raw.trim().lowercase().forEach { ch ->
            when (ch) {
                // 全角数字/英文 → 半角
                in '０'..'９' -> sb.append('0' + (ch - '０'))
                in 'Ａ'..'Ｚ' -> sb.append('a' + (ch - 'Ａ'))
                in 'ａ'..'ｚ' -> sb.append('a' + (ch - 'ａ'))
                '％' -> sb.append('%')
                // 空白/标点全部剔除
                else -> {
                    if (ch.isLetterOrDigit() || ch == '%') {
                        sb.append(ch)
                    } else if (ch in '一'..'鿿') {
                        // 保留 CJK 区间内的其余字符
                        sb.append(ch)
                    }
                    // 其它符号/语气标点（,，。！？.;:-_—、“”''""《》等）直接丢弃
                }
            }
        }
        var text = sb.toString()
        // Every occurrence of "紫铜" is removed, wherever it sits in the text.
        text = text.replace("紫铜紫铜", "").replace("紫铜", "")
        // 语气词剔除两轮，以去掉嵌套组合
        repeat(2) {
            // Fillers are removed in list order, twice, because one removal can join its
            // neighbours into a filler that came earlier in the list. For example, "能请不能" loses
            // "请" in the first pass, which leaves "能不能", and the second pass removes that too.
            FILLERS.forEach { filler -> text = text.replace(filler, "") }
        }
        return text
    }

    // endregion

    // region 命中

    private data class Term(val key: String, val words: List<String>)

    /**
     * start is inclusive and end is exclusive. word holds the matched text, which for a pinyin hit
     * is the window from the input rather than the vocabulary word.
     */
    private data class Match(val key: String, val start: Int, val end: Int, val score: Double, val word: String)

    /**
     * For each vocabulary word, only its first exact occurrence is scored. An all-CJK word of two
     * or more characters is also compared with every all-CJK window of length n-1, n or n+1. The
     * cost grows with the vocabulary size times the text length.
     */
    private fun best(text: String, terms: List<Term>): Match? {
        var winner: Match? = null
        for (term in terms) {
            for (word in term.words) {
                val idx = text.indexOf(word)
                if (idx >= 0) {
                    val m = Match(term.key, idx, idx + word.length, 0.97, word)
                    if (better(m, winner)) winner = m
                }
                // ASR 误识别容错：仅对中文词按拼音比较，拼音一致视为同音命中
                if (word.length >= 2 && word.all { it in '一'..'鿿' }) {
                    // For a two-character word such as "拍照", the window sizes are 1, 2 and 3. Size
                    // 1 is skipped, as is any size longer than the text.
                    for (fuzz in intArrayOf(word.length - 1, word.length, word.length + 1)) {
                        if (fuzz < 2 || fuzz > text.length) continue
                        var i = 0
                        while (i + fuzz <= text.length) {
                            val window = text.substring(i, i + fuzz)
                            if (window.all { it in '一'..'鿿' }) {
                                // Only an identical pinyin reading counts; any nonzero distance
                                // discards the window. A pinyin hit scores 0.90, below the 0.97 of
                                // an exact hit.
                                val score = if (VoicePinyin.distance(window, word) == 0) 0.9 else 0.0
                                if (score > 0.0) {
                                    val candidate = Match(term.key, i, i + fuzz, score, window)
                                    if (better(candidate, winner)) winner = candidate
                                }
                            }
                            i++
                        }
                    }
                }
            }
        }
        return winner
    }

    /**
     * The candidate wins on a higher score, then on a longer span, then on an earlier start. For
     * example, "暂停播放" beats "暂停" at the same score and position.
     */
    private fun better(candidate: Match, current: Match?): Boolean {
        if (current == null) return true
        if (candidate.score != current.score) return candidate.score > current.score
        // 同分：更长词优先（top-1）
        val cLen = candidate.end - candidate.start
        val rLen = current.end - current.start
        if (cLen != rLen) return cLen > rLen
        return candidate.start < current.start
    }

    /**
     * The spans are half-open, so spans that merely touch at a boundary do not overlap.
     */
    private fun overlaps(a: Match, b: Match): Boolean = a.start < b.end && b.start < a.end

    private fun hasWord(text: String, words: List<String>): Boolean = words.any { text.contains(it) }

    // endregion

    // region 槽位

    private fun extractCaptureMode(text: String): CaptureModeSlot? {
        // The mode words themselves are removed before checking for "拍" or "照", so "切换到多拍模式"
        // passes while "拍照" is rejected. It still needs a context word such as "模式" or a verb like
        // "切换".
        val withoutModeWords = text.replace("多拍", "").replace("单拍", "")
        if (withoutModeWords.contains("拍") || withoutModeWords.contains("照")) return null
        val explicitContext = text.contains("模式") || hasWord(
            text,
            listOf(
                "切换", "切到", "切回", "切至",
                "换到", "换回", "换成", "改成", "改为", "改回",
                "调到", "调成", "设成", "设为", "回到", "采用",
                "开启", "打开", "使用",
            ),
        )
        if (!explicitContext) return null
        // When both a multi and a single word appear, MULTI wins because it is checked first.
        return when {
            hasWord(text, listOf("多张", "多拍", "多图")) -> CaptureModeSlot.MULTI
            hasWord(text, listOf("单张", "单拍", "单图")) -> CaptureModeSlot.SINGLE
            else -> null
        }
    }

    private fun isRemovedMultiShotCommand(text: String): Boolean {
        // The listed phrases always count. Otherwise a "拍" or "照" must be present together with
        // "N张" where N > 1. For example, "拍三张" is rejected, while "拍一张" gives 1, fails takeIf, and
        // continues to PHOTO.
        if (hasWord(text, listOf("连拍", "拍多张", "拍几张", "连拍几张", "多张连拍"))) return true
        if (!text.contains("拍") && !text.contains("照")) return false
        // Only the first "N张" in the text is read. PHOTO_COUNT_REGEX does not accept "零" or "百".
        val explicitCount = PHOTO_COUNT_REGEX.find(text)?.groupValues?.get(1)
            ?.let { parseChineseNumber(it) }
            ?.takeIf { it > 1 }
            ?: return false
        return explicitCount > 1
    }

    private data class DeviceSlot(val ref: DeviceRef, val explicit: Boolean, val score: Double, val range: IntRange?)

    /**
     * The lookups are tried in priority order: 第N, previous phrases, next phrases, the product
     * term, then current-device phrases. The first hit wins. With no hit, the result is an
     * implicit Current with explicit false, score 1.0 and no range.
     */
    private fun extractDevice(text: String): DeviceSlot {
        // 第N台/个/号/款
        val idxMatch = deviceIndexRegex.find(text)
        if (idxMatch != null) {
            val n = parseChineseNumber(idxMatch.groupValues[1])
            // An index below 1, such as "第零台", is not accepted. The search goes on to the later
            // lookups.
            if (n != null && n >= 1) {
                return DeviceSlot(DeviceRef.Index(n), true, 0.95, idxMatch.range)
            }
        }
        for (term in listOf("上一台", "前一台", "上一个", "上款", "上一部")) {
            val i = text.indexOf(term)
            if (i >= 0) return DeviceSlot(DeviceRef.Prev, true, 0.96, i until i + term.length)
        }
        for (term in listOf("下一台", "后一台", "下一个", "下款", "下一部")) {
            val i = text.indexOf(term)
            if (i >= 0) return DeviceSlot(DeviceRef.Next, true, 0.96, i until i + term.length)
        }
        val product = best(text, PRODUCT_TERMS)
        if (product != null && product.score >= MIN_ACCEPT) {
            return DeviceSlot(DeviceRef.Product, true, product.score, product.start until product.end)
        }
        for (term in CURRENT_DEVICE_TERMS) {
            val i = text.indexOf(term)
            if (i >= 0) return DeviceSlot(DeviceRef.Current, true, 0.96, i until i + term.length)
        }
        return DeviceSlot(DeviceRef.Current, false, 1.0, null)
    }

    private fun extractTarget(text: String): TargetRef =
        if (text.contains("手机")) TargetRef.Phone else TargetRef.Cuso4Device

    private data class NumberSlot(val value: Int, val raw: String, val score: Double)

    /**
     * Sources are tried in order: "一半" as 50, then "百分之N", then Arabic digits, then Chinese
     * numerals. A match whose start falls in the device range is skipped. For example, "亮度50%"
     * gives 50, because '%' is not a unit character.
     */
    private fun extractBrightnessNumber(text: String, deviceRange: IntRange?): NumberSlot? {
        // 一半
        val iBan = text.indexOf("一半")
        if (iBan >= 0 && !inside(iBan, deviceRange)) return NumberSlot(50, "一半", 0.95)
        // 百分之三十 / 百分之30
        val percent = Regex("百分之([0-9零一二三四五六七八九十百两]+)").find(text)
        if (percent != null && !inside(percent.range.first, deviceRange)) {
            val n = parseChineseNumber(percent.groupValues[1]) ?: return null
            return NumberSlot(n, percent.value, 0.98)
        }
        // 阿拉伯数字（跳过设备编号上下文中的数字）
        for (num in Regex("[0-9]{1,3}").findAll(text)) {
            if (inside(num.range.first, deviceRange)) continue
            // A number directly followed by a unit character is skipped. "3张" or "90度" is
            // therefore not read as a brightness level.
            if (followedByUnit(text, num.range.last + 1)) continue
            return NumberSlot(num.value.toInt(), num.value, 0.97)
        }
        // 独立中文数字
        for (seg in Regex("[零一二三四五六七八九十百两]+").findAll(text)) {
            if (inside(seg.range.first, deviceRange)) continue
            // Numerals inside phrases like "一点" are skipped, so "亮一点" does not yield the value 1.
            if (insideNoisePhrase(text, seg.range.first)) continue
            if (followedByUnit(text, seg.range.last + 1)) continue
            val n = parseChineseNumber(seg.value) ?: continue
            return NumberSlot(n, seg.value, 0.92)
        }
        return null
    }

    /** 位置是否落在"一些/一下/一点/一起/一样/一直/一会儿"等语气词内。 */
    private fun insideNoisePhrase(text: String, index: Int): Boolean =
        NUMBER_NOISE_PHRASES.any { phrase ->
            val s = text.indexOf(phrase)
            s >= 0 && index >= s && index < s + phrase.length
        }

    private fun followedByUnit(text: String, index: Int): Boolean {
        // An index past the end means the number ends the text. That is treated as having no unit.
        if (index < 0 || index >= text.length) return false
        val c = text[index]
        return c in "台个号款张度点分号"
    }

    private fun inside(index: Int, range: IntRange?): Boolean = range != null && index in range

    /**
     * The first Arabic number that is one of 0, 90, 180 or 270 wins, with or without "度". Chinese
     * numerals need a trailing "度": "旋转一百八十度" parses 一百八十 to 180.
     */
    private fun extractAngle(text: String): Int? {
        // 数字角度
        for (m in Regex("[0-9]{1,3}").findAll(text)) {
            val v = m.value.toInt()
            if (v in setOf(0, 90, 180, 270)) return v
        }
        val deg = Regex("[零一二三四五六七八九十百两]+度").findAll(text)
        for (d in deg) {
            val n = parseChineseNumber(d.value.removeSuffix("度"))
            if (n != null && n in setOf(0, 90, 180, 270)) return n
        }
        return null
    }

    /**
     * For each word, its last occurrence is taken, and then the largest index across all words.
     * The single characters "开" and "关" catch compounds too. When both sides are present, the
     * nearer one wins. In "打开背光关", on is at 1 and off is at 4, and both are at distance 1 from
     * "背光" (2..4). The tie picks the later word, so the result is OFF.
     */
    private fun resolveOnOff(text: String, backlight: Match): Boolean? {
        val onHit = ON_TERMS.mapNotNull { term ->
            val i = text.lastIndexOf(term)
            if (i >= 0) i else null
        }.maxOrNull()
        val offHit = OFF_TERMS.mapNotNull { term ->
            val i = text.lastIndexOf(term)
            if (i >= 0) i else null
        }.maxOrNull()
        if (onHit == null && offHit == null) return null
        if (onHit != null && offHit != null) {
            // 取靠近背光命中词的一侧（距离相同则取更靠后的动作词）
            val onDist = distanceToRange(onHit, backlight)
            val offDist = distanceToRange(offHit, backlight)
            return if (onDist == offDist) onHit > offHit else onDist < offDist
        }
        return onHit != null
    }

    /**
     * A position just before the span or just after it both give distance 1, and a position inside
     * gives 0.
     */
    private fun distanceToRange(pos: Int, match: Match): Int {
        return when {
            pos < match.start -> match.start - pos
            pos >= match.end -> pos - match.end + 1
            else -> 0
        }
    }

    // endregion

    // region 中文数字

    /** 支持常用写法：十 / 十五 / 三十 / 一百 / 一百零五；亦支持纯数字。 */
    internal fun parseChineseNumber(raw: String): Int? {
        // A string of digits is parsed directly. A string containing 十 or 百 is read positionally:
        // each digit sets pending, and each 十 or 百 multiplies pending (1 if none) and adds it to
        // the total. "十五" gives 10+5=15, and "一百零五" gives 100 and then pending 5, so 105.
        val s = raw.trim()
        if (s.isEmpty()) return null
        if (s.all { it.isDigit() }) return s.toIntOrNull()
        val digits = mapOf('零' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        // 含十/百的组合按位解析
        if (s.any { it == '十' || it == '百' }) {
            var total = 0
            var pending = 0
            var any = false
            for (ch in s) {
                when (ch) {
                    '百' -> {
                        if (pending == 0) pending = 1
                        total += pending * 100
                        pending = 0
                        any = true
                    }
                    '十' -> {
                        if (pending == 0) pending = 1
                        total += pending * 10
                        pending = 0
                        any = true
                    }
                    else -> {
                        // An Arabic digit mixed with 十 or 百, such as "3十", is not in the map and
                        // returns null.
                        val d = digits[ch] ?: return null
                        pending = d
                        any = true
                    }
                }
            }
            if (!any) return null
            return total + pending
        }
        // 独立中文数字：逐位拼接
        var value = 0
        for (ch in s) {
            val d = digits[ch] ?: return null
            value = value * 10 + d
        }
        return value
    }

    // endregion

    private fun ok(
        raw: String,
        normalized: String,
        intent: VoiceIntent,
        slots: VoiceSlots,
        steps: List<VoiceStep>,
        confidence: Double,
    ): VoiceParseResult.Ok = VoiceParseResult.Ok(
        VoiceCommand(raw, normalized, intent, slots, steps, confidence),
    )

    private companion object {
        // best scores either 0.97 or 0.90, so this threshold is met by every hit it returns.
        const val MIN_ACCEPT = 0.6

        /** 语气词内的"数字"，如"一些/一下/一点/一起/一样/一直/一会儿"，不应被抓成亮度值。 */
        val NUMBER_NOISE_PHRASES = listOf(
            "一些", "一下", "一点", "一起", "一样", "一直", "一会儿",
        )
        val PHOTO_COUNT_REGEX = Regex("([0-9一二三四五六七八九十两]+)张")

        // 归一化时剔除的填充词
        val FILLERS = listOf(
            "请问", "麻烦", "帮我", "帮忙", "给我", "我想", "我要", "想要",
            "能不能", "可不可以", "可以", "请", "把", "将",
        )

        // 关键词（规范化后，词表保持高辨识度以降误触发）
        val SLEEP_TERMS = listOf(Term("sleep", listOf("熄屏", "息屏", "关屏", "黑屏", "休眠", "睡觉", "睡眠")))
        val WAKE_TERMS = listOf(Term("wake", listOf("亮屏", "开屏", "唤醒", "唤醒屏幕", "打开屏幕", "显示屏幕")))
        val STATUS_TERMS = listOf(Term("status",
            listOf("状态", "查状态", "查询状态", "设备状态", "眼镜状态", "电量", "多少电", "还有多少电", "剩余电量"),
        ))
        val PRODUCT_TERMS = listOf(Term("product", listOf("硫酸铜")))
        // Each term is checked in list order, so "当前设备" is found before "当前" and is reported with
        // the longer range.
        val CURRENT_DEVICE_TERMS = listOf("当前设备", "当前", "这台", "这个设备", "本台", "现在这台", "这设备")
        val SWITCH_TERMS = listOf(Term("switch", listOf("切换设备", "切换", "切到", "换到", "换一台", "切设备", "换设备", "换一个")))
        val PHOTO_TERMS = listOf(Term("photo", listOf("拍照", "拍一张", "拍张", "拍个照", "拍照片", "照相", "拍摄", "拍一下")))
        val GENERATE_TERMS = listOf(Term("generate", listOf("生成", "制作", "做一个", "做成", "生成cu")))
        val SEND_TERMS = listOf(Term("send", listOf("发送", "分发", "发给", "发到", "传到", "传给", "推到", "推送", "投到", "发过去", "传过去")))
        val BRIGHTNESS_TERMS = listOf(Term("brightness",
            listOf("亮度", "亮一点", "亮些", "亮一点吧", "暗一点", "暗些", "调亮", "调暗", "太亮", "太暗", "最亮", "最暗", "屏幕亮度"),
        ))
        // "太暗" (too dark) counts as raising brightness, and "太亮" in the down list counts as
        // lowering it.
        val BRIGHTNESS_UP_TERMS =
            listOf("调亮", "调高", "亮一点", "亮些", "提高亮度", "亮度提高", "太暗", "升亮度", "升高", "增加亮度", "亮度升高")
        val BRIGHTNESS_DOWN_TERMS =
            listOf("调暗", "调低", "暗一点", "暗些", "降低亮度", "亮度降低", "太亮", "降亮度", "降低", "减少亮度")
        val BRIGHTNESS_MAX_TERMS = listOf("最亮", "最高", "亮度最高", "亮度最大", "全亮")
        val BRIGHTNESS_MIN_TERMS = listOf("最暗", "最低", "亮度最低", "亮度最小", "全暗")
        val BACKLIGHT_TERMS = listOf(Term("backlight", listOf("背光", "背光灯", "补光")))
        val ROTATION_TERMS = listOf(Term("rotate",
            listOf("旋转", "转屏", "转一下", "翻转", "屏幕方向", "角度", "横屏", "竖屏", "转"),
        ))
        val PAUSE_TERMS = listOf(Term("pause",
            listOf("暂停", "暂停播放", "停止播放", "停一下", "别放了", "停播", "停下"),
        ))
        val RESUME_TERMS = listOf(Term("resume",
            listOf("继续", "继续播放", "接着放", "恢复播放", "播放", "开始播放"),
        ))
        // "调亮" and "调暗" also act as backlight on and off words. The single characters "开" and "关"
        // match inside longer words such as "打开" or "关掉".
        val ON_TERMS = listOf("打开", "开启", "亮起", "调亮", "开")
        val OFF_TERMS = listOf("关闭", "关掉", "熄灭", "调暗", "关")

    }
}
