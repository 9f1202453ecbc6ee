/*
 * Static table that pairs lists of codec-name prefixes with maps from vendor parameter keys to int
 * values, plus one shared cache field.
 */
package app.session;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import java.util.List;
import kotlin.Pair;

public abstract class LowLatencyVendors {
    /**
     * Four rules, each with one "c2." prefix and one "omx." prefix, all lowercase and ending in a
     * dot. Every value is 1 except the single -1 in the last rule.
     */
    public static final List vendorRules = CollectionsKt.listOf(new Pair[]{
        new Pair(CollectionsKt.listOf(new String[]{
            "c2.qti.",
            "omx.qcom."
        }), MapsKt.mapOf(new Pair[]{
            new Pair("vendor.qti-ext-dec-low-latency.enable", 1),
            new Pair("vendor.qti-ext-dec-picture-order.enable", 1)
        })),
        new Pair(CollectionsKt.listOf(new String[]{
            "c2.exynos.",
            "omx.exynos."
        }), MapsKt.mapOf(new Pair("vendor.rtc-ext-dec-low-latency.enable", 1))),
        new Pair(CollectionsKt.listOf(new String[]{
            "c2.amlogic.",
            "omx.amlogic."
        }), MapsKt.mapOf(new Pair("vendor.low-latency.enable", 1))),
        new Pair(CollectionsKt.listOf(new String[]{
            "c2.hisi.",
            "omx.hisi."
        }), MapsKt.mapOf(new Pair[]{
            new Pair("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1),
            new Pair("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1)
        }))
    });

    /**
     * Starts null. Because it is volatile, a value written by one thread is visible to reads on
     * other threads.
     */
    public static volatile Integer cachedMajor;
}
