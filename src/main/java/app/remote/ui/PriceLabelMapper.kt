/*
 * Formats a SettingOption into display text. Kind 0 appends a badge, a required-plan suffix or
 * nothing to the formatted value; any other kind joins a prefix, the option label and a badge
 * chosen by selected and lowered.
 */
package app.remote.ui

import android.content.Context
import app.account.PlanCatalog

/** Builds the display text of a [SettingOption]; [kind] selects the format. */
class PriceLabelMapper(
    val context: Context,
    val lowered: Boolean,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(option: Any?): Any? {
        when (kind) {
            0 -> {
                val settingOption = option as SettingOption
                val value = settingOption.value
                val base = resolveString(ResourceString(2131689903, listOf(value)), context)
                val badge = settingOption.badge
                // A badge always wins. Otherwise values above 60 get no suffix, while a value such
                // as 30 on an unselected option shows the required plan, when PlanCatalog gives
                // one.
                val sep = badge?.let { resolveString(ResourceString(2131689895, listOf(it)), context) }
                    ?: if ((value as Number).toInt() > 60) {
                        ""
                    } else {
                        val label = if (settingOption.selected) {
                            LiteralText("")
                        } else {
                            val planLabel = PlanCatalog.requiredPlanLabel(lowered)
                            if (planLabel != null) ResourceString(2131689895, listOf(planLabel)) else LiteralText("")
                        }
                        label.resolve(context)
                    }
                return base + sep
            }
            else -> {
                val settingOption = option as SettingOption
                val prefix = OptionTexts.prefixLabel
                return resolveString(prefix, context) +
                    resolveString(ResourceString(2131689895, listOf(settingOption.label)), context) +
                    OptionBadges.badgeFor(settingOption.selected, lowered).resolve(context)
            }
        }
    }
}
