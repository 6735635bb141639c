/*
 * Keeps the display, battery and playback state of a BLE-connected device as LiveData. It sends
 * control commands through a bound BLEClient and turns that client's reply streams back into state
 * and a timestamped log. The brightness, backlight and rotation setters update LiveData and
 * PreferenceHelper first and only write to the device when a client is bound, so choices persist
 * while unbound and syncControlItemsToDevice can push them later. setBleClient keeps a reference
 * to every observeForever observer so removeBleObservers can detach them on rebind or in
 * onCleared. Reply handlers strip the frame with payloadOf, parse it with ProtocolHelper and write
 * LiveData. Battery and status values are also mirrored into ExtHostState.
 */
package com.fenranix.cuso4__v1.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.ble.ProtocolHelper
import com.fenranix.cuso4__v1.ble.ProtocolHelper.DeviceEvent
import com.fenranix.cuso4__v1.ble.ProtocolHelper.StatsReply
import com.fenranix.cuso4__v1.ble.ProtocolHelper.StatusFlags
import com.fenranix.cuso4__v1.extension.ExtHostState
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.util.PreferenceHelper
import com.fenranix.cuso4__v1.util.UpdateChecker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 控制/设备信号 ViewModel：持有设备状态 LiveData，经 [setBleClient] 绑定的 BLEClient 下发控制命令，
 * 解析设备回复并写入日志，另提供软/固件更新检测（[checkSoftwareUpdate] / [checkFirmwareUpdate]）。
 *
 * @param application Application 上下文，用于偏好（亮度 / 背光 / 旋转初值）与字符串资源。
 */
class ControlViewModel(application: Application) : AndroidViewModel(application) {

    // ====== 依赖 ======

    private val app: CUSO4Application = application as CUSO4Application

    /** 偏好 helper：亮度 / 背光 / 旋转初值取自此处，用户修改时持久化回写。 */
    private val prefs = PreferenceHelper(application)

    // ====== 设备状态 LiveData ======

    /** 显示屏亮度 0~100。初值 = PreferenceHelper.getBrightness() 持久化值，改变时回写 prefs。 */
    private val _brightness = MutableLiveData(prefs.brightness)
    /**
     * Read-only view; after construction, setBrightness is the only writer of _brightness.
     */
    val brightness: LiveData<Int> get() = _brightness

    /** 背光开关。初值 = PreferenceHelper.getBacklight()，toggle 后回写 prefs。 */
    private val _backlightOn = MutableLiveData(prefs.getBacklight())
    /**
     * Written both by toggleBacklight and by syncControlItems when a status frame reports a
     * different backlight state.
     */
    val backlightOn: LiveData<Boolean> get() = _backlightOn

    /** 屏幕旋转方向 0~3（0°/90°/180°/270°）。初值 = PreferenceHelper.getRotation()，改变时回写 prefs。 */
    private val _rotation = MutableLiveData(prefs.getRotation())
    /**
     * Starts false rather than from preferences. setSignalBoost sets it before the device answers,
     * and any later non-null signalBoostReply overrides it.
     */
    private val _signalBoost = MutableLiveData(false)
    val signalBoost: LiveData<Boolean> get() = _signalBoost
    /**
     * Written by setRotation (clamped to 0..3) and by syncControlItems with the value the device
     * reports.
     */
    val rotation: LiveData<Int> get() = _rotation

    // ====== 设备状态（由设备回复经本类 processXxx 写）======

    private val _isPaused = MutableLiveData(false)
    /**
     * Only status frames set this. pausePlayback and resumePlayback do not change it, so it
     * changes only when the device confirms.
     */
    val isPaused: LiveData<Boolean> get() = _isPaused

    /**
     * Written by both battery replies and status flags, so whichever of the two arrives last
     * decides the value.
     */
    private val _isCharging = MutableLiveData(false)
    val isCharging: LiveData<Boolean> get() = _isCharging

    private val _isChargeDone = MutableLiveData(false)
    val isChargeDone: LiveData<Boolean> get() = _isChargeDone

    /**
     * Only status flags set this; battery replies never touch it.
     */
    private val _isLowBattery = MutableLiveData(false)
    val isLowBattery: LiveData<Boolean> get() = _isLowBattery

