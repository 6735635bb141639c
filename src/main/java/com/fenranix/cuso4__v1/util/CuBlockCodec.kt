package com.fenranix.cuso4__v1.util

/** 块编码用的全局线程数：CPU 核数，限制在 1..8。 */
internal val CU_BLOCK_DEFAULT_WORKERS = Runtime.getRuntime().availableProcessors().coerceIn(1, 8)

/** 块编码用的全局线程池，线程为守护线程。 */
internal val CU_BLOCK_EXECUTOR = java.util.concurrent.Executors.newFixedThreadPool(CU_BLOCK_DEFAULT_WORKERS) { r ->
    Thread(r, "cu-block-encoder").apply { isDaemon = true }
}
