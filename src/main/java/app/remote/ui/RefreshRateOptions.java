package app.remote.ui;

import java.util.List;

/**
 * Both lists are in ascending order: 15, 30, 60 and 90, 120, 144.
 */
public abstract class RefreshRateOptions {
    public static final List standardRates = S4.o_2.X(new Integer[]{15, 30, 60});
    public static final List highRates = S4.o_2.X(new Integer[]{90, 120, 144});
}