    private val _deviceEvent = MutableLiveData<String?>(null)
    /** 设备事件文本，一次性派发；观察方处理后调用 [consumeDeviceEvent] 清空。 */
    val deviceEvent: LiveData<String?> get() = _deviceEvent

    /**
     * Stays null until the first battery reply is parsed.
     */
    private val _batteryVoltage = MutableLiveData<Int?>(null)
    val batteryVoltage: LiveData<Int?> get() = _batteryVoltage

    private val _batteryPercentage = MutableLiveData<Int?>(null)
    val batteryPercentage: LiveData<Int?> get() = _batteryPercentage

    /** 充电态：1 充电中 / 2 充满；负值表示未知。 */
    private val _chargeStatus = MutableLiveData(-1)
    /**
     * Stored as received, even when negative, while isCharging and isChargeDone keep their
     * previous values in that case.
     */
    val chargeStatus: LiveData<Int> get() = _chargeStatus

    /** 设备温度（°C），传感器无效时为 null。 */
    private val _temperature = MutableLiveData<Float?>(null)
    val temperature: LiveData<Float?> get() = _temperature

    /**
     * Empty until the first firmware version reply arrives.
     */
    private val _fwVersion = MutableLiveData("")
    /** 固件版本 "major.minor.patch"。 */
    val fwVersion: LiveData<String> get() = _fwVersion

    /**
     * Starts with every counter at zero; each error report replaces the whole object rather than
     * merging into it.
     */
    private val _errorReport = MutableLiveData(ErrorReport())
    /** 设备错误计数。 */
    val errorReport: LiveData<ErrorReport> get() = _errorReport

    private val _stats = MutableLiveData<StatsReply?>(null)
    /** 设备播放统计快照，null 表示未收到。 */
    val stats: LiveData<StatsReply?> get() = _stats

    /**
     * The full text is rebuilt on every appendLog, so observers always receive the whole log
     * rather than only the new line.
     */
    private val _logMessages = MutableLiveData("")

    /** 滚动日志全量文本，格式 "[HH:mm:ss] message\n" 追加式，新消息在底。 */
    val logMessages: LiveData<String> get() = _logMessages

    /** 「刷新状态」加载动画驱动。refreshStatus() 置 true，1000ms 后由 runnable 置回 false。 */
    private val _isRefreshing = MutableLiveData(false)
    val isRefreshing: LiveData<Boolean> get() = _isRefreshing

    /**
     * Has no initial value, so observers see nothing until the first reset ACK is forwarded.
     */
    private val _deviceResetAck = MutableLiveData<Long>()

    /** 设备复位 ACK 脉冲（由 BLEClient.deviceResetAck 转发）。 */
    val deviceResetAck: LiveData<Long> get() = _deviceResetAck

    // ====== 内部状态 ======

    /** 最近一次设备状态回复中的动画状态（1 = 播放中），由 [processStatusReply] 写入。 */
    private var animStatus: Int = 0

    /** 时间格式化（日志行 "[HH:mm:ss]"），[appendLog] 同步使用。 */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /** 「刷新状态」加载动画 1s 后复位 handler。 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** [mainHandler] 回调：将 [isRefreshing] 置回 false。 */
    private val refreshResetRunnable = Runnable { _isRefreshing.value = false }

    // ====== BLEClient ======

    /** 当前绑定的 BLE client，null 表示未绑定。 */
    private var bleClient: BLEClient? = null

    // ====== 各设备回复 LiveData observer 引用（重绑 / 解绑时摘除）======

    private var batteryObserver: Observer<ByteArray>? = null
    private var statusObserver: Observer<ByteArray>? = null
    private var fwVersionObserver: Observer<ByteArray>? = null
    private var errorReportObserver: Observer<ByteArray>? = null
    /**
     * The statistics and event streams carry nullable values; the handlers treat null as a frame
     * too short to parse.
     */
    private var statsObserver: Observer<StatsReply?>? = null
    private var eventReportObserver: Observer<DeviceEvent?>? = null
    private var deviceResetAckObserver: Observer<Long>? = null
    private var signalBoostObserver: Observer<Boolean?>? = null

