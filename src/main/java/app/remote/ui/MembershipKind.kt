package app.remote.ui

/** Which membership an account entry shows (MembershipEntry.kind); no code names a kind yet. */
enum class MembershipKind
