/*
 * Shared numeric constants for the geometry code: comparison tolerances, degree–radian conversion
 * factors, 2π and π/2.
 */
package dorlavex.geometry3d;

public final class Geometry3DConst {
    public static final double g_FuzzyTolerance = 0.0;
    public static final double kStdEpsilon = 1.0e-6;
    public static final double RADTODEG = 57.2957795130823;
    public static final double DEGTORAD = 0.0174532925199433;
    public static final double PI2 = 6.28318530717959;
    public static final double PIDIV2 = 1.5707963267949;
}
