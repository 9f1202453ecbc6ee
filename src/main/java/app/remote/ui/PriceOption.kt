package app.remote.ui

/** A plan's price as the paywall shows it (PlanHelper.buildPriceOption): the term in [months], its title, the price per month and, for longer terms, the whole price. */
data class PriceOption(
    val months: Int,
    val title: LabelProvider,
    val price: LabelProvider,
    val detail: LabelProvider?,
)
