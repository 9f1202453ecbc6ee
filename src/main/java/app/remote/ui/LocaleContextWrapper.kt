package app.remote.ui

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import android.view.ContextThemeWrapper
import java.util.Locale

/**
 * 用覆盖了 locale 的 Configuration 包装 Context。
 *
 * 选择策略：
 * 1. choice 是 supportedLocales 中除 "system" 以外的值 → 直接使用；
 * 2. 否则按系统语言列表找第一个中文或英文语言：
 *    中文且 script 为 Hant，或无 script 且地区为 TW / HK / MO → 繁体（HK、MO 用 zh-Hant-HK，其余 zh-Hant-TW），
 *    其余中文 → 简体；英文 → en-US；
 * 3. 没有中文或英文 → en-US。
 */
object LocaleContextWrapper {
    /**
     * 可选的语言。
     */
    val supportedLocales = listOf(
        "system", // 跟随系统
        "zh-Hans", // 简体中文
        "zh-Hant-TW", // 繁体（台湾）
        "zh-Hant-HK", // 繁体（香港）
        "en-US" // 英文
    )

    /**
     * 按 [choice] 覆盖 [configuration] 的 locale 和布局方向，返回包装后的 Context。
     */
    fun wrapWithLocale(
        base: Context,
        choice: String,
        configuration: Configuration
    ): ContextThemeWrapper {
        // All system locales as language tags, in preference order.
        val systemPrimary = (0 until configuration.locales.size())
            .map { configuration.locales[it].toLanguageTag() }
        // A choice not in supportedLocales is treated like "system".
        val target = if (choice in supportedLocales && choice != "system") {
            choice
        } else {
            // system：按系统语言列表选择
            systemPrimary.firstNotNullOfOrNull { tag ->
                val loc = Locale.forLanguageTag(tag)
                // The first zh or en locale decides and others are skipped. [fr-FR, en-GB, zh-TW]
                // gives en-US.
                when (loc.language) {
                    "zh" -> when {
                        // && binds tighter than ||. zh-MO gives zh-Hant-HK, zh-Hant with no region
                        // gives zh-Hant-TW, and zh-Hans-HK gives zh-Hans.
                        loc.script == "Hant" ||
                            loc.script.isEmpty() && loc.country in chineseRegions ->
                            if (loc.country == "HK" || loc.country == "MO") {
                                "zh-Hant-HK"
                            } else {
                                "zh-Hant-TW"
                            }

                        else -> "zh-Hans"
                    }

                    "en" -> "en-US"
                    else -> null
                }
            } ?: "en-US"
        }

        // Copies the configuration so the caller's one is not modified. Layout direction follows
        // the chosen locale.
        val overrideConfiguration = Configuration(configuration).apply {
            setLocales(LocaleList.forLanguageTags(target))
            setLayoutDirection(Locale.forLanguageTag(target))
        }
        val wrapper = ContextThemeWrapper(base, 0)
        // ContextThemeWrapper accepts this only before its resources are first read.
        wrapper.applyOverrideConfiguration(overrideConfiguration)
        return wrapper
    }

    /** 跟随系统语言。 */
    fun wrapWithSystemLocale(context: Context): ContextThemeWrapper =
        wrapWithLocale(context, "system", context.resources.configuration)

    val chineseRegions = setOf("TW", "HK", "MO")
}
