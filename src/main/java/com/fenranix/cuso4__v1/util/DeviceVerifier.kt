package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.ble.ProtocolHelper
import kotlin.coroutines.cancellation.CancellationException

/**
 * 多维度校验引擎。
 *
 * 维度一：SN 合法性 —— [ProtocolHelper.DeviceInfo.snOk]。
 * 维度二：SN 与存储一致性 —— [ProtocolHelper.DeviceInfo.snStoreOk]。
 * 维度三（广播一致性）：BLE 广播名 CUSO4_[SN] 中的 10 进制 SN，
 *   与设备 0x33 响应上报的 SN 必须一致。
 * 联网校验由调用方通过 onlineVerifier 注入，其结果只记入 [VerifyResult] 的联网相关字段，
 *   不参与 passed 判定。
 */
object DeviceVerifier {

    private const val PREFIX = "CUSO4_"

    /**
     * 服务器侧校验分支：Skipped → [NOT_CONFIGURED]；Success → [OK]/[MISMATCH]；
     * Failed 或请求异常 → [FAILED]。
     */
    enum class OnlineState { NOT_CONFIGURED, OK, MISMATCH, FAILED }

    /**
     * @property snOk    维度一（DeviceInfo.snOk）。Info 为 null 时为 false。
     * @property storeOk 维度二（DeviceInfo.snStoreOk）。Info 为 null 时为 false。
     * @property broadcastOk 维度三：BLE 广播名 SN == 设备 0x33 上报 sn。广播缺失/解析失败记 false。
     * @property onlineOk [OnlineState.OK] → true；[OnlineState.MISMATCH] → false；其余为 null。
     * @property displaySn   展示用 SN：passed 时为 info.sn，否则为 0。
     * @property displayFlashTotalBytes 展示用容量：info 上报容量大于 0 时用之，否则用传入的 flashTotalBytes。
     * @property passed 三个维度全部通过。
     * @property onlineChecked 本次校验是否真实拿到了服务器判定（[online] == OK|MISMATCH）。
     * @property onlineFailure [OnlineState.FAILED] 时的原始原因（WarrantyApi.Result.Failed.reason）；其余为 null。
     * @property reason     各未通过项的文案，以 "; " 连接；全部通过时为 null。
     */
    data class VerifyResult(
        val snOk: Boolean,
        val storeOk: Boolean,
        val broadcastOk: Boolean,
        val onlineOk: Boolean?,
        val displaySn: Long,
        val displayFlashTotalBytes: Long,
        val passed: Boolean,
        val onlineChecked: Boolean,
        val online: OnlineState,
        val onlineFailure: String?,
        val reason: String?,
    )

    /**
     * 逐维度判定设备，并调用 [onlineVerifier] 做联网校验；联网异常记为 [OnlineState.FAILED]。
     */
    suspend fun verify(
        info: ProtocolHelper.DeviceInfo?,
        advertisedName: String?,
        flashTotalBytes: Long,
        onlineVerifier: suspend (sn: Long, flashBytes: Long) -> WarrantyApi.Result,
    ): VerifyResult {
        val snOk = info?.snOk == true
        val storeOk = info?.snStoreOk == true
        /**
         * A missing or malformed name gives null, which never equals info.sn, so broadcastOk is
         * false. Only SNs up to 99,999,999 fit the 8-digit name and can match.
         */
        val broadcastOk = info != null && broadcastSnOf(advertisedName) == info.sn

        /**
         * The verifier is called even when info is null, in that case with SN 0 and the passed-in
         * capacity.
         */
        val onlineResult = try {
            // info 缺失时 SN 记 0，容量退回传入值
            onlineVerifier(info?.sn ?: 0L, info?.flashTotalBytes ?: flashTotalBytes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WarrantyApi.Result.Failed(e.message ?: "校验请求异常")
        }
        val online = when (onlineResult) {
            is WarrantyApi.Result.Skipped -> OnlineState.NOT_CONFIGURED
            is WarrantyApi.Result.Success -> if (onlineResult.matched) OnlineState.OK else OnlineState.MISMATCH
            is WarrantyApi.Result.Failed -> OnlineState.FAILED
        }

        /**
         * The server result never affects passed, so a server MISMATCH can still pass.
         */
        val passed = snOk && storeOk && broadcastOk
        return VerifyResult(
            snOk = snOk,
            storeOk = storeOk,
            broadcastOk = broadcastOk,
            // 仅"真联过服"态暴露真实布尔；未校验/FAILED 一律 null。
            onlineOk = when (online) {
                OnlineState.OK -> true
                OnlineState.MISMATCH -> false
                OnlineState.NOT_CONFIGURED, OnlineState.FAILED -> null
            },
            // SN 仅在判定通过后可见。
            displaySn = if (passed && info != null) info.sn else 0L,
            displayFlashTotalBytes = if (info != null && info.flashTotalBytes > 0) info.flashTotalBytes else flashTotalBytes,
            passed = passed,
            onlineChecked = online == OnlineState.OK || online == OnlineState.MISMATCH,
            online = online,
            onlineFailure = (onlineResult as? WarrantyApi.Result.Failed)?.reason,
            reason = buildReason(info, snOk, storeOk, broadcastOk, online, onlineResult),
        )
    }

    /**
     * 从 BLE 广播名解析设备广播 SN。
     * 合法格式：^CUSO4_\d{8}$ （前缀 + 固定 8 位十进制数字）。
     * 返回广播携带的 SN（须落在 uint32 范围内），前缀/位数/解析不合法返回 null。
     */
    fun broadcastSnOf(advertisedName: String?): Long? {
        // A null name becomes "", which fails the prefix check. Surrounding whitespace is trimmed
        // before the check.
        val n = advertisedName?.trim() ?: ""
        if (!n.startsWith(PREFIX)) return null
        val tail = n.removePrefix(PREFIX)
        // 必须 exactly 8 位纯十进制数字
        if (tail.length != 8 || !tail.all { it in '0'..'9' }) return null
        val v = tail.toLongOrNull() ?: return null
        return if (v in 0L..0xFFFF_FFFFL) v else null
    }

    private fun buildReason(
        info: ProtocolHelper.DeviceInfo?,
        snOk: Boolean,
        storeOk: Boolean,
        broadcastOk: Boolean,
        online: OnlineState,
        onlineResult: WarrantyApi.Result,
    ): String? {
        // Entries follow the check order: SN, store, broadcast, then the online state.
        val fails = buildList {
            if (!snOk) add(if (info == null) "未收到设备信息(0x33)" else "SN 未烧录或非法")
            if (!storeOk) add(if (info == null) "无 SN↔存储一致性标志"
                else "SN 首位语义与实测档位不一致 (sn_flag=${info.snFlag}, tier_code=${info.tierCode})")
            if (!broadcastOk) add("BLE 广播码与设备上报 SN 不一致")
            when (online) {
                OnlineState.OK -> Unit
                // 优先使用服务器回传的 reason，无则用通用文案
                OnlineState.MISMATCH -> add((onlineResult as? WarrantyApi.Result.Success)?.reason ?: "服务器判定 SN 与存储不匹配")
                OnlineState.NOT_CONFIGURED -> add("未校验（服务器未接入）")
                // A failure reason of "timeout" produces "未校验（联网失败: timeout）".
                OnlineState.FAILED -> add("未校验（联网失败${(onlineResult as? WarrantyApi.Result.Failed)?.reason?.let { ": $it" } ?: ""}）")
            }
        }
        // reason is null only when all three checks pass and online is OK; a passed device with a
        // NOT_CONFIGURED or FAILED server result still gets a non-null reason.
        return fails.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }
}
