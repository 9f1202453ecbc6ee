package app.ui;

public abstract class EasingCurves {
    /**
     * Always 5.052; Math.max only picks the larger of the two constants.
     */
    public static final double maxRatio = Math.max(2.533, 5.052);

    /**
     * Decelerating curve: fast leap, long gentle settle.
     */
    public static final CubicBezier emphasizedCurve = new CubicBezier(0.22, 1.00, 0.36, 1.00);

    /**
     * Decelerating curve: fast start, graceful settle.
     */
    public static final CubicBezier emphasizedDecelerate = new CubicBezier(0.16, 1.00, 0.30, 1.00);

    /**
     * Accelerating curve: slow start, quick finish.
     */
    public static final CubicBezier emphasizedAccelerate = new CubicBezier(0.55, 0.085, 0.68, 0.53);

    /**
     * Symmetric ease in/out.
     */
    public static final CubicBezier standardCurve = new CubicBezier(0.45, 0, 0.55, 1);

    /**
     * Ease-out curve.
     */
    public static final CubicBezier linearOutCurve = new CubicBezier(0, 0, 0.58, 1);

    /**
     * Triangle wave, rising to 1 over first 30%, back to 0 over last 70%.
     */
    public static double triangleWave(double t) {
        // Both branches give 1 at t=0.3. Zero at and beyond both ends; e.g. t=0.65 gives
        // 0.35/0.7=0.5.
        if (t <= 0 || t >= 1) return 0.0;
        if (t < 0.3) return t / 0.3;
        return (1 - t) / 0.7;
    }

    public static double clampedFraction(double value, double low, double high) {
        // Divides by high, not by high minus low: value=15, low=10, high=20 gives 0.25. Clamped to
        // 0..1.
        return Math.max(0.0, Math.min(1.0, (value - low) / high));
    }

    public static boolean isBelowBreakpoint(Double breakpoint) {
        // A null breakpoint never counts as below.
        return breakpoint != null && breakpoint < 3200.0;
    }
}