    /**
     * 绑定 / 解绑设备 client：先摘除旧 client 的全部回复 observer；传 null 表示解绑，
     * 传 non-null 则为新 client 注册各回复 observer。
     */
    fun setBleClient(client: BLEClient?) {
        // 重绑：先摘旧 client 全部回复 observer，再绑新 client。
        removeBleObservers()

        // Assigned before the null check, so unbinding leaves bleClient null and every later
        // command becomes a no-op through the safe calls.
        bleClient = client
        if (client == null) return

        // observeForever 需手动摘除，故保留各 observer 引用。
        val batteryObs = Observer<ByteArray> { processBatteryReply(it) }
        // observeForever has no lifecycle owner and stays active until removeObserver is called.
        // If the LiveData already holds a value, it is delivered on registration, so a stale reply
        // is processed again when the client is rebound.
        client.batteryReply.observeForever(batteryObs)
        batteryObserver = batteryObs

        val statusObs = Observer<ByteArray> { processStatusReply(it) }
        client.statusReply.observeForever(statusObs)
        statusObserver = statusObs

        val fwVersionObs = Observer<ByteArray> { processFwVersionReply(it) }
        client.fwVersionReply.observeForever(fwVersionObs)
        fwVersionObserver = fwVersionObs

        val errorReportObs = Observer<ByteArray> { processErrorReport(it) }
        client.errorReport.observeForever(errorReportObs)
        errorReportObserver = errorReportObs

        val statsObs = Observer<StatsReply?> { processStatsReply(it) }
        client.statsReply.observeForever(statsObs)
        statsObserver = statsObs

        val eventObs = Observer<DeviceEvent?> { processEventReport(it) }
        client.eventReport.observeForever(eventObs)
        eventReportObserver = eventObs

        // The ACK timestamp is forwarded unchanged; no log line is written for it.
        val deviceResetAckObs = Observer<Long> { _deviceResetAck.value = it }
        client.deviceResetAck.observeForever(deviceResetAckObs)
        deviceResetAckObserver = deviceResetAckObs

        // Null replies are skipped, so _signalBoost keeps its last known value.
        val signalBoostObs = Observer<Boolean?> { boost -> if (boost != null) _signalBoost.value = boost }
        client.signalBoostReply.observeForever(signalBoostObs)
        signalBoostObserver = signalBoostObs
    }

    /** 从当前 BLEClient 移除全部回复 LiveData observer（解绑 / 重绑前）。 */
    private fun removeBleObservers() {
        // Reads the old bleClient, so setBleClient must call this before it reassigns bleClient;
        // otherwise the observers would be removed from the wrong client.
        bleClient?.let { c ->
            batteryObserver?.let { c.batteryReply.removeObserver(it) }
            statusObserver?.let { c.statusReply.removeObserver(it) }
            fwVersionObserver?.let { c.fwVersionReply.removeObserver(it) }
            errorReportObserver?.let { c.errorReport.removeObserver(it) }
            statsObserver?.let { c.statsReply.removeObserver(it) }
            eventReportObserver?.let { c.eventReport.removeObserver(it) }
            deviceResetAckObserver?.let { c.deviceResetAck.removeObserver(it) }
            signalBoostObserver?.let { c.signalBoostReply.removeObserver(it) }
        }
        // References are cleared even when no client was bound, so a later bind starts from a
        // clean set.
        batteryObserver = null
        statusObserver = null
        fwVersionObserver = null
        errorReportObserver = null
        statsObserver = null
        eventReportObserver = null
        deviceResetAckObserver = null
        signalBoostObserver = null
    }

    // ====== 控制命令 ======

    /**
     * 设置显示屏亮度：入口 clamp 到 0~100，更新 LiveData / ExtHostState / 偏好，已绑定时下发命令。
     *
     * @param value 目标亮度（0=最暗 ~ 100=最亮）。
     */
    fun setBrightness(value: Int) {
        // For example, 150 becomes 100 and -5 becomes 0 before the value reaches LiveData,
        // ExtHostState, prefs or the device.
        val brightness = value.coerceIn(0, 100)
        _brightness.value = brightness
        // ExtHostState and prefs are updated even when no client is bound; only the write and the
        // log depend on the client.
        ExtHostState.updateBrightness(brightness)
        prefs.brightness = brightness
        bleClient?.let { c ->
            c.write(ProtocolHelper.makeSetBrightness(brightness))
            appendLog("设置亮度: ${brightness}%")
        }
    }

