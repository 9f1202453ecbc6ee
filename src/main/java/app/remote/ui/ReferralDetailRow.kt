package app.remote.ui

/** One label/value row of the referral details; [highlighted] marks an emphasized row. */
internal data class ReferralDetailRow(
  val label: LabelProvider,
  val value: LabelProvider?,
  val highlighted: Boolean,
)
