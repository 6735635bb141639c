package com.fenranix.cuso4__v1.glasses

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the glasses panel view data and its text updates. The view is a
 * vertical root holding one TextView per id in [CONTENT_IDS]; updates address
 * those nodes by id.
 */
object GlassesViewJson {

    // Ids of the nodes text is synced into.
    const val NODE_TITLE = "title"
    const val NODE_SUBTITLE = "subtitle"
    const val NODE_BANNER = "banner"
    const val NODE_FOOTER = "footer"
    val LINE_IDS: List<String> = (1..8).map { "line$it" }

    private const val ROOT_ID = "root"

    /**
     * Order matters: it matches the children built in initialViewData, so
     * childIds(initialViewData()) equals this list, and updates are emitted in this order. That is
     * 3 + 8 + 1 = 12 ids.
     */
    val CONTENT_IDS: List<String> = listOf(NODE_TITLE, NODE_SUBTITLE, NODE_BANNER) +
        LINE_IDS +
        listOf(NODE_FOOTER)

    /**
     * The root comes first, giving 13 ids, the same count nodeCount reports for initialViewData.
     */
    val ALL_NODE_IDS: List<String> = listOf(ROOT_ID) + CONTENT_IDS

    private const val BG_BLACK = "#FF000000"
    private const val GREEN = "#FF00FF00"
    private const val WHITE = "#FFFFFFFF"

    fun initialViewData(texts: Map<String, String> = emptyMap()): String {
        val rootProps = JSONObject()
            .put("id", ROOT_ID)
            .put("layout_width", "match_parent")
            .put("layout_height", "match_parent")
            .put("orientation", "vertical")
            .put("backgroundColor", BG_BLACK)
            .put("padding", "10")
        val children = JSONArray()
        // The order of these appends must stay in step with CONTENT_IDS.
        children.put(textNode(NODE_TITLE, texts, "20sp", GREEN, bold = true, line = false))
        children.put(textNode(NODE_SUBTITLE, texts, "14sp", WHITE, bold = false, line = false))
        children.put(textNode(NODE_BANNER, texts, "15sp", WHITE, bold = true, line = false))
        LINE_IDS.forEach { id ->
            children.put(textNode(id, texts, "16sp", GREEN, bold = false, line = true))
        }
        children.put(textNode(NODE_FOOTER, texts, "13sp", WHITE, bold = false, line = false))
        return JSONObject()
            .put("type", "LinearLayout")
            .put("props", rootProps)
            .put("children", children)
            .toString()
    }

    /**
     * The update list for changed content nodes, or null when nothing
     * changed. Only `props.text` is replaced. A missing text counts as an
     * empty string, so a node whose text became empty is sent as an update.
     *
     * [full] sends every content node regardless of equality.
     */
    fun updates(
        previous: Map<String, String>,
        next: Map<String, String>,
        full: Boolean = false,
    ): String? {
        // orEmpty makes an absent key and "" compare equal, so removing a key whose text was
        // already empty sends nothing. With full set, all 12 content ids pass.
        val ids = CONTENT_IDS.filter { id ->
            full || previous[id].orEmpty() != next[id].orEmpty()
        }
        // Null rather than "[]", so callers can skip sending when nothing changed.
        if (ids.isEmpty()) return null
        val nodes = JSONArray()
        ids.forEach { id ->
            nodes.put(
                JSONObject()
                    .put("action", "update")
                    .put("id", id)
                    .put("props", JSONObject().put("text", next[id].orEmpty())),
            )
        }
        return nodes.toString()
    }

    /** Number of nodes in the view data (root plus its children), or -1 if
     *  it is malformed. */
    fun nodeCount(viewDataJson: String): Int {
        return runCatching {
            val root = JSONObject(viewDataJson)
            // The +1 counts the root. Any parse failure or a missing "children" array gives -1; a
            // root with an empty array gives 1.
            root.getJSONArray("children").length() + 1
        }.getOrDefault(-1)
    }

    /** Ids of the top-level children, or an empty list if the data is malformed. */
    fun childIds(viewDataJson: String): List<String> {
        return runCatching {
            // A single child lacking props or id throws, so the result is either every id or an
            // empty list, never a partial list.
            val children = JSONObject(viewDataJson).getJSONArray("children")
            (0 until children.length()).map { i ->
                children.getJSONObject(i).getJSONObject("props").getString("id")
            }
        }.getOrDefault(emptyList())
    }

    private fun textNode(
        id: String,
        texts: Map<String, String>,
        textSize: String,
        textColor: String,
        bold: Boolean,
        line: Boolean,
    ): JSONObject {
        val props = JSONObject()
            .put("id", id)
            .put("layout_width", "match_parent")
            .put("layout_height", "wrap_content")
            .put("text", texts[id].orEmpty())
            .put("textSize", textSize)
            .put("textColor", textColor)
        if (bold) props.put("textStyle", "bold")
        // Only the eight line rows get the bottom margin.
        if (line) props.put("marginBottom", "1dp")
        return JSONObject().put("type", "TextView").put("props", props)
    }
}
