/*
 * Executes one pending remote command against the device gateway and turns the result into a
 * report state, error code and message. The checks run in a fixed order, and the first failure
 * returns: ledger, remote-control switch, group permission, expiry, connected serial, busy,
 * battery, then dispatch. Setting commands go straight to the gateway. SEND_CU downloads the blob,
 * checks its size against the device user area before and after download, validates its structure,
 * then plays it. Only successful or already-at-target commands are written to the ledger, so a
 * failed cmdId can be retried.
 */
package com.fenranix.cuso4__v1.util

import com.fenranix.cuso4__v1.net.ApiCode
import com.fenranix.cuso4__v1.net.CmdApi
import com.fenranix.cuso4__v1.net.GroupAllow
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** `.cu` 文件头预留字节数。 */
private const val CU_HEADER_RESERVE = 16L

/**
 * 受控执行单条指令：幂等 → 远控开关 → 组内滤镜 → TTL 校验 → 连接/忙/电量复核 → 下发设备操作。
 *
 * - **幂等**：执行前查「近期已执行」账本，同 `cmdId` 重复下发直接报 OK、不二次下发。
 * - **TTL**：`expires <= now` 时不下发、以 EXPIRED 报告。
 * - **低电量阈值**：只持有配置阈值（[lowBatteryThreshold] 默认 10%），电量已知且低于阈值 → 4003。
 * - **过热**：仅当设备告本次写被过热保护拒绝（[DeviceGateway.lastWriteRejectedByOverheat]）才回报过温文案，否则回报「设备未确认执行」。
 */
