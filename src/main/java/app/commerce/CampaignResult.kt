package app.commerce

/** A campaign answer from the server; [campaign] is null when none runs or it did not parse. */
data class CampaignResult(
    val campaign: MembershipCampaign?,
)
