package com.fenranix.cuso4__v1.glasses

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Diagnosis Tool.
 * Keeps a bounded ring of log lines and can persist the diagnostic report
 * to `filesDir/glasses/p0_report.txt`.
 */
class GlassesDiag {

    /**
     * Diag output line.
     */
    private val lines = ConcurrentLinkedDeque<String>()

    /**
     * Generates timestamped emit line.
     *
     * @param tag Log tag.
     * @param message Log message.
     */
    fun log(tag: String, message: String) {
        // Lines are stored unredacted; sanitize runs only when a line leaves the deque, through
        // Log or the report.
        val line = "${stamp()} [$tag] $message"
        lines.addLast(line)
        // Drops the oldest lines until at most CAPACITY remain, so the 201st call evicts the first
        // line.
        while (lines.size > CAPACITY) lines.removeFirst()
        // A throwing Log call is swallowed, so logging never fails the caller.
        runCatching { Log.i(TAG, sanitize(line)) }
    }

    /**
     * Dumps diag output lines.
     *
     * @return Diag output lines.
     */
    fun dump(): List<String> = lines.toList()

    /**
     * Erases every line from the deque.
     */
    fun clear() = lines.clear()

    /**
     * Writes the diagnostic report text file.
     * - After successful write of file, info-level runs CUSO4_GLASSES log
     *   `report written: <path>`,
     *  - After catching failure of write, warn-level runs CUSO4_GLASSES log
     *   `report write failed: <ExceptionCatchType>`.
     */
    fun writeReport(context: Context, title: String, body: String) {
        runCatching {
            val dir = File(context.filesDir, "glasses")
            // An uncreatable directory ends the block as a success, so nothing is written and no
            // warning is logged.
            if (!dir.exists() && !dir.mkdirs()) return@runCatching
            val report = buildString {
                append("time=").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())).append('\n')
                append("title=").append(title).append('\n')
                append("== diag ==").append('\n')
                dump().forEach { append(sanitize(it)).append('\n') }
                append("== body ==").append('\n')
                append(sanitize(body)).append('\n')
            }
            // writeText replaces any earlier report, so only the latest one is kept.
            File(dir, REPORT_NAME).writeText(report)
            runCatching { Log.i(TAG, "report written: ${File(dir, REPORT_NAME).absolutePath}") }
        }.onFailure { error -> runCatching { Log.w(TAG, "report write failed: ${error.javaClass.simpleName}") } }
    }

    /**
     * Appends a sanitized screen dump block to the screen dump file.
     * - After catching failure of write of file, warn-level runs CUSO4_GLASSES log
     *   `screen dump failed: <ExceptionCatchType>`.
     */
    fun appendScreenDump(context: Context, screen: String, body: String) {
        runCatching {
            val dir = File(context.filesDir, "glasses")
            if (!dir.exists() && !dir.mkdirs()) return@runCatching
            val file = File(dir, SCREEN_DUMP_NAME)
            val block = buildString {
                append("===== screen=").append(screen).append(" time=").append(stamp()).append(" =====").append('\n')
                append(sanitize(body)).append('\n')
            }
            // Appends, so blocks from earlier calls stay in the file.
            file.appendText(block)
        }.onFailure { error -> runCatching { Log.w(TAG, "screen dump failed: ${error.javaClass.simpleName}") } }
    }

    /**
     * Generates timestamp from system on current device.
     *
     * @return Timestamp from system on current device.
     */
    private fun stamp(): String = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    companion object {
        /**
         * Log tag.
         */
        const val TAG: String = "CUSO4_GLASSES"

        /**
         * Diagnostic report file name.
         */
        const val REPORT_NAME: String = "p0_report.txt"

        /**
         * Screen structure dump file name.
         */
        const val SCREEN_DUMP_NAME: String = "p1_screens.txt"

        /**
         * Diag output line max amount to be stored.
         */
        const val CAPACITY: Int = 200
        // Group 1 keeps the key and separator, and the value up to the next whitespace is
        // replaced. For example, "token=abc def" becomes "token=<redacted> def".
        private val TOKEN_PATTERNS =
            listOf(
                Regex("""(?i)(token\s*[=:]\s*)\S+"""),
                Regex("""(?i)(bearer\s+)\S+"""),
                Regex("""(?i)(auth_token\s*[=:]\s*)\S+"""),
            )

        /**
         * Redacts token values in the text by replacing them with `<redacted>`.
         *
         * @param text Text to clean.
         * @return Cleaned text.
         */
        fun sanitize(text: String): String {
            var out = text
            // Patterns run in order, each on the previous output. Matching "<redacted>" again
            // gives the same text, so overlaps such as auth_token end up redacted once.
            TOKEN_PATTERNS.forEach { pattern -> out = pattern.replace(out) { match -> "${match.groupValues[1]}<redacted>" } }
            return out
        }
    }
}
