package com.belveto.safetospend;

/**
 * Small numeric helpers shared by input validation paths.
 */
final class NumberUtil {
    private NumberUtil() {
    }

    /**
     * Returns false for NaN and signed infinity values.
     */
    static boolean isFinite(double value) {
        // Results that overflow to Infinity, such as 1e308*10, count as not finite.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
