/*
 * Describes one membership price campaign: an id, campaign and renewal prices in minor units, a
 * start and an end instant, and the providers it covers. appliesTo decides whether a purchase
 * falls under the campaign, and equals, hashCode and toString use the same six fields. The static
 * patterns and formatter give the accepted text shapes for ids and timestamps.
 */
package app.commerce;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;

public final class MembershipCampaign {
    public static final MembershipCampaignParser Companion = MembershipCampaignParser.INSTANCE;
    /**
     * The five known provider ids; the constructor does not check providers against this list.
     */
    public static final List PROVIDER_IDS = CollectionsKt.listOf(new String[]{"apple-app-store", "wechat-app-pay", "alipay-app-pay", "wechat-native-pay", "alipay-page-pay"});
    /**
     * Accepts only UTC text with exactly three fractional digits and a trailing Z, the shape
     * TIMESTAMP_FORMATTER writes.
     */
    public static final Regex TIMESTAMP_PATTERN = new Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$");
    /**
     * Allows lowercase letters, digits and hyphens, 3 to 64 characters long, with no hyphen first:
     * "a-b" passes, while "-ab" and "ab" fail.
     */
    public static final Regex ID_PATTERN = new Regex("^[a-z0-9][a-z0-9-]{2,63}$");
    /**
     * Writes instants in UTC with exactly three fractional digits and a trailing Z.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMATTER = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    public final String id;
    public final long priceMinor;
    public final long renewalPriceMinor;
    public final Instant startsAt;
    public final Instant endsAt;
    public final ArrayList providers;

    public MembershipCampaign(String id, long priceMinor, long renewalPriceMinor, Instant startsAt, Instant endsAt, ArrayList providers) {
        this.id = id;
        this.priceMinor = priceMinor;
        this.renewalPriceMinor = renewalPriceMinor;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.providers = providers;
    }

    // True while the campaign runs, the provider takes part and the price matches the campaign price.
    public final boolean appliesTo(Instant now, String providerId, Long price) {
        // The start is inclusive and the end exclusive: with startsAt 10:00 and endsAt 12:00, a
        // now of 10:00 matches but 12:00 does not. A null price throws NullPointerException on
        // unboxing.
        if (!now.isBefore(this.startsAt) && now.isBefore(this.endsAt) && this.providers.contains(providerId) && price.longValue() == this.priceMinor) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference is equal at once; otherwise all six fields must match.
        if (this != obj) {
            if (!(obj instanceof MembershipCampaign)) {
                return false;
            }
            MembershipCampaign membershipCampaign = (MembershipCampaign) obj;
            if (!this.id.equals(membershipCampaign.id) || this.priceMinor != membershipCampaign.priceMinor || this.renewalPriceMinor != membershipCampaign.renewalPriceMinor || !this.startsAt.equals(membershipCampaign.startsAt) || !this.endsAt.equals(membershipCampaign.endsAt) || !this.providers.equals(membershipCampaign.providers)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The two constant terms are the same for every instance, so the hash depends only on the
        // fields that equals compares.
        int h = (((this.id.hashCode() * 31) + 111277) * 31 - 1412959777) * 31;
        h = (h + Long.hashCode(this.priceMinor)) * 31;
        h = (h + Long.hashCode(this.renewalPriceMinor)) * 31;
        return this.providers.hashCode() + ((this.endsAt.hashCode() + ((this.startsAt.hashCode() + h) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MembershipCampaign(id=");
        sb.append(this.id);
        // Tier and billing are fixed text, not fields.
        sb.append(", tier=pro, billing=annual, priceMinor=");
        sb.append(this.priceMinor);
        sb.append(", renewalPriceMinor=");
        sb.append(this.renewalPriceMinor);
        sb.append(", startsAt=");
        sb.append(this.startsAt);
        sb.append(", endsAt=");
        sb.append(this.endsAt);
        sb.append(", providers=");
        sb.append(this.providers);
        sb.append(")");
        return sb.toString();
    }
}
