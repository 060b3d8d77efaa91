/*
 * Shared numeric constants for field of view, earth radius in meters, angle conversion and
 * inch-per-millimeter. They are public static but not final, so any code can reassign them.
 */
package dorlavex.terrain3d;

final class DEFINE
{
	public static float FOV = 45f;
	public static double RADIUS = 6378137.0;
    public static double TIMER_TOOPLTIP = 1.0;
    public static double PI2 = 6.28318530717959;
    public static double PIDIV2 = 1.5707963267949;
    public static double RADTODEG = 57.2957795130823;
    public static double DEGTORAD = 0.0174532925199433;
    public static double INCH_PER_MILLIMETER = 0.03937;
}
