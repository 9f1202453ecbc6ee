/*
 * Holds display strings describing one subscription row, plus optional action hint and
 * store-management flag.
 */
package app.commerce

import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString

data class MobileSubscriptionItem(
    val channel: ResourceString,
    val status: ResourceString,
    val period: ResourceString,
    val renewal: ResourceString,
    val actionHint: LabelProvider? = null,
    val appStoreManagement: Boolean = false,
)