    /**
     * 切换背光开关：按当前态翻转 + 写 PreferenceHelper + 发 ProtocolHelper.makeBacklight。
     * `_backlightOn` 为 null 时按「开」处理，即翻转为关。
     */
    fun toggleBacklight() {
        // The state is flipped from the current value. For example, true gives newValue 0 (off),
        // and null is treated as on, so it also gives 0.
        val newValue = if (_backlightOn.value ?: true) 0 else 1
        _backlightOn.value = (newValue != 0)
        prefs.setBacklight(newValue != 0)
        bleClient?.let { c ->
            c.write(ProtocolHelper.makeBacklight(newValue))
            // 背光开启时重发当前亮度。
            if (newValue != 0) {
                // Falls back to 50 when brightness has never been set, and clamps again because
                // this value goes straight into the command.
                val cur = (_brightness.value ?: 50).coerceIn(0, 100)
                c.write(ProtocolHelper.makeSetBrightness(cur))
            }
            appendLog("背光: ${if (newValue != 0) "开" else "关"}")
        }
    }

    /**
     * 已连接时统一下发控制项：亮度 → 背光 → 屏幕旋转，随后查询信号增强状态。
     */
    fun syncControlItemsToDevice() {
        // Returns silently when unbound or disconnected; nothing is logged and nothing is queued
        // for later.
        val client = bleClient ?: return
        if (!client.isConnected()) return
        val brightness = (_brightness.value ?: 50).coerceIn(0, 100)
        // A null backlight value is treated as on (1), the same default that toggleBacklight uses.
        val backlightOn = if (_backlightOn.value ?: true) 1 else 0
        // For example, a stored 5 becomes 3, which the log below shows as 270°.
        val rotationDir = (_rotation.value ?: 0).coerceIn(0, 3)
        ExtHostState.updateBrightness(brightness)
        client.write(ProtocolHelper.makeSetBrightness(brightness))
        client.write(ProtocolHelper.makeBacklight(backlightOn))
        client.write(ProtocolHelper.makeSetRotation(rotationDir))
        // 设备回复经 signalBoostReply 更新 _signalBoost。
        client.write(ProtocolHelper.makeQuerySignalBoost())
        appendLog(
            "已同步控制项: 亮度 ${brightness}%, 背光 ${if (backlightOn != 0) "开" else "关"},"
                + " 旋转 ${rotationDir * 90}°"
        )
    }

    /**
     * 设置信号增强开关：写 `_signalBoost.value`，已绑定时下发 makeSetSignalBoost。
     *
     * @param on true=开 / false=关。
     */
    fun setSignalBoost(on: Boolean) {
        // Set before any device reply, so the UI changes immediately. A later signalBoostReply may
        // set it back.
        _signalBoost.value = on
        bleClient?.let { c ->
            c.write(ProtocolHelper.makeSetSignalBoost(on))
            appendLog("信号增强: ${if (on) "开 (+7dBm)" else "关 (0dBm)"}")
        }
    }

    /**
     * Delegates to the client and writes no log line, unlike the query sent directly in
     * syncControlItemsToDevice.
     */
    fun querySignalBoost() {
        bleClient?.querySignalBoost()
    }

    /**
     * 设置屏幕旋转方向（0~3 = 0°→270°）：入口 clamp，更新 LiveData + 偏好，已绑定时下发 makeSetRotation。
     *
     * @param direction 目标方向档（0=0° / 1=90° / 2=180° / 3=270°）。
     */
    fun setRotation(direction: Int) {
        val dir = direction.coerceIn(0, 3)
        _rotation.value = dir
        prefs.setRotation(dir)
        bleClient?.let { c ->
            c.write(ProtocolHelper.makeSetRotation(dir))
            appendLog("屏幕旋转: ${dir * 90}°")
        }
    }

    /** 「暂停」：发 ProtocolHelper.makePauseResume(0)。 */
    fun pausePlayback() {
        // The log line is written even when no client is bound, unlike the brightness, rotation
        // and battery commands.
        bleClient?.write(ProtocolHelper.makePauseResume(0)) // 0=pause
        appendLog("已发送: 暂停播放")
    }

    /** 「继续」：发 ProtocolHelper.makePauseResume(1)。 */
    fun resumePlayback() {
        bleClient?.write(ProtocolHelper.makePauseResume(1)) // 1=resume
        appendLog("已发送: 继续播放")
    }

