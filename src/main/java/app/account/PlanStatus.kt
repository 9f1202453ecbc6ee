/*
 * Pairs a title resource string with headline and detail labels. PlanStatus is a typealias for the
 * same type.
 */
package app.account

import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString

public data class AccountPlanStatus(
    val title: ResourceString,
    val headline: LabelProvider,
    val detail: LabelProvider
)

typealias PlanStatus = AccountPlanStatus
