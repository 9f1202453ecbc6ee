package app.commerce

/** Result of redeeming a referral code: [BoundReferral] or [RefusedResult]. */
interface Binding
