package com.fenranix.cuso4__v1.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * Stores the user's language preference and applies it to a context.
 */
object LocaleHelper {

    const val LANG_ZH = "zh"
    const val LANG_EN = "en"

    /**
     * Apply the saved language preference to the given context.
     */
    fun applyLocale(context: Context): Context {
        return setLocale(context, readLanguage(context))
    }

    /**
     * Toggle the saved language between Chinese and English.
     */
    fun toggleLanguage(context: Context) {
        val next = if (readLanguage(context) == LANG_ZH) LANG_EN else LANG_ZH
        // This only stores the choice; it takes effect the next time applyLocale is called on a
        // context.
        prefs(context).edit().putString("app_language", next).apply()
    }

    private fun readLanguage(context: Context): String {
        // An unset key gives Chinese, and setLocale maps any value other than "en" to zh_CN.
        return prefs(context).getString("app_language", LANG_ZH) ?: LANG_ZH
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("cuso4_prefs", Context.MODE_PRIVATE)

    fun setLocale(context: Context, language: String): Context {
        val locale = when (language) {
            LANG_EN -> Locale("en")
            else -> Locale("zh", "CN")
        }
        // This changes the process-wide default locale, not just the returned context.
        Locale.setDefault(locale)
        // Copied so the existing context's configuration is left unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
