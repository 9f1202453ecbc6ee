package app.session;

import S4.ArrayUtils;
import S4.MapUtils;
import java.util.List;
import kotlin.Pair;

/**
 * Maps decoder name prefixes to the vendor parameters set for each family.
 */
public abstract class LowLatencyVendors {
    /**
     * Each entry lists the codec2 and OMX prefixes for one vendor. The Hisi entry pairs a request
     * key set to 1 with a ready key set to -1.
     */
    public static final List vendorRules = ArrayUtils.listOf(new Pair[]{
        new Pair(ArrayUtils.listOf(new String[]{
            "c2.qti.",
            "omx.qcom."
        }), MapUtils.mapOf(new Pair[]{
            new Pair("vendor.qti-ext-dec-low-latency.enable", 1),
            new Pair("vendor.qti-ext-dec-picture-order.enable", 1)
        })),
        new Pair(ArrayUtils.listOf(new String[]{
            "c2.exynos.",
            "omx.exynos."
        }), MapUtils.mapOf(new Pair("vendor.rtc-ext-dec-low-latency.enable", 1))),
        new Pair(ArrayUtils.listOf(new String[]{
            "c2.amlogic.",
            "omx.amlogic."
        }), MapUtils.mapOf(new Pair("vendor.low-latency.enable", 1))),
        new Pair(ArrayUtils.listOf(new String[]{
            "c2.hisi.",
            "omx.hisi."
        }), MapUtils.mapOf(new Pair[]{
            new Pair("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1),
            new Pair("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1)
        }))
    });

    /**
     * volatile so a value written by one thread is seen by readers on others.
     */
    public static volatile Integer cachedMajor;
}
