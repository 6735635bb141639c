package com.fenranix.cuso4__v1.ui.fragment

import com.fenranix.cuso4__v1.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 [candidates] 中异步选出首个可用的 CU 文件并加载
 *
 * 流程:
 *   1. IO 调度器遍历 [candidates]，依次校验 CU 魔数，命中即返回对应 [File]
 *   2. 未命中 → 按需 toast [R.string.preview_no_generated]
 *   3. 命中 → 取其 name 交由 [PreviewFragment.load] 加载
 *
 * @param candidates 候选文件
 * @param showToast 是否在缺席时 Toast 提示
 */
internal suspend fun PreviewFragment.loadLatestGenerated(candidates: List<File>, showToast: Boolean) {
    // The magic checks read files, so they run on IO. The toast and load then run back on the
    // caller's dispatcher.
    val target =
        withContext(Dispatchers.IO) {
            // 返回首个通过魔数校验的文件
            candidates.firstOrNull { hasValidCuMagic(it) }
        }
    if (target == null) {
        if (showToast) {
            toast(getString(R.string.preview_no_generated))
        }
        return
    }
    load(target, target.name)
}
