/*
 * Asks the server for the newest release of the app or firmware class, compares its version with
 * the local one, then downloads, verifies and installs the package. check turns a
 * ReleaseApi.latest result into an AssetInfo and refuses any release without a sha256 or md5.
 * downloadAsset checks the hash again, streams the file into the cache's apks directory while
 * hashing it, and deletes the file on a mismatch or an error. The calls run in order: a check
 * call, then downloadAsset with the returned asset, then installApk with the returned file.
 */
package com.fenranix.cuso4__v1.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.fenranix.cuso4__v1.net.ApiException
import com.fenranix.cuso4__v1.net.ApiFailure
import com.fenranix.cuso4__v1.net.ReleaseApi
import com.fenranix.cuso4__v1.net.ServerClient
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 检索式 OTA：向服务器查询最新发布版本，并与本地版本比较。
 *   App  : checkSoftwareUpdate(产品码)  → 取 class=app
 *   固件 : checkFirmwareUpdate(sn, 型号?) → 取 class=fw
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"

    data class AssetInfo(
        val name: String,
        val version: String,
        val downloadUrl: String,
        val sha256: String? = null,
        val md5: String? = null,
        val size: Long? = null,
        val notes: String = "",
    ) {
        /**
         * SHA-256 wins over MD5. If both are set, this yields SHA256; a blank sha256 falls through
         * to MD5; if both are blank it yields null, which check and downloadAsset treat as a
         * refusal.
         */
        val hashAlgo: HashCheck.Algo? get() = when {
            !sha256.isNullOrBlank() -> HashCheck.Algo.SHA256
            !md5.isNullOrBlank() -> HashCheck.Algo.MD5
            else -> null
        }
        /**
         * Uses the same preference as hashAlgo, so the two always describe the same digest; with
         * sha256 blank it returns md5 unchanged.
         */
        val expectedHash: String? get() = sha256?.takeIf { it.isNotBlank() } ?: md5
    }

    /**
     * Each return path in check fills one group: failure for an ApiException, error for any other
     * exception or a missing hash, noReleaseOnServer for a null release, or latestVersion (plus
     * hasUpdate and asset only when newer).
     */
    data class CheckResult(
        val hasUpdate: Boolean = false,
        val latestVersion: String = "",
        val asset: AssetInfo? = null,
        val failure: ApiFailure? = null,
        val error: String? = null,
        val noReleaseOnServer: Boolean = false,   // 服务器上没有此类别的任何版本
    )

    /**
     * file is set only after the digest matched; hashMismatch is set only when it didn't; every
     * other failure sets only error.
     */
    data class DownloadResult(
        val file: File? = null,
        val error: String? = null,
        val hashMismatch: Boolean = false,
    )

    /** 检查 App 是否有更高版本（class=app，按产品码 [product] 查询）。 */
    suspend fun checkSoftwareUpdate(
        client: ServerClient,
        product: String,
        localVersion: String,
        channel: String? = null,
    ): CheckResult = check(client, "app", localVersion, product = product, channel = channel)

    /** 检查固件是否有更高版本（class=fw，按 [sn] 与可选型号 [target] 查询）。 */
    suspend fun checkFirmwareUpdate(
        client: ServerClient,
        sn: Long?,
        localVersion: String,
        target: String? = null,
    ): CheckResult = check(client, "fw", localVersion, sn = sn, target = target)

    private suspend fun check(
        client: ServerClient,
        cls: String,
        localVersion: String,
        product: String? = null,
        target: String? = null,
        sn: Long? = null,
        channel: String? = null,
    ): CheckResult {
        /**
         * A null from ReleaseApi.latest means the server has no release of this class, and the
         * elvis below maps it to noReleaseOnServer.
         */
        val latest = try {
            ReleaseApi.latest(client, cls, product = product, target = target, sn = sn, channel = channel)
        } catch (e: ApiException) {
            return CheckResult(failure = e.failure)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the generic Exception branch
            // and reported as a check error.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "检查更新失败", e)
            return CheckResult(error = e.message ?: e.javaClass.simpleName)
        } ?: return CheckResult(noReleaseOnServer = true)

        /**
         * A blank fileName falls back to a versioned name, e.g. ver "1.2.0" gives "CUSO4_1.2.0";
         * downloadAsset uses this as the cache file name.
         */
        val asset = AssetInfo(
            name = latest.fileName.ifBlank { "CUSO4_${latest.ver}" },
            version = latest.ver,
            downloadUrl = latest.url,
            sha256 = latest.sha256,
            md5 = latest.md5,
            size = latest.size,
            notes = latest.notes,
        )
        // 完整性策略：没有可用的校验值 → 不能校验 → 拒绝更新，不提供下载（避免未校验包流入）。
        if (asset.hashAlgo == null) {
            return CheckResult(
                error = "服务器没有提供校验值（${latest.classCode}），拒绝在未校验的情况下更新"
            )
        }
        /**
         * An equal or older version still returns latestVersion, but with no asset, so nothing is
         * offered for download.
         */
        return if (isNewer(latest.ver, localVersion)) {
            CheckResult(hasUpdate = true, latestVersion = latest.ver, asset = asset)
        } else {
            CheckResult(latestVersion = latest.ver)
        }
    }

    /**
     * 流式下载 + 流式校验（SHA-256/MD5）。跟随重定向；校验不符删文件。
     * 清除 App 缓存目录的旧 APK。
     */
    suspend fun downloadAsset(
        context: Context,
        asset: AssetInfo,
        onProgress: (Int) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        val hashAlgo = asset.hashAlgo
        val expected = asset.expectedHash
        // 缺少校验值：拒绝下载（不产生未校验文件，也不触发安装）
        if (hashAlgo == null || expected.isNullOrBlank()) {
            return@withContext DownloadResult(error = "缺少校验值，拒绝下载（未校验的包不允许安装）")
        }

        var conn: HttpURLConnection? = null
        var downloadedFile: File? = null
        try {
            conn = URL(asset.downloadUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect arrives here as a non-200 code.
            conn.instanceFollowRedirects = true

            // Reading responseCode performs the request. The finally block's disconnect still runs
            // on the early return below.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // 错误响应体若为含 "reason" 的 JSON，能抽出再用，否则退回状态码
                val reason = runCatching { JSONObject(conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "") }
                    .getOrNull()?.optString("reason").orEmpty()
                val msg = if (reason.isNotEmpty()) reason else "服务器错误: HTTP $code"
                return@withContext DownloadResult(error = msg)
            }
            // contentLength is -1 when the server sends no length; progress is then skipped until
            // the final 100.
            val totalBytes = conn.contentLength.toLong()

            val apkDir = File(context.cacheDir, APK_DIR)
            apkDir.mkdirs()
            // Every earlier file in apks is deleted before writing, so an earlier download is gone
            // even if this one then fails.
            apkDir.listFiles()?.forEach { it.delete() }
            val outFile = File(apkDir, asset.name)
            downloadedFile = outFile

            val digest = MessageDigest.getInstance(hashAlgo.jcaName)
            val buf = ByteArray(BUFFER_BYTES)
            var downloaded = 0L
            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    while (true) {
                        val len = input.read(buf)
                        if (len <= 0) break
                        output.write(buf, 0, len)
                        digest.update(buf, 0, len)
                        downloaded += len
                        if (totalBytes > 0) {
                            // Multiplying before dividing keeps integer precision: 3,000,000 of
                            // 12,000,000 bytes gives 25. coerceIn caps the value at 100 if more
                            // bytes arrive than were declared.
                            onProgress(((downloaded * 100L) / totalBytes).toInt().coerceIn(0, 100))
                        }
                    }
                }
            }

            val actual = HashCheck.toHex(digest.digest())
            // Compared ignoring case and surrounding whitespace, so an uppercase or padded server
            // hash still matches the lowercase-or-uppercase hex of the digest.
            if (!actual.equals(expected.trim(), ignoreCase = true)) {
                outFile.delete()
                Log.w(TAG, "摘要不符：期望 ${expected.take(16)}… 实际 ${actual.take(16)}…")
                return@withContext DownloadResult(hashMismatch = true)
            }
            // Sent even when the length was unknown, so the caller always sees completion.
            onProgress(100)
            DownloadResult(file = outFile)
        } catch (e: UnknownHostException) {
            // downloadedFile is set only once the output path is chosen, so errors before that
            // point delete nothing.
            downloadedFile?.delete(); DownloadResult(error = "网络不可用")
        } catch (e: SocketTimeoutException) {
            downloadedFile?.delete(); DownloadResult(error = "网络超时")
        } catch (e: Exception) {
            downloadedFile?.delete()
            Log.e(TAG, "downloadAsset error", e)
            DownloadResult(error = "下载失败: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    fun installApk(context: Context, file: File) {
        // The authority must match a FileProvider declared as packageName plus ".fileprovider";
        // otherwise getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the cache file through the URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    /** 按 a.b.c 逐段数值比较，判定 [latest] 是否高于 [current]（缺失段记 0）。 */
    internal fun isNewer(latest: String, current: String): Boolean {
        // Example: "1.10" against "1.9.5" gives [1,10] and [1,9,5]; the second segment 10 > 9
        // returns true. "1.2" against "1.2.0" pads with 0 and returns false. "v2.0-beta" parses to
        // [2,0].
        val l = versionParts(latest); val c = versionParts(current)
        val len = maxOf(l.size, c.size)
        for (i in 0 until len) {
            val lv = l.getOrElse(i) { 0 }; val cv = c.getOrElse(i) { 0 }
            if (lv > cv) return true; if (lv < cv) return false
        }
        return false
    }

    /** 每段去掉非数字字符后取整，无法解析的段记 0，避免 NumberFormatException。 */
    private fun versionParts(v: String): List<Int> =
        v.trim().split(".").map { part -> part.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0 }

    private const val APK_DIR = "apks"
    /**
     * Timeouts are in milliseconds; reads wait longer than connects because large packages stream
     * slowly.
     */
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 60_000
    private const val BUFFER_BYTES = 64 * 1024
}
