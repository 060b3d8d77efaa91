/*
 * Lists twelve named outcomes that a geometric relation test can report.
 */
package dorlavex.geometry;

public enum GEO_STATUS
{
    LEFT,
    RIGHT,
    BEYOND,
    BEHIND,
    BETWEEN,
    ORIGIN,
    DESTINATION,
    COLLINEAR,
    PARALLEL,
    SKEW,
    SKEW_CROSS,
    SKEW_NO_CROSS //不會相交的斜線
}
