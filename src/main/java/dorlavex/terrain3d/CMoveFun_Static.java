/*
 * Type 0 move with fixed settings: a 90-degree elevation angle, rotation at 45 degrees per second,
 * and a speed factor from 2.0 to 0.3.
 */
package dorlavex.terrain3d;

import dorlavex.geometry.GeoPoint;

class CMoveFun_Static extends CMoveFun_Position {



    CMoveFun_Static(CMoveFun.CMoveFunProvider pProvider, String Name, GeoPoint Target, double Distance) {

        super(pProvider, Name, Target, Distance, 90, 45, 2.0, 0.3);
    }
}