    /** 「电量」：请求当前电池信息。 */
    fun requestBattery() {
        bleClient?.let {
            it.write(ProtocolHelper.makeGetBattery())
            appendLog("请求电量信息")
        }
    }

    /**
     * 「刷新状态」：启加载动画 + 发状态与固件版本查询，1s 后复位加载动画。
     */
    fun refreshStatus() {
        // Set whether or not a client is bound, so the spinner still shows for one second when
        // there is no device.
        _isRefreshing.value = true
        bleClient?.let {
            it.write(ProtocolHelper.makeQueryStatus())
            it.write(ProtocolHelper.makeQueryFwVersion())
            appendLog("刷新设备状态...")
        }
        // Removing the pending reset first makes repeated taps restart the window. For example,
        // taps at 0 ms and 600 ms clear isRefreshing at 1600 ms rather than 1000 ms.
        mainHandler.removeCallbacks(refreshResetRunnable)
        mainHandler.postDelayed(refreshResetRunnable, 1000L)
    }

    /** 查询播放统计，回复经 [processStatsReply] 处理。 */
    fun queryStats() {
        bleClient?.queryStats()
    }

    /** 「复位」：请求设备复位，ACK 经 [deviceResetAck] 派发。 */
    fun resetDevice() {
        bleClient?.let {
            // The reset ACK comes back through the deviceResetAck observer, not from this call.
            it.requestDeviceReset()
            appendLog("已请求设备复位 (设备将重启)")
        }
    }

    // ====== 协议回复处理 ======

    /** 电量回复：更新电压 / 百分比 / 充电态 / 温度。 */
    fun processBatteryReply(data: ByteArray) {
        // A malformed frame is logged inside payloadOf, and nothing in this handler is updated.
        val payload = payloadOf(data) ?: return
        val reply = ProtocolHelper.parseBatteryReply(payload)
        _batteryVoltage.value = reply.voltage
        _batteryPercentage.value = reply.percentage
        _chargeStatus.value = reply.chargeStatus
        // A negative (unknown) status leaves isCharging and isChargeDone as they were. For
        // example, a status of 2 gives charging false and done true.
        if (reply.chargeStatus >= 0) {
            _isCharging.value = reply.chargeStatus == 1
            _isChargeDone.value = reply.chargeStatus == 2
        }
        // ExtHostState receives the raw temperature, NaN included; only the LiveData maps NaN to
        // null.
        ExtHostState.updateBattery(reply.percentage, reply.chargeStatus, reply.temperature)
        // 温度 NaN 表示传感器无效，按 null 处理；仅在值变化时更新并记日志。
        val temp = if (reply.temperature.isNaN()) null else reply.temperature
        // Mapping NaN to null first makes repeated invalid readings compare equal here, so the
        // invalid-sensor line is logged only once.
        if (_temperature.value != temp) {
            _temperature.value = temp
            appendLog(if (temp == null) "温度: 传感器无效, 显示不可用" else "温度: ${temp}°C")
        }
        appendLog("电量: ${reply.voltage}mV, ${reply.percentage}%")
    }

    /**
     * 设备状态回复：解析状态与标志位，更新暂停 / 充电 / 充满 / 低电态并同步背光与旋转；
     * 解析失败时记日志并忽略该帧。
     */
    fun processStatusReply(data: ByteArray) {
        val payload = payloadOf(data) ?: return
        val parsed = ProtocolHelper.parseStatusReply(payload)
        val flags = ProtocolHelper.parseStatusFlags(payload)
        // Both parsers must succeed; if either returns null, no state field is changed for this
        // frame.
        if (parsed == null || flags == null) {
            appendLog("状态帧长度不合规 (payload=${payload.size}B, 期望 2B), 已忽略")
            return
        }
        // These flags overwrite any charging values set earlier by a battery reply.
        _isPaused.value = flags.paused
        _isCharging.value = flags.charging
        _isChargeDone.value = flags.chargeDone
        _isLowBattery.value = flags.lowBattery
        // Values reported by the device win over local choices and are also written to prefs, so
        // the next launch starts from the device's actual settings.
        syncControlItems(flags)

        animStatus = parsed.status
        // ExtHostState receives parsed.status alongside the flags, in the same order as in the
        // LiveData updates above.
        ExtHostState.updateStatus(flags.paused, flags.charging, flags.lowBattery, parsed.status)

        appendLog("设备状态: ${statusText(parsed.status, flags)}")
    }

