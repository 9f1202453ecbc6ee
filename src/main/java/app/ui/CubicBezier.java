/*
 * Eases a progress value along a cubic Bézier curve from (0,0) to (1,1): it solves x(t) = progress
 * for the curve parameter t, then returns y(t).
 */
package app.ui;

public final class CubicBezier {
    public final double coeffXLinear;
    public final double coeffXQuad;
    public final double coeffXCubic;
    public final double coeffYLinear;
    public final double coeffYQuad;
    public final double coeffYCubic;

    /**
     * Each axis becomes c·t³ + b·t² + a·t with a = 3·p1, b = 3·(p2 − p1) − a and c = 1 − a − b;
     * for (0,0) and (0.58,1), x = −0.74t³ + 1.74t² and y = −2t³ + 3t², so t = 0.5 maps x 0.3425 to
     * y 0.5.
     */
    public CubicBezier(double p1x, double p1y, double p2x, double p2y) {
        this.coeffXLinear = 3 * p1x;
        this.coeffXQuad = 3 * (p2x - p1x) - this.coeffXLinear;
        this.coeffXCubic = (1 - this.coeffXLinear) - this.coeffXQuad;
        this.coeffYLinear = 3 * p1y;
        this.coeffYQuad = 3 * (p2y - p1y) - this.coeffYLinear;
        this.coeffYCubic = (1 - this.coeffYLinear) - this.coeffYQuad;
    }

    public final double progressAt(double progress) {
        if (progress <= 0.0) return 0.0;
        if (progress >= 1.0) return 1.0;
        double t = progress;
        boolean converged = false;
        // Newton's method first; bisection only when it does not converge
        for (int i = 0; i < 8; i++) {
            double sample = (((coeffXCubic * t + coeffXQuad) * t + coeffXLinear) * t) - progress;
            if (Math.abs(sample) < 1.0E-7) {
                converged = true;
                break;
            }
            double derivative = ((3 * coeffXCubic * t) + (2 * coeffXQuad)) * t + coeffXLinear;
            // A slope under 1e-6 would make the Newton step huge, so the loop quits and bisection,
            // which assumes x rises over [0, 1], takes over.
            if (Math.abs(derivative) < 1.0E-6) break;
            t -= sample / derivative;
        }
        if (!converged) {
            t = progress;
            double low = 0.0;
            double high = 1.0;
            for (int i = 0; i < 60; i++) {
                double sample = (((coeffXCubic * t + coeffXQuad) * t + coeffXLinear) * t) - progress;
                if (Math.abs(sample) < 1.0E-7) break;
                if (sample < 0.0) {
                    low = t;
                } else {
                    high = t;
                }
                t = (low + high) / 2.0;
            }
        }
        return ((coeffYCubic * t + coeffYQuad) * t + coeffYLinear) * t;
    }
}
