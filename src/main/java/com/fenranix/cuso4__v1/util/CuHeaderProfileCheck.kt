package com.fenranix.cuso4__v1.util

/**
 * 发送前校验文件头给出的**编码画像** flags 与记录内容是否自洽：
 *  ① flags 不能为 0，且不能含未定义位；
 *  ② flags 中的 codec 必须等于由第 1 条记录的 kind / sub_format 推出的 codec；
 *  ③ 必须置 IFRAME 位；
 *  ④ INTER 位必须与记录里是否含依赖前帧的记录一致。
 */
object CuHeaderProfileCheck {

    /**
     * 返回不自洽的原因；null = 自洽。
     * @param flags 文件头的编码画像 flags
     * @param firstKind 第 1 条记录的 kind
     * @param firstSub 第 1 条记录的 sub_format
     * @param interRecords 依赖前帧的记录条数
     */
    fun mismatchReason(flags: Int, firstKind: Int, firstSub: Int, interRecords: Int): String? {
        if (flags == 0) return "文件头缺少编码画像 flags=0 (本版画像是强制字段)"
        val f = String.format("0x%04X", flags)
        if (CuCodecProfile.hasUnknownBits(flags)) {
            // The message shows the mask that hasUnknownBits checks against.
            val known = String.format("0x%03X", CuCodecProfile.KNOWN_MASK)
            return "文件头画像 flags=$f 含未定义位 (本版已定义 $known, 其余位必须 0)"
        }
        val codec = CuCodecProfile.codecOf(flags)
        val expected = CuCodecProfile.expectedCodecFor(firstKind, firstSub)
        // A null expected codec also fails, so a first record the profile can't map never passes.
        if (expected == null || codec != expected) {
            val displayed = if (expected == null) {
                "第 1 条 kind=$firstKind sub_format=$firstSub 推不出编码画像"
            } else {
                "第 1 条 kind=$firstKind 应为 codec=$expected (${CuCodecProfile.codecName(expected)})"
            }
            return "文件头画像 $f (codec=$codec ${CuCodecProfile.codecName(codec)}) 与记录不符: $displayed"
        }
        val inter = CuCodecProfile.hasInter(flags)
        val hasInterRecord = interRecords > 0
        // The checks run in a fixed order and only the first failure is reported.
        if (!CuCodecProfile.hasIFrame(flags)) {
            return "文件头画像 $f 未置 IFRAME 位 (记录里必有自包含帧: kind=1/3 全自包含, kind=4 首条为 I 帧)"
        }
        // INTER must match both ways: setting it with no dependent records is also a mismatch.
        if (inter != hasInterRecord) return if (hasInterRecord) {
            "文件头画像 $f 的 INTER 位未置位, 但记录含 $interRecords 条依赖前帧的记录 (P 帧/行增量)"
        } else {
            "文件头画像 $f 置了 INTER 位 (声明含 P 帧/行增量), 但记录全是自包含帧"
        }
        return null
    }
}
