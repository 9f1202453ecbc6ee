/*
 * Holds two optional SessionPlanLimits, labelled menu and request, as one private value.
 */
package app.session

import app.account.SessionPlanLimits

private data class CeilingPlans(val menu: SessionPlanLimits?, val request: SessionPlanLimits?)
