package app.account

/**
 * Plan family that a subscription answer is parsed for: LEGACY refuses 15 fps, HIGH also allows
 * 90, 120 and 144 fps (PlanCatalog.parsePlan).
 */
enum class PlanTier { LEGACY, STANDARD, HIGH }
