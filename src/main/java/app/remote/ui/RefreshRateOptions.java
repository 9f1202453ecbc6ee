/*
 * Two constant lists of refresh-rate choices: 15, 30 and 60, and the higher 90, 120 and 144.
 */
package app.remote.ui;

import java.util.List;
import kotlin.collections.CollectionsKt;

public abstract class RefreshRateOptions {
    public static final List standardRates = CollectionsKt.listOf(new Integer[]{15, 30, 60});
    public static final List highRates = CollectionsKt.listOf(new Integer[]{90, 120, 144});
}