    /**
     * 按设备实际的背光 / 旋转状态更新 LiveData 与偏好，仅在与当前值不同时更新。
     *
     * @param flags 设备状态标志位。
     */
    private fun syncControlItems(flags: StatusFlags) {
        // When _backlightOn is null it differs from any flag value, so the device value is always
        // adopted in that case.
        if (_backlightOn.value != flags.backlightOn) {
            val back = flags.backlightOn
            _backlightOn.value = back
            prefs.setBacklight(back)
            appendLog("背光(设备实际): ${if (back) "开" else "关"}")
        }
        // The reported rotation is stored as it arrives; setRotation's 0..3 clamp does not apply
        // on this path.
        if (_rotation.value != flags.rotation) {
            val rot = flags.rotation
            _rotation.value = rot
            prefs.setRotation(rot)
            appendLog("屏幕方向(设备实际): ${rot * 90}°")
        }
    }

    /** 设备事件帧：记日志并派发事件文本；null 表示帧无效。 */
    fun processEventReport(event: DeviceEvent?) {
        // A null event only produces a log line; deviceEvent is left untouched.
        if (event == null) {
            appendLog("事件帧无效 (长度不足 2B), 已忽略")
            return
        }
        val text = eventText(event)
        appendLog("设备事件: $text")
        // setValue notifies observers even when the text equals the previous one, so the same
        // event twice in a row is dispatched twice.
        _deviceEvent.value = text
    }

    /** 清空已处理的设备事件。 */
    fun consumeDeviceEvent() {
        _deviceEvent.value = null
    }

    /** 固件版本回复：解析为 "major.minor.patch"。 */
    fun processFwVersionReply(data: ByteArray) {
        val payload = payloadOf(data) ?: return
        val reply = ProtocolHelper.parseFwVersionReply(payload)
        // For example, major 1, minor 4, patch 0 gives "1.4.0".
        val text = "${reply.major}.${reply.minor}.${reply.patch}"
        _fwVersion.value = text
        appendLog("固件版本: $text")
    }

    /** 错误统计回复：更新 [errorReport]。 */
    fun processErrorReport(data: ByteArray) {
        val payload = payloadOf(data) ?: return
        val rep = ProtocolHelper.parseErrorReport(payload)
        // Each counter is copied into this class's own ErrorReport. No log line is written for
        // error reports.
        _errorReport.value = ErrorReport(
            crc16 = rep.crc16,
            flashWrite = rep.flashWrite,
            flashVerify = rep.flashVerify,
            bleNotify = rep.bleNotify,
            otaCrc32 = rep.otaCrc32,
            animLoad = rep.animLoad,
            fileSize = rep.fileSize,
            seqGaps = rep.seqGaps,
            hardFaults = rep.hardFaults
        )
    }

    /** 播放统计回复：缓存并记日志；null 表示应答异常，不更新 LiveData。 */
    fun processStatsReply(reply: StatsReply?) {
        if (reply == null) {
            appendLog("播放统计应答异常 (长度不足 12B), 已忽略")
            return
        }
        // A null reply returns above, so stats keeps the last valid snapshot.
        _stats.value = reply
        appendLog(
            "播放统计: 帧周期 ${reply.lastPeriodMs}/${reply.avgPeriodMs}ms(最近/平均),"
                + " 已播 ${reply.recordsPlayed} 条, 跳过 ${reply.skippedRows} 行,"
                + " 读 ${reply.readKb}KB, 写屏 ${reply.writeKb}KB"
        )
    }

    /** 解析帧并返回 payload；畸形帧记日志后返回 null。 */
    private fun payloadOf(data: ByteArray): ByteArray? {
        // Only the second element, the payload, is used; the first element of the pair is ignored
        // here.
        val parsed = ProtocolHelper.parseFrame(data)
        if (parsed == null) {
            appendLog("丢弃畸形应答帧")
            return null
        }
        return parsed.second
    }

