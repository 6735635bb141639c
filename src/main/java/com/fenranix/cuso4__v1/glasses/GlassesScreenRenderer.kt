/*
 * Pushes GlassesUiState to the glasses as custom-view JSON through an attached CxrSession. Texts
 * are resolved with the Android Context and diffed against lastTexts by GlassesViewJson.updates.
 * Nothing is sent unless a session is attached, open() has been called and rendering is not
 * suspended. lastTexts is the diff baseline: it advances only after a successful update, and open,
 * resume, close and detach reset it.
 */
package com.fenranix.cuso4__v1.glasses

import android.content.Context
import com.fenranix.cuso4__v1.R
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.SessionResult

class GlassesScreenRenderer(
    private val diag: GlassesDiag,
    private val context: Context,
) {
    private var session: CxrSession? = null
    private var opened = false
    private var suspended = false
    private var lastTexts: Map<String, String> = emptyMap()

    /**
     * Labels shown before any state is rendered, resolved from resources at each call.
     */
    fun initialViewData(): String = GlassesViewJson.initialViewData(
        mapOf(
            "title" to context.getString(R.string.glasses_title_connecting),
            "subtitle" to context.getString(R.string.glasses_subtitle_press),
            "footer" to context.getString(R.string.glasses_footer_connecting),
        )
    )

    fun attach(session: CxrSession) {
        this.session = session
    }

    /** 开始渲染；清空上次内容，下一次整屏重发。 */
    fun open() {
        opened = true
        suspended = false
        lastTexts = emptyMap()
    }

    /** 挂起：期间不发 customViewUpdate；resume() 后整屏重发。 */
    fun suspend() {
        suspended = true
    }

    fun resume() {
        if (!opened) return
        suspended = false
        lastTexts = emptyMap()
    }

    /** 推送新状态。full = 全量重发。 */
    fun render(state: GlassesUiState, full: Boolean = false) {
        val s = session ?: return
        if (!opened || suspended) return
        val texts = state.renderedTexts { it.resolve(context) }
        // A null result means there is nothing to send.
        val json = GlassesViewJson.updates(lastTexts, texts, full) ?: return
        // Exceptions are logged and swallowed, and lastTexts keeps its old baseline, so the next
        // render diffs against the last confirmed content.
        val result: SessionResult<Unit> = runCatching { s.customViewUpdate(json) }.getOrElse { t ->
            diag.log("RENDER", "customViewUpdate threw: ${t.javaClass.simpleName}")
            return
        }
        if (result.isSuccess) {
            lastTexts = texts
            diag.log("RENDER", "screen=${state.screen.id} nodes=${GlassesViewJson.CONTENT_IDS.size} bytes=${json.length} full=$full")
        } else {
            diag.log("RENDER", "customViewUpdate failed: ${result.code.name}(${result.code.code})")
        }
    }

    /** 把已渲染的内容清空，然后停止渲染。 */
    fun close() {
        val s = session
        if (s != null && opened) {
            // Diffs the confirmed texts against an empty map to blank them. A failure is only
            // logged, and the state resets regardless.
            val json = GlassesViewJson.updates(lastTexts, emptyMap(), true)
            if (json != null) {
                runCatching { s.customViewUpdate(json) }.onFailure { t ->
                    diag.log("RENDER", "clear failed: ${t.javaClass.simpleName}")
                }
            }
        }
        opened = false
        suspended = false
        lastTexts = emptyMap()
    }

    /**
     * Drops the session without sending anything, unlike close.
     */
    fun detach() {
        session = null
        opened = false
        suspended = false
        lastTexts = emptyMap()
    }

    fun lastRenderedText(): String? = if (lastTexts.isEmpty()) null
        else lastTexts.entries.joinToString(" | ") { "${it.key}=${it.value}" }
}
