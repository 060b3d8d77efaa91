/*
 * Enum of three winding-order values, with COLINEAR as the third value beside CW and CCW.
 */
package dorlavex.earcut;

public enum EWindingOrder
{
    CW,
    CCW,
    COLINEAR
}
