/*
 * Converts between world coordinates and window pixels for a perspective camera. SetParam, through
 * MakeParam, fills the viewport, projection and look-at matrices and caches their product and its
 * inverse. Project maps a world point to pixels plus normalized depth, and UnProject walks the
 * same path backwards. Points are shifted by the camera position and divided by Scale, so the
 * camera sits at the origin and the far plane at 10 units.
 */
package dorlavex.terrain3d;

import android.graphics.Rect;

import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.Matrix4;

class CCoordinateProjector {
    Rect Viewport = new Rect();
    Matrix4 Proj = new Matrix4();
    Matrix4 View = new Matrix4();
    Matrix4 World = new Matrix4();
    Matrix4 WorldViewProj = new Matrix4();
    Matrix4 InvWorldViewProj = new Matrix4();
    Geo3DPoint Offset = new Geo3DPoint();
    double Scale = 0;
    /**
     * Set true only by SetParam; MakeParam alone leaves it as it was, and CopyFrom carries it
     * over.
     */
    boolean init = false;

    CCoordinateProjector() {

    }

    CCoordinateProjector(CCoordinateProjector Projector) {
        CopyFrom(Projector);
    }

    void MakeParam(Size WindowSize, double Fov, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double MinDistance, double MaxDistance)
    {
        Viewport.left = 0;
        Viewport.top = 0;
        Viewport.right = WindowSize.cx;
        Viewport.bottom = WindowSize.cy;

        // All distances are divided by a tenth of MaxDistance, so the far plane is always 10:
        // MaxDistance 10000 and MinDistance 1 give Scale 1000, far 10 and near 0.001.
        Scale = MaxDistance / 10;
        double min = MinDistance / Scale;
        double max = MaxDistance / Scale;
        Proj.setPerspective((float) Fov, (float) WindowSize.cx / (float) WindowSize.cy, (float) min, (float) max);

        Offset.CopyFrom(Pos);
        // The eye is at the origin because Project subtracts Offset, the camera position, from
        // every point before multiplying.
        View.setLookAt(0, 0, 0, (float) V.x, (float) V.y, (float) V.z, (float) Up.x, (float) Up.y, (float) Up.z);

        World.setIdentity();
        // World is identity, so the product is Proj times View; the inverse is cached here so
        // UnProject needs no inversion per call.
        WorldViewProj.set(Proj).multiply(View).multiply(World);
        InvWorldViewProj.set(WorldViewProj);
        InvWorldViewProj.invert();
    }
    CCoordinateProjector CopyFrom(CCoordinateProjector Obj)
    {
        Viewport.set(Obj.Viewport.left, Obj.Viewport.top, Obj.Viewport.right, Obj.Viewport.bottom);
        Proj.set(Obj.Proj);
        View.set(Obj.View);
        World.set(Obj.World);
        Offset.CopyFrom(Obj.Offset);
        Scale = Obj.Scale;
        init = Obj.init;
        return this;
    }
    void SetParam(Size WindowSize, double Fov, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double MinDistance, double MaxDistance)
    {
        MakeParam(WindowSize, Fov, Pos, V, Up, MinDistance, MaxDistance);
        init = true;
    }

    boolean Project(Geo3DPoint Out, Geo3DPoint _In)
    {
        Geo3DPoint In = new Geo3DPoint(_In);
        In.SubSelf(Offset);
        In.DivSelf(Scale);
        float[] v = WorldViewProj.multiplyVector(new float[]{(float) In.x, (float) In.y, (float) In.z, 1});
        // Perspective divide by w; a point on the camera plane gives w 0 and non-finite results,
        // yet the method still returns true.
        Out.x = v[0] / v[3];
        Out.y = v[1] / v[3];
        Out.z = v[2] / v[3];
        // Maps normalized -1..1 to pixels. For example, x 0 with width 800 and left 0 gives 400.
        // Window y runs downward, as UnProject and the z buffer read it.
        Out.x = (0.5 * Out.x + 0.5) * Viewport.width() + Viewport.left;
        Out.y = (0.5 - 0.5 * Out.y) * Viewport.height() + Viewport.top;
        return true;
    }

    static boolean Project(Geo3DPoint Out, Geo3DPoint In, Size WindowSize, double Fov, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double MinDistance, double MaxDistance)
    {
        CCoordinateProjector Projecter = new CCoordinateProjector();
        Projecter.SetParam(WindowSize, Fov, Pos, V, Up, MinDistance, MaxDistance);
        return Projecter.Project(Out, In);
    }
    boolean UnProject(Geo3DPoint Out, Geo3DPoint _In)
    {
        Geo3DPoint In = new Geo3DPoint(_In);

        // Pixels go back to normalized -1..1, e.g. x 400 in an 800 wide viewport from 0 gives 0; z
        // is taken as the normalized depth Project returned.
        In.x = (In.x - Viewport.left) * 2 / Viewport.width() - 1;
        In.y = (In.y - Viewport.top) * 2 / Viewport.height() - 1;
        In.y =-In.y;

        float[] v = InvWorldViewProj.multiplyVector(new float[]{(float) In.x, (float) In.y, (float) In.z, 1});
        Out.x = v[0] / v[3];
        Out.y = v[1] / v[3];
        Out.z = v[2] / v[3];
        // Undoes the scale and then the offset, the reverse of Project's order.
        Out.MulSelf(Scale);
        Out.PlusSelf(Offset);
        return true;
    }
    static boolean UnProject(Geo3DPoint Out, Geo3DPoint In, Size WindowSize, double Fov, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double MinDistance, double MaxDistance) {
        CCoordinateProjector Projecter = new CCoordinateProjector();
        Projecter.SetParam(WindowSize, Fov, Pos, V, Up, MinDistance, MaxDistance);
        return Projecter.UnProject(Out, In);
    }
}