    /** 由状态标志位拼出各态描述；无任何标志时按 animStatus 显示播放中 / 待机。 */
    private fun statusText(animStatus: Int, flags: StatusFlags): String {
        // Parts follow the check order below. For example, paused plus charging gives "充电中, 已暂停".
        val parts = mutableListOf<String>()
        if (flags.shuttingDown) parts += "固件正在关机"
        if (flags.lowBattery) parts += "电量低"
        if (flags.chargeDone) parts += "已充满"
        if (flags.charging) parts += "充电中"
        if (flags.paused) parts += "已暂停"
        if (parts.isEmpty()) {
            // Used only when no flag is set: an animStatus of 1 shows playing, and any other value
            // shows standby.
            parts += if (animStatus == 1) "播放中" else "待机"
        }
        return parts.joinToString(", ")
    }

    /** 事件码转展示文本；未知事件在开发者模式下附带事件码。 */
    private fun eventText(event: DeviceEvent): String {
        val ctx = getApplication<Application>()
        val code = event.code
        return when (code) {
            1 -> ctx.getString(R.string.event_paused)
            2 -> ctx.getString(R.string.event_resumed)
            3 -> ctx.getString(R.string.device_charging)
            4 -> ctx.getString(R.string.device_charge_done)
            5 -> ctx.getString(R.string.device_low_battery)
            6 -> ctx.getString(R.string.device_stopped)
            // The parameter is clamped to 0..100 before it is formatted into the message.
            7 -> ctx.getString(R.string.device_plug_out_with_pct, event.param.coerceIn(0, 100))
            else -> if (DeveloperMode.isEnabled()) {
                ctx.getString(R.string.device_event_unknown_dev, code)
            } else {
                ctx.getString(R.string.device_event_unknown_short)
            }
        }
    }

    // ====== 日志 ======

    /**
     * 追加一行带时间戳的日志至 [logMessages]。
     *
     * @param msg 日志内容。
     */
    @Synchronized
    private fun appendLog(msg: String) {
        // SimpleDateFormat is not thread-safe. The @Synchronized lock serializes the formatting
        // and the read-modify-write of the log text.
        val ts = timeFormat.format(Date())
        // A null log value is treated as empty, so the first line starts the text.
        _logMessages.value = (_logMessages.value ?: "") + "[$ts] $msg\n"
    }

    // ====== 软件更新 / 固件更新检测 ======

    /**
     * 软件更新检测，在 I/O 线程执行，结果经 [onResult] 回调。
     *
     * @param onResult 结果回调（在 I/O 线程调用）。
     */
    fun checkSoftwareUpdate(onResult: (com.fenranix.cuso4__v1.util.UpdateChecker.CheckResult) -> Unit) {
        // The job runs in viewModelScope, so it is cancelled when the ViewModel is cleared. The
        // callback runs on an IO thread, so callers must switch to the main thread before touching
        // views.
        viewModelScope.launch(Dispatchers.IO) {
            onResult(
                UpdateChecker.checkSoftwareUpdate(app.serverClient, app.productCode, "7.2.0")
            )
        }
    }

    /**
     * 固件更新检测，在 I/O 线程执行；设备序列号读取失败时按 null 处理。
     *
     * @param currentVersion 当前固件版本。
     * @param onResult 结果回调（在 I/O 线程调用）。
     */
    fun checkFirmwareUpdate(
        currentVersion: String,
        onResult: (com.fenranix.cuso4__v1.util.UpdateChecker.CheckResult) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from heldSn becomes a null serial, and the check still runs with it.
            val sn = runCatching { app.deviceGateway.heldSn() }.getOrNull()
            onResult(
                UpdateChecker.checkFirmwareUpdate(app.serverClient, sn, currentVersion)
            )
        }
    }

    // ====== 生命周期 ======

    /** 移除刷新复位回调，并摘除 bleClient 全部回复 observer。 */
    override fun onCleared() {
        super.onCleared()
        // Drops a pending spinner reset so the runnable does not run after the ViewModel is
        // cleared.
        mainHandler.removeCallbacks(refreshResetRunnable)
        // Observers registered with observeForever would otherwise keep receiving replies and keep
        // this ViewModel reachable from the client's LiveData.
        removeBleObservers()
    }

    // ====== 数据类型 ======

    /** 设备错误计数。 */
    data class ErrorReport(
        val crc16: Int = 0,
        val flashWrite: Int = 0,
        val flashVerify: Int = 0,
        val bleNotify: Int = 0,
        val otaCrc32: Int = 0,
        val animLoad: Int = 0,
        val fileSize: Int = 0,
        val seqGaps: Int = 0,
        val hardFaults: Int = 0
    )
}
