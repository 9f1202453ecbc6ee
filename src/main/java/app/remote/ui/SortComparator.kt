/*
 * Orders records by a kind code chosen at construction. Each kind casts both arguments to a single
 * type, so a comparator may only be given items of that type.
 */
package app.remote.ui

import account.ConnectionRecordView
import account.LoginDeviceView
import app.commerce.MobileCommerceProduct
import app.commerce.SubscriptionPeriods.periodOf
import app.remote.ui.PresenceText.parseInstant
import app.compat.compareNullable
import java.time.Instant

class SortComparator(
    private val kind: Int,
) : Comparator<Any> {
    override fun compare(
        o1: Any,
        o2: Any,
    ): Int =
        when (kind) {
            // The arguments are swapped here and in kinds 1 and 2, which reverses the order that
            // kinds 3 and above use. A missing or unparsable start time counts as Instant.MIN.
            0 -> compareNullable(parseInstant((o2 as ConnectionRecordView).startedAt) ?: Instant.MIN, parseInstant((o1 as ConnectionRecordView).startedAt) ?: Instant.MIN)
            1 -> compareNullable((o2 as DiscoveredDeviceUi).sessionReady, (o1 as DiscoveredDeviceUi).sessionReady)
            2 -> compareNullable((o2 as LoginDeviceView).current, (o1 as LoginDeviceView).current)
            3 -> compareNullable((o1 as MembershipPurchaseOption).recommended, (o2 as MembershipPurchaseOption).recommended)
            else -> compareNullable(if (periodOf(o1 as MobileCommerceProduct) != "annual") 1 else 0, if (periodOf(o2 as MobileCommerceProduct) != "annual") 1 else 0)
        }
}
