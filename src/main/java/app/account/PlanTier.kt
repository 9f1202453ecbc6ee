package app.account

import app.session.BizMessage

/**
 * Plan family that a subscription answer is parsed for: LEGACY refuses 15 fps, HIGH also allows
 * 90, 120 and 144 fps (PlanCatalog.parsePlan).
 */
enum class PlanTier { LEGACY, STANDARD, HIGH;

    companion object {
        /** Moves [current] toward [sample] by the sync estimate's weight (exponential smoothing). */
        fun blend(estimate: BizMessage.Companion, current: Double, sample: Number): Double =
            current + (sample.toDouble() - current) * estimate.WEIGHT
    }
}
