package com.teldalor.localization

import java.util.Locale

/**
 * The app language chosen in Appearance settings; [System] follows the operating system.
 */
enum class AppLanguageMode(val languageTag: String?) {
    System(null),
    English("en"),
    SimplifiedChinese("zh-CN");

    /**
     * The locale this mode stands for, given the operating system's own.
     */
    fun locale(systemLocale: Locale): Locale = languageTag?.let(Locale::forLanguageTag) ?: systemLocale
}