class CmdExecutor(
    private val gateway: DeviceGateway,
    private val downloader: CuDownloader?,
    private val cacheDir: String,
    private val ledger: ExecutedLedger = ExecutedLedger(),
    private val nowSec: () -> Long = { System.currentTimeMillis() / 1000L },
    private val log: (String) -> Unit = {},
    private val validateCu: (File) -> Boolean = { CuFileValidator.validate(it).valid },
    private val groupAllowRaw: () -> String? = { null },
) {

    /** 低电量阈值（%），默认 10%。 */
    var lowBatteryThreshold: Int = DEFAULT_LOW_BATTERY_PERCENT

    /**
     * 执行一条指令并返回结果。**挂起函数**：设备操作与送显均为 suspend。
     *
     * @param agentEnabled 远控允许开关的当前值
     */
    suspend fun execute(cmd: CmdApi.PendingCmd, agentEnabled: Boolean): ExecOutcome {
        // 0. 幂等：近期已执行过同 cmdId → 报 OK，不二次下发
        if (ledger.contains(cmd.cmdId)) {
            log("cmd ${cmd.cmdId} 已执行过，跳过（幂等）")
            return ExecOutcome(CmdApi.ReportState.OK)
        }
        // 0.5 远控总开关：关时拒执行回报 FAIL(4009)
        if (!agentEnabled) return fail(cmd, ApiCode.EXEC_AGENT_OFF, "用户已关闭允许远程控制")
        // 0.6 组内滤镜：非本组 → FAIL(3014)；权限收窄 → FAIL(3013)。
        // 仅对可解析 kind 门控（未知 kind 终落 1004）。
        cmd.kind?.let { k ->
            when (GroupAllow.decide(groupAllowRaw(), cmd.sn, k.code)) {
                GroupAllow.Verdict.NOT_IN_GROUP ->
                    return fail(cmd, ApiCode.GROUP_GONE, "本机已不在该组")
                GroupAllow.Verdict.MASK_DENIED ->
                    return fail(cmd, ApiCode.MASK_DENIED, "机主已收窄权限，不允许这类操作")
                GroupAllow.Verdict.ALLOW -> {}
            }
        }
        // 1. TTL 复核
        val now = nowSec()
        // An expiry of 0 or below is never treated as expired; otherwise an expiry equal to now
        // already counts, e.g. expires 100 at now 100.
        if (cmd.expiresAtSec in 1..now) {
            return ExecOutcome(CmdApi.ReportState.EXPIRED, ApiCode.EXEC_CMD_EXPIRED, "指令已过期")
        }
        // 设备须已连接（held_sn 一致）；未连接 → FAIL(4001)
        if (gateway.heldSn() != cmd.sn) return fail(cmd, ApiCode.EXEC_DEVICE_OFFLINE, "设备未连接")
        // 2. 设备忙 → FAIL(4002)
        if (gateway.transferBusy()) return fail(cmd, ApiCode.EXEC_DEVICE_BUSY, "设备忙")
        // 2.5 低电量拒绝：电量已知且低于配置阈值 → 回报 FAIL(4003)
        gateway.batteryPercent()?.let { if (it < lowBatteryThreshold) return fail(cmd, ApiCode.EXEC_LOW_BATTERY, "设备电量不足") }
        // The kind is resolved only after the device checks, so an unknown kind gets BAD_PARAM
        // only when the device is held, idle and not low on battery.
        val kind = cmd.kind ?: return fail(cmd, ApiCode.BAD_PARAM, "未知指令类型 ${cmd.rawKind}")
        if (kind == CmdApi.Kind.SEND_CU) return executeSendCu(cmd)
        val ok = try {
            when (kind) {
                // Level is clamped to 0..100 and angle to 0..3; backlight treats any positive
                // level as on.
                CmdApi.Kind.BRIGHTNESS -> gateway.setBrightness(cmd.level.coerceIn(0, 100))
                CmdApi.Kind.BACKLIGHT -> gateway.setBacklight(cmd.level > 0)
                CmdApi.Kind.ROTATION -> gateway.setRotation(cmd.angle.coerceIn(0, 3))
                CmdApi.Kind.PAUSE -> gateway.pauseResume(true)
                CmdApi.Kind.RESUME -> gateway.pauseResume(false)
                CmdApi.Kind.SEND_CU -> error("上面已 return")
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed command.
            throw e
        } catch (e: Exception) {
            log("cmd ${cmd.cmdId} 执行异常: ${e.message}")
            false
        }
        val outcome = when {
            ok -> ExecOutcome(CmdApi.ReportState.OK)
            // Consulted only after a failed setting command, to choose the overheat message over
            // the generic one; both carry EXEC_TRANSFER_FAILED.
            gateway.lastWriteRejectedByOverheat() ->
                ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_TRANSFER_FAILED, "设备过温保护中，已拒绝执行，请降温后重试")
            else -> ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_TRANSFER_FAILED, "设备未确认执行")
        }
        // 幂等按终态：未收到确认但设备已处于目标状态 → 记账并报成功，避免服务端重下发后重放
        if (!outcome.ok && alreadyAtTarget(kind)) {
            log("cmd ${cmd.cmdId} 未收到确认，但设备已处于目标状态（幂等记账，避免重放）")
            ledger.remember(cmd.cmdId)
            return ExecOutcome(CmdApi.ReportState.OK)
        }
        if (outcome.ok) ledger.remember(cmd.cmdId)
        return outcome
    }

    /** 仅 pause/resume 可读回目标状态；其余类型一律视为未到达。 */
    private suspend fun alreadyAtTarget(kind: CmdApi.Kind): Boolean =
        when (kind) {
            // Only a definite match counts: an unknown (null) or a false answer leaves the failure
            // in place.
            CmdApi.Kind.PAUSE -> gateway.pauseStateMatches(true) == true
            CmdApi.Kind.RESUME -> gateway.pauseStateMatches(false) == true
            else -> false
        }

    /**
     * SEND_CU：防爆（预存大小）→ 下载 → 防爆复核（真实 `.cu` 字节）→ 结构校验 → 忙复核 → 送显。
     *
     * 失败细分：TransferFailed→4005、擦除失败→4004、超容→4010。
     */
    private suspend fun executeSendCu(cmd: CmdApi.PendingCmd): ExecOutcome {
        val blobId = cmd.blobId ?: return fail(cmd, ApiCode.BAD_PARAM, "指令缺少 blob_id")
        val dl = downloader ?: return fail(cmd, ApiCode.EXEC_TRANSFER_FAILED, "未接入云中转")
        // 防爆第 1 关：预存（服务端 blob_size）> 用户区−16B 预留 → 回报 4010
        val preBudget = gateway.userAreaBytes()
        // First size gate, on the server-reported size. With a user area of 1000 bytes, a blob of
        // 984 passes and 985 fails. The gate is skipped when either size or budget is unknown.
        cmd.blobSize?.let { size ->
            if (preBudget != null && size > preBudget - CU_HEADER_RESERVE) {
                return cuTooBig(cmd, size, preBudget)
            }
        }
        // 下载前复核占用；忙则 4002 回报
        if (gateway.transferBusy()) return busy(cmd)
        val path = try {
            dl.download(blobId, cacheDir)
        } catch (e: CuRelay.RelayError) {
            return when (e) {
                is CuRelay.ChecksumMismatch -> ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_BLOB_CHECKSUM, "文件校验失败，请重新发送")
                is CuRelay.Expired -> ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_TRANSFER_FAILED, "文件已过期，请让控制者重新发送")
                is CuRelay.Cancelled -> ExecOutcome(CmdApi.ReportState.EXPIRED, ApiCode.EXEC_CMD_EXPIRED, "已取消")
            }
        } catch (_: IOException) {
            // 下载写盘失败按手机空间不足回报 4007
            return ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_NO_LOCAL_SPACE, "手机空间不足")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return fail(cmd, ApiCode.EXEC_TRANSFER_FAILED, "下载失败: ${e.message}")
        }
        // 防爆复核：用真实 .cu 字节再判；预算优先实取，缺则用下载前快照
        val actualSize = runCatching { File(path).length() }.getOrDefault(0L)
        val budget = gateway.userAreaBytes() ?: preBudget
        if (actualSize > 0L && budget != null && actualSize > budget - CU_HEADER_RESERVE) {
            return cuTooBig(cmd, actualSize, budget)
        }
        // 下载后 .cu 结构校验
        if (!runCatching { validateCu(File(path)) }.getOrDefault(false)) {
            return ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_BLOB_CHECKSUM, "文件结构校验失败，请重新发送")
        }
        // 送显前再次复核占用
        if (gateway.transferBusy()) return busy(cmd)
        // Only a successful playback is written to the ledger; an erase failure reports
        // EXEC_ERASE_FAILED and a transfer failure EXEC_TRANSFER_FAILED.
        return when (gateway.playCu(path)) {
            is CuPlayResult.Ok -> ExecOutcome(CmdApi.ReportState.OK).also { ledger.remember(cmd.cmdId) }
            is CuPlayResult.EraseFailed -> ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_ERASE_FAILED, "设备擦除失败")
            is CuPlayResult.TransferFailed -> ExecOutcome(CmdApi.ReportState.FAIL, ApiCode.EXEC_TRANSFER_FAILED, "传输失败")
            is CuPlayResult.DeviceBusy -> busy(cmd)
        }
    }

    /** 防爆拒绝：回报 4010。 */
    private fun cuTooBig(cmd: CmdApi.PendingCmd, bytes: Long, userArea: Long): ExecOutcome {
        log("cmd ${cmd.cmdId} 的 .cu 大小 $bytes > 用户区 $userArea − 16")
        return fail(cmd, ApiCode.EXEC_BLOB_TOO_BIG, "文件超过设备用户区容量")
    }

    private fun busy(cmd: CmdApi.PendingCmd): ExecOutcome =
        fail(cmd, ApiCode.EXEC_DEVICE_BUSY, "设备忙，请稍后重试")

    /** 逐单失败：记日志并返回 FAIL。 */
    private fun fail(cmd: CmdApi.PendingCmd, code: Int, msg: String): ExecOutcome {
        log("cmd ${cmd.cmdId} 失败: $code $msg")
        return ExecOutcome(CmdApi.ReportState.FAIL, code, msg)
    }

    companion object {
        /** 默认低电量阈值（%）。 */
        const val DEFAULT_LOW_BATTERY_PERCENT = 10
    }
}
