/*
 * Holds a string resource id with format args and resolves them against a Context only at render
 * time, resolving nested GlassesText args first.
 */
package com.fenranix.cuso4__v1.glasses

import android.content.Context
import androidx.annotation.StringRes

/**
 * 眼镜文案的惰性表达, 渲染时才用 Resources 解析。
 *
 * [args] 可嵌套 GlassesText (解析时递归展开)。
 */
data class GlassesText(@StringRes val res: Int, val args: List<Any> = emptyList()) {
    fun resolve(context: Context): String {
        // Resource id 0 short-circuits to an empty string without touching Resources.
        if (res == 0) return ""
        val resolvedArgs = args.map { arg -> if (arg is GlassesText) arg.resolve(context) else arg }
        return if (resolvedArgs.isEmpty()) context.getString(res) else context.getString(res, *resolvedArgs.toTypedArray())
    }

    companion object {
        fun of(@StringRes res: Int, vararg args: Any): GlassesText = GlassesText(res, args.toList())
    }
}
