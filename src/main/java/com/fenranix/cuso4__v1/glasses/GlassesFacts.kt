package com.fenranix.cuso4__v1.glasses

/**
 * 屏幕要展示的眼镜事实，不可变值。
 *
 * @property connected 是否已连上。
 * @property deviceName 已连设备名；未知为 null。
 * @property batteryPercent 电量百分比；未知为 null。
 * @property charging 是否在充电。
 * @property lowBattery 是否低电量。
 * @property playState 播放状态。
 * @property brightnessPercent 屏幕亮度百分比。
 * @property temperatureC 眼镜温度，单位 ℃；未知为 null。
 * @property generating 视频文件是否生成中。
 * @property generatePercent 生成进度百分比。
 * @property generated 最近文件是否已生成。
 * @property transferring 最近文件是否正在传输。
 * @property transferPercent 传输进度百分比。
 * @property sent 最近文件是否已发送。
 * @property latestFileAgeSec 最近文件距今的秒数；无文件为 null。
 * @property queueSize 队列中的文件数。
 * @property queueCapacity 队列容量。
 * @property queueBlocked 队列是否阻塞。
 * @property queuePortAvailable 队列端口是否可用。
 */
data class GlassesFacts(
    val connected: Boolean = false,
    val deviceName: String? = null,
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    val lowBattery: Boolean = false,
    val playState: GlassesPlayState = GlassesPlayState.UNKNOWN,
    val brightnessPercent: Int = 50,
    val temperatureC: Float? = null,
    val generating: Boolean = false,
    val generatePercent: Int = 0,
    val generated: Boolean = false,
    val transferring: Boolean = false,
    val transferPercent: Int = 0,
    val sent: Boolean = false,
    val latestFileAgeSec: Long? = null,
    val queueSize: Int = 0,
    val queueCapacity: Int = 0,
    val queueBlocked: Boolean = false,
    val queuePortAvailable: Boolean = false,
) {
    /**
     * 由 [generating]/[generated]/[sent] 折出的单一文件状态，见 [GlassesFileStatus.resolve]。
     */
    val fileStatus: GlassesFileStatus
        get() = GlassesFileStatus.resolve(generating, generated, sent)
}
