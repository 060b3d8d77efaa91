/*
 * Holds a camera position, view point, up vector and field of view, which defaults to 90. The
 * constructors and setters call CopyFrom on the camera's own point instances instead of keeping
 * the caller's references.
 */
package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DPoint;

class CCamera
{
    Geo3DPoint Pos;
    Geo3DPoint View;
    Geo3DPoint Up;

    double     FOV;

    CCamera()
    {
        Pos  = new Geo3DPoint();
        View = new Geo3DPoint();
        Up   = new Geo3DPoint();
        FOV  = 90.0;
    }

    CCamera( Geo3DPoint p, Geo3DPoint v, Geo3DPoint u, double f)
    {
        Pos = new Geo3DPoint();
        View = new Geo3DPoint();
        Up = new Geo3DPoint();

        Pos.CopyFrom(p);
        View.CopyFrom(v);
        Up.CopyFrom(u);

        FOV = f;
    }

    void SetPos(Geo3DPoint p)
    {
        Pos.CopyFrom(p);
    }

    void SetView(Geo3DPoint v)
    {
        View.CopyFrom(v);
    }

    void SetUp(Geo3DPoint u)
    {
        Up.CopyFrom(u);
    }
}
