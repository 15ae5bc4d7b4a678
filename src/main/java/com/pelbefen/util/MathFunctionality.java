package com.pelbefen.util;

/**
 * Functionality related to math such as degree calculations.
 */
public class MathFunctionality {
    /*===========================================================================*\
        PUBLIC METHODS
    \*===========================================================================*/

    /**
     * Calculates the sine function from a degree input.
     *
     * @param degrees Degrees of the angle.
     * @return Sine function result.
     */
    public static double sinFromDegrees(double degrees) {
        // The input is in degrees. For example, 90 gives 1.0, up to floating-point error.
        return Math.sin(Math.toRadians(degrees));
    }

    /**
     * Calculates the cosine function from a degree input.
     *
     * @param degrees Degrees of the angle.
     * @return Cosine function result.
     */
    public static double cosFromDegrees(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
