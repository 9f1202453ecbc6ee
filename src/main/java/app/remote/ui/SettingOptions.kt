package app.remote.ui

import android.content.Context
import app.account.PlanCatalog
import com.obdavan.remote.controller.R

// The names PriceLabelMapper builds a setting option's text from (the frame-rate and quality pickers).

/** One option of a settings picker: its [value], its [label], a [badge] of its own, and whether it is [selected]. */
data class SettingOption(val value: Any, val label: Any?, val badge: String?, val selected: Boolean)

/** The option texts' shared prefix. Guess: the picker's own name, the frame rate. */
internal object OptionTexts {
    val prefixLabel: LabelProvider = ResourceString(R.string.setting_option_prefix)
}

/** The badge after an option: none on the selected one, else the plan the option needs (RemoteHelpers2.planBadge). */
internal object OptionBadges {
    fun badgeFor(selected: Boolean, localized: Boolean): LabelProvider =
        if (selected) LiteralText("") else RemoteHelpers2.planBadge(false, localized)
}

/** The plan an option locked by the plan needs: the pro badge (PlanCatalog.proBadgeFor). */
internal fun PlanCatalog.requiredPlanLabel(localized: Boolean): ResourceString? = proBadgeFor(localized)

/** A label's text outside composition. */
internal fun LabelProvider?.resolve(context: Context): String = resolveString(this, context)
