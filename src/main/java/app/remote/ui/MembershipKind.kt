package app.remote.ui

/** Which membership an account entry shows (MembershipEntry.kind): the plan tiers (PlanCatalog's tiers, a guess). */
enum class MembershipKind { FREE, PRO, FLAGSHIP }
