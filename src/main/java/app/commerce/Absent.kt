package app.commerce

/** Referral status: no referral can be bound (unavailable, unreadable, or no days left). */
object Absent : CommerceListener
