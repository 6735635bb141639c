/*
 * Holds a GlassesDistributor built over HostDispatchEnv. Its background work is launched as
 * coroutines in app.appScope, and its callbacks are posted to the main looper. sendLatest only
 * forwards to the distributor.
 */
package com.fenranix.cuso4__v1.extension

import android.os.Handler
import android.os.Looper
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.glasses.GlassesDispatchOutcome
import com.fenranix.cuso4__v1.glasses.GlassesDistributor
import kotlinx.coroutines.launch

/**
 * HostDistributor — 发送动作持有者
 *
 * 持有一个以 [HostDispatchEnv] 为环境的 [GlassesDistributor]：
 * 后台任务在 appScope 中启动协程执行，回调投递到主线程。
 */
internal class HostDistributor(app: CUSO4Application) {

    private val distributor = GlassesDistributor(
        HostDispatchEnv(app),
        { block -> app.appScope.launch { block() } },
        { block -> Handler(Looper.getMainLooper()).post { block() } },
    )

    fun sendLatest(onDone: (GlassesDispatchOutcome) -> Unit) =
        distributor.sendLatest(onDone)
}
