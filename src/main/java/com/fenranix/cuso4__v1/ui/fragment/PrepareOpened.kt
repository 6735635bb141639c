package com.fenranix.cuso4__v1.ui.fragment

import com.fenranix.cuso4__v1.util.CuDecoder
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * 交由 [PreviewFragment.prepare] 接管 [file]
 *
 * @param file 待接管文件
 * @param opened 解码器槽位，原样传给 prepare
 * @return 接管结果
 */
internal suspend fun PreviewFragment.prepareOpenedFile(
    file: File,
    opened: AtomicReference<CuDecoder?>
): PreviewFragment.PrepareResult =
    prepare(file, opened)
